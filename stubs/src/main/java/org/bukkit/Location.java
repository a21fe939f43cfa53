/* Stand-in for Paper's API (no registry here serves it): only the members ClearLaggg and bStats call. */
package org.bukkit;

public class Location {
    private final double x;
    private final double z;

    /** Only the block columns are kept: nothing here reads the world or the height. */
    public Location(World world, double x, double y, double z) {
        this.x = x;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
