package de.garberel.clearlaggg.libs.worldmspttracker.core;

import java.util.UUID;

/** Immutable, API-free statistics for one world at one timestamp. */
public record WorldStats(UUID worldId, double mspt, double avg1m, double avg5m, double peak1m,
                         double shareOfTotal, boolean overBudget, boolean exact) {}
