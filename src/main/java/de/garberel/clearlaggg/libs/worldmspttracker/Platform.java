package de.garberel.clearlaggg.libs.worldmspttracker;

/** The server flavour the tracker runs on, detected once. */
public enum Platform {
    PAPER,
    FOLIA;

    /**
     * Computed once when the enum initialises, so later calls never repeat the class lookup.
     */
    private static final Platform CURRENT = detect();

    public static Platform current() {
        return CURRENT;
    }

    public static boolean isFolia() {
        return CURRENT == FOLIA;
    }

    private static Platform detect() {
        try {
            // Loaded by name, as Sched does, so no Folia type is linked on Paper.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return FOLIA;
        } catch (ClassNotFoundException ignored) {
            return PAPER;
        }
    }
}
