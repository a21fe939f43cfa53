package de.garberel.worldmspttracker.api;

import org.bukkit.World;

/**
 * One world's tick time in milliseconds: the tick-window average, the one- and five-minute
 * bucket averages, the one-minute peak, and its share of the whole server's tick.
 */
public record WorldMsptSample(World world, double mspt, double avg1m, double avg5m, double peak1m,
                              double shareOfTotal, boolean overBudget, boolean exact) {}
