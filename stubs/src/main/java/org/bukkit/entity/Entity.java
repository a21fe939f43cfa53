/* Stand-in for Paper's API (no registry here serves it): only the members ClearLaggg and bStats call. */
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();
}
