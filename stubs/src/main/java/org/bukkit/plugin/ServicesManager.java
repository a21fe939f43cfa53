/* Stand-in for Paper's API (no registry here serves it): only the members ClearLaggg and bStats call. */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider with the highest priority; among equals, the first registered. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    void unregister(Class<?> service, Object provider);
}
