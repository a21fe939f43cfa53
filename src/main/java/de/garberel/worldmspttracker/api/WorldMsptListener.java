package de.garberel.worldmspttracker.api;

/** Told when a world crosses the MSPT budget and when it falls back below the recover threshold. */
public interface WorldMsptListener {

    /**
     * Called on the crossing only, not again while the world stays over.
     */
    void onWorldOverBudget(WorldMsptSample sample);

    void onWorldRecovered(WorldMsptSample sample);
}
