package de.garberel.clearlaggg;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.World;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/** Test helper: a stand-in server of the given worlds, plugins enabled on it, and its ticks. */
public final class TestServer {

    /** A plugin with no code of its own: a tracker's consumer or a task's owner. */
    public static final class Other extends JavaPlugin {
    }

    public final StandInServer server;

    public TestServer(Path pluginsFolder, World... worlds) {
        // The worlds are fixed once the server is built.
        server = new StandInServer(pluginsFolder.toFile(), List.of(worlds));
    }

    /** ClearLaggg, loaded from its plugin.yml and enabled. */
    public JavaPlugin clearLaggg() throws Exception {
        return enable(server.load());
    }

    public JavaPlugin other(String name) throws Exception {
        // Every extra plugin shares the Other class and differs only by its description's name.
        return enable(server.load(new PluginDescriptionFile(name, "1", Other.class.getName())));
    }

    private JavaPlugin enable(JavaPlugin plugin) {
        server.enable(plugin);
        return plugin;
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Ticks, {@code paceMillis} apart, until {@code done} holds; false if it still fails after {@code max} ticks. */
    public boolean tickUntil(BooleanSupplier done, int max, long paceMillis) {
        for (int i = 0; i < max; i++) {
            // Checked before each tick, so a condition that already holds costs no ticks.
            if (done.getAsBoolean()) {
                return true;
            }
            server.tick();
            sleep(paceMillis);
        }
        // One last check, after the final tick.
        return done.getAsBoolean();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
