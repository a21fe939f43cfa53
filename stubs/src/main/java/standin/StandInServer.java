/*
 * Stand-in for a Paper or Folia server (Minecraft's server is a host program and isn't rebuilt
 * here): worlds, the schedulers, a services manager and a plugin loader, enough for ClearLaggg and
 * bStats to run. Whoever drives it calls tick(). It plays Folia when Folia's marker class,
 * io.papermc.paper.threadedregions.RegionizedServer, is on the class path: then every region
 * ticks on a thread of its own and the Bukkit scheduler is refused, as on Folia.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final boolean FOLIA = folia();
    /** Regions are squares of 2^4 = 16 chunks a side. */
    private static final int REGION_SHIFT = 4;
    /** Tick times and intervals are kept for the latest 100 ticks. */
    private static final int KEPT_TICKS = 100;
    /** Shared by every stand-in server, of daemon threads, so that a finished test leaves nothing running. */
    private static final ScheduledExecutorService ASYNC = Executors.newScheduledThreadPool(2, daemon("standin-async"));
    private static final ExecutorService REGION_THREADS = Executors.newCachedThreadPool(daemon("standin-region"));

    private final File pluginsFolder;
    private final List<World> worlds;
    private final Services services = new Services();
    private final Schedulers schedulers = new Schedulers();
    /** The main thread's tasks; on Folia, the global region's. */
    private final TaskQueue main = new TaskQueue();
    private final Map<RegionKey, Region> regions = new ConcurrentHashMap<>();
    /** Every task not yet finished or cancelled, so that disabling a plugin can cancel its own. */
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private final long[] tickTimes = new long[KEPT_TICKS];
    private final long[] tickIntervals = new long[KEPT_TICKS];
    private int ticks;
    private int intervals;
    private long lastTickStart;

    /** A server with these worlds whose plugins keep their folders in {@code pluginsFolder}; it becomes Bukkit's server. */
    public StandInServer(File pluginsFolder, List<? extends World> worlds) {
        this.pluginsFolder = pluginsFolder;
        this.worlds = List.copyOf(worlds);
        Bukkit.setServer(this);
    }

    /** Loads the plugin that the plugin.yml on the class path names. */
    public JavaPlugin load() throws Exception {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new FileNotFoundException("no plugin.yml on the class path");
            }
            Map<String, Object> yml = new Yaml().load(in);
            return load(new PluginDescriptionFile(String.valueOf(yml.get("name")),
                    String.valueOf(yml.get("version")), String.valueOf(yml.get("main"))));
        }
    }

    /** Creates the description's main class, with a data folder named after the plugin. */
    public JavaPlugin load(PluginDescriptionFile description) throws Exception {
        JavaPlugin plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()));
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /** Runs onDisable, then, as Bukkit does, cancels the plugin's tasks and unregisters its services. */
    public void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
        services.unregisterAll(plugin);
    }

    /**
     * One server tick, timed: the due main (or global) tasks run on the calling thread; on Folia each
     * region that has finished its previous tick starts its next on a region thread.
     */
    public void tick() {
        long start = System.nanoTime();
        synchronized (this) {
            if (lastTickStart != 0) {
                tickIntervals[intervals++ % KEPT_TICKS] = start - lastTickStart;
            }
            lastTickStart = start;
        }
        main.tick();
        if (FOLIA) {
            regions.values().forEach(Region::tickIfIdle);
        }
        synchronized (this) {
            tickTimes[ticks++ % KEPT_TICKS] = System.nanoTime() - start;
        }
    }

    @Override
    public synchronized long[] getTickTimes() {
        long[] times = new long[Math.min(ticks, KEPT_TICKS)];
        System.arraycopy(tickTimes, 0, times, 0, times.length);
        return times;
    }

    @Override
    public synchronized double getAverageTickTime() {
        return mean(Math.min(ticks, KEPT_TICKS), tickTimes) / 1_000_000.0;
    }

    /** Ticks a second from the intervals between tick starts, at most 20; 20 before two ticks. */
    @Override
    public synchronized double[] getTPS() {
        double interval = mean(Math.min(intervals, KEPT_TICKS), tickIntervals);
        return new double[] {interval > 0 ? Math.min(20.0, 1_000_000_000.0 / interval) : 20.0};
    }

    /** Called only under the server's lock. */
    private double mean(int count, long[] values) {
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return count == 0 ? 0.0 : (double) sum / count;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return schedulers;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return schedulers;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return schedulers;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return schedulers;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<Player> getOnlinePlayers() {
        List<Player> players = new ArrayList<>();
        worlds.forEach(world -> players.addAll(world.getPlayers()));
        return players;
    }

    @Override
    public boolean getOnlineMode() {
        return true;
    }

    @Override
    public String getVersion() {
        return FOLIA ? "stand-in (Folia)" : "stand-in (Paper)";
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    private static boolean folia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** One scheduled task; {@code period} 0 runs it once. */
    private final class Task implements ScheduledTask {
        private final Plugin owner;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long due;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        Task(Plugin owner, Consumer<ScheduledTask> body, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            tasks.add(this);
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            cancelled = true;
            tasks.remove(this);
            if (future != null) {
                future.cancel(false);
            }
            return CancelledState.CANCELLED_BY_CALLER;
        }

        /** A task that throws is logged, as the server does, and its scheduler carries on. */
        void run() {
            try {
                body.accept(this);
            } catch (RuntimeException e) {
                owner.getLogger().log(Level.WARNING, "A task of " + owner.getName() + " threw", e);
            }
        }
    }

    /** Tasks counted in the ticks of one tick loop: the main thread's or a region's. */
    private final class TaskQueue {
        private final List<Task> pending = new ArrayList<>();
        private long tick;

        /** A delay of 0 or 1 both run the task on the next tick. */
        synchronized Task schedule(Task task, long delay) {
            task.due = tick + delay;
            pending.add(task);
            return task;
        }

        void tick() {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                pending.removeIf(task -> task.cancelled);
                for (Task task : pending) {
                    if (task.due <= tick) {
                        due.add(task);
                    }
                }
            }
            // Run outside the lock, so that a task may schedule more; they wait for a later tick.
            for (Task task : due) {
                if (task.cancelled) {
                    continue;
                }
                task.run();
                synchronized (this) {
                    if (task.period > 0 && !task.cancelled) {
                        task.due = tick + task.period;
                    } else {
                        pending.remove(task);
                        tasks.remove(task);
                    }
                }
            }
        }
    }

    private record RegionKey(UUID world, int x, int z) {
    }

    /** A Folia region: its own tick count and tasks, ticked on a region thread. */
    private static final class Region {
        private final TaskQueue queue;
        private Future<?> running;

        Region(TaskQueue queue) {
            this.queue = queue;
        }

        /** A region still busy with its last tick skips this one, so an overloaded region ticks less often. */
        void tickIfIdle() {
            if (running == null || running.isDone()) {
                running = REGION_THREADS.submit(queue::tick);
            }
        }
    }

    /** Every scheduler the API names, over the stand-in's task queues. */
    private final class Schedulers implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return runTaskLater(plugin, task, 0);
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            return bukkit(plugin, st -> task.run(), 0, delay);
        }

        /** A period below 1 becomes 1, as in Bukkit. */
        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return bukkit(plugin, st -> task.run(), Math.max(1L, period), delay);
        }

        /** Counted in main-thread ticks, run on an async thread. */
        @Override
        public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
            return bukkit(plugin, st -> ASYNC.execute(task), Math.max(1L, period), delay);
        }

        private BukkitTask bukkit(Plugin plugin, Consumer<ScheduledTask> body, long period, long delay) {
            if (FOLIA) {
                throw new UnsupportedOperationException("Folia has no Bukkit scheduler: use the region schedulers");
            }
            return main.schedule(new Task(plugin, body, period), delay)::cancel;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return main.schedule(new Task(plugin, task, 0), 1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            requireTicks(delayTicks);
            return main.schedule(new Task(plugin, task, 0), delayTicks);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            requireTicks(initialDelayTicks);
            requireTicks(periodTicks);
            return main.schedule(new Task(plugin, task, periodTicks), initialDelayTicks);
        }

        @Override
        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
            queueOf(world, chunkX, chunkZ).schedule(new Task(plugin, st -> run.run(), 0), 1);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ,
                                            Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            requireTicks(initialDelayTicks);
            requireTicks(periodTicks);
            return queueOf(world, chunkX, chunkZ).schedule(new Task(plugin, task, periodTicks), initialDelayTicks);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            Task scheduled = new Task(plugin, task, 0);
            scheduled.future = ASYNC.scheduleAtFixedRate(scheduled::run, initialDelay, period, unit);
            return scheduled;
        }

        /** On Paper the region scheduler runs on the main thread; on Folia, in the chunk's region. */
        private TaskQueue queueOf(World world, int chunkX, int chunkZ) {
            if (!FOLIA) {
                return main;
            }
            RegionKey key = new RegionKey(world.getUID(), chunkX >> REGION_SHIFT, chunkZ >> REGION_SHIFT);
            return regions.computeIfAbsent(key, ignored -> new Region(new TaskQueue())).queue;
        }

        /** The region schedulers refuse delays and periods below one tick. */
        private void requireTicks(long ticks) {
            if (ticks < 1) {
                throw new IllegalArgumentException("ticks must be at least 1, got " + ticks);
            }
        }
    }

    private static final class Services implements ServicesManager {
        private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

        @Override
        public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
            List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, ignored -> new ArrayList<>());
            int at = 0;
            // Behind every provider of the same or a higher priority, so the first registered wins a tie.
            while (at < list.size() && list.get(at).getPriority().compareTo(priority) >= 0) {
                at++;
            }
            list.add(at, new RegisteredServiceProvider<>(service, provider, priority, plugin));
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            List<RegisteredServiceProvider<?>> list = providers.getOrDefault(service, List.of());
            return list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
        }

        @Override
        public synchronized void unregister(Class<?> service, Object provider) {
            providers.getOrDefault(service, new ArrayList<>()).removeIf(entry -> entry.getProvider() == provider);
        }

        synchronized void unregisterAll(Plugin plugin) {
            providers.values().forEach(list -> list.removeIf(entry -> entry.getPlugin() == plugin));
        }
    }
}
