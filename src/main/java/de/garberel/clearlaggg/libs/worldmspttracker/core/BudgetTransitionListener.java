package de.garberel.clearlaggg.libs.worldmspttracker.core;

/** Notified when a world newly exceeds the configured MSPT budget or recovers below it. */
public interface BudgetTransitionListener {
    /** Called only for a transition from recovered to overloaded on a full rolling window. */
    void onOverBudget(WorldStats stats);
    /** Called only for a transition from overloaded to recovered on a full rolling window. */
    void onRecovered(WorldStats stats);
}
