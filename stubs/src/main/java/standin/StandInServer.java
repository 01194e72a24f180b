// Stand-in for a Paper or Folia server: plug-ins, ticks, the worlds of a world file and the console.
package standin;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.*;
import java.util.regex.*;

import io.papermc.paper.threadedregions.RegionizedServer;
import io.papermc.paper.threadedregions.scheduler.*;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, GlobalRegionScheduler, RegionScheduler {

    public final StringBuilder log = new StringBuilder();
    private final File dir;
    private final boolean folia;
    private final boolean placeholderApi;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private boolean running = true;

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    @SuppressWarnings("unchecked")
    public StandInServer(File dir, String worldFile) {
        this.dir = dir;
        Map<String, Object> file = new Yaml().load(worldFile);
        folia = Boolean.TRUE.equals(file.get("folia"));
        placeholderApi = Boolean.TRUE.equals(file.get("placeholderapi"));
        ((Map<String, List<Map<String, Object>>>) file.get("worlds")).forEach((name, entities) -> {
            StandInWorld world = new StandInWorld();
            worlds.put(name, world);
            entities.forEach(data -> world.things.add(spawn(world, data)));
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), Files.readString(Path.of(args[0])));
        server.start();
        new Timer(true).scheduleAtFixedRate(new TimerTask() {
            public void run() {
                synchronized (server) {
                    server.tick(1);
                }
            }
        }, 50, 50);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            synchronized (server) {
                try {
                    server.type(line);
                } catch (RuntimeException e) {
                    server.print("[SEVERE] " + e);
                }
            }
        }
        synchronized (server) {
            server.stop();
        }
    }

    public void print(String line) {
        log.append(line).append('\n');
        System.out.println(line);
    }

    public void start() throws Exception {
        for (File jar : new File(dir, "plugins").listFiles((d, name) -> name.endsWith(".jar"))) {
            PluginLoader loader = new PluginLoader(jar);
            PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
            String name = description.getName();
            Logger logger = new Logger(name, null) {
                public void log(LogRecord record) {
                    print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                }
            };
            plugin.init(this, description, new File(dir, "plugins/" + name), logger);
            plugins.put(name, plugin);
        }
        for (JavaPlugin plugin : List.copyOf(plugins.values())) {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                print("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + e);
                disablePlugin(plugin);
            }
        }
    }

    public void stop() {
        plugins.values().forEach(this::disablePlugin);
        running = false;
    }

    /** A console line: a command, as PLAYER COMMAND, papi parse PLAYER TEXT or stop; a tab completes. */
    public void type(String line) {
        CommandSender sender = console;
        if (line.startsWith("as ")) {
            sender = player(line.split(" ")[1]);
            line = line.split(" ", 3)[2];
        }
        boolean tab = line.endsWith("\t");
        String[] words = (tab ? line.replace("\t", "") : line.strip()).split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugins.values().stream().filter(JavaPlugin::isEnabled)
                .map(plugin -> plugin.getCommand(words[0])).filter(Objects::nonNull).findFirst().orElse(null);
        if (words[0].equals("stop")) {
            stop();
        } else if (words[0].equals("papi") && placeholderApi) {
            print(parse(player(words[2]), line.split(" ", 4)[3]));
        } else if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (tab) {
            print("Tab: " + command.tabComplete(sender, words[0], args));
        } else {
            command.execute(sender, words[0], args);
        }
    }

    private String parse(Player player, String text) {
        Matcher matcher = Pattern.compile("%([^_%]+)_([^%]+)%").matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier(), expansion) == null;
    }

    private Player player(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Runs each due task, global or regional, on the calling thread in the order the tasks were
     * scheduled, unlike Folia, which runs each region's tasks on that region's own thread.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (!task.cancelled && task.due <= currentTick) {
                    task.cancelled = task.period <= 0;
                    task.due += task.period;
                    task.body.accept(task);
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    private Task schedule(Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(body, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    private BukkitTask bukkit(Runnable body, long delay, long period) {
        if (folia) {
            throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
        }
        return schedule(task -> body.run(), Math.max(1, delay), period)::cancel;
    }

    private ScheduledTask region(Consumer<ScheduledTask> body, long delay, long period) {
        if (delay < 1) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
        return schedule(body, delay, period);
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(task, delay, period);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return region(task, delayTicks, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return region(task, initialDelayTicks, periodTicks);
    }

    /**
     * The location is ignored and the task joins the one list to run a tick later, where Folia
     * queues it on the region that owns the location.
     */
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return region(task, 1, 0);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return worlds.values().stream().flatMap(world -> world.getPlayers().stream()).toList();
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    public RegionScheduler getRegionScheduler() {
        return this;
    }

    /**
     * With the world file's placeholderapi flag, PlaceholderAPI is a bare plugin that has only a
     * name; no plugin of that name is loaded.
     */
    public Plugin getPlugin(String name) {
        return placeholderApi && name.equals("PlaceholderAPI") ? () -> name : plugins.get(name);
    }

    /**
     * Only runs onDisable, unlike Bukkit, which also cancels the plugin's scheduler tasks and
     * unregisters its listeners, so tasks keep running here unless the plugin cancels them itself.
     */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) {
            print("[INFO] Disabling " + plugin.getName());
            javaPlugin.setEnabled(false);
        }
    }

    private static final class Task implements ScheduledTask {

        final Consumer<ScheduledTask> body;
        final long period;
        long due;
        boolean cancelled;

        Task(Consumer<ScheduledTask> body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }

        /**
         * Always answers CANCELLED_BY_CALLER, even for a task that already ran or was cancelled
         * before, where Folia reports other states.
         */
        public CancelledState cancel() {
            cancelled = true;
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    /** Loads from the plug-in's jar first; sees Folia's marker class in Folia mode only. */
    private final class PluginLoader extends URLClassLoader {

        PluginLoader(File jar) throws Exception {
            super(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        }

        /**
         * Bukkit's own plug-in class loader tries its parent loader first, the reverse of this
         * order.
         */
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!folia && name.equals(RegionizedServer.class.getName())) {
                throw new ClassNotFoundException(name);
            }
            Class<?> type = findLoadedClass(name);
            try {
                return type != null ? type : findClass(name);
            } catch (ClassNotFoundException e) {
                return super.loadClass(name, resolve);
            }
        }

        public URL getResource(String name) {
            URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }
    }

    private Thing spawn(StandInWorld world, Map<String, Object> data) {
        Thing thing = switch ((String) data.get("type")) {
            case "PLAYER" -> new Human();
            case "DROPPED_ITEM" -> new Dropped();
            case "ARROW" -> new Shot();
            case "EXPERIENCE_ORB" -> new Orb();
            case "ARMOR_STAND" -> new Thing();
            case "WOLF" -> new Pet();
            case "VILLAGER", "WANDERING_TRADER" -> new Trader();
            case "WITHER" -> new BossMob();
            default -> new Creature();
        };
        thing.world = world;
        thing.data = data;
        return thing;
    }

    private final class StandInWorld implements World {

        final List<Thing> things = new ArrayList<>();

        public List<Entity> getEntities() {
            return new ArrayList<>(things);
        }

        public List<Player> getPlayers() {
            return things.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
        }

        /**
         * Lists only chunks that hold at least one entity, unlike Bukkit, where a loaded chunk may
         * be empty.
         */
        public Chunk[] getLoadedChunks() {
            return things.stream().map(Thing::chunk).distinct().toArray(Chunk[]::new);
        }
    }

    private record Column(StandInWorld getWorld, int getX, int getZ) implements Chunk {

        public Entity[] getEntities() {
            return getWorld.things.stream().filter(thing -> thing.chunk().equals(this)).toArray(Entity[]::new);
        }
    }

    /** An entity of a kind that no sweep takes, such as an armor stand; the kinds below add a type. */
    private class Thing implements Entity {

        StandInWorld world;
        Map<String, Object> data;

        double number(String key) {
            return ((Number) data.getOrDefault(key, 0)).doubleValue();
        }

        boolean flag(String key) {
            return Boolean.TRUE.equals(data.get(key));
        }

        boolean listed(String key, String value) {
            return ((List<?>) data.getOrDefault(key, List.of())).contains(value);
        }

        Column chunk() {
            return new Column(world, (int) Math.floor(number("x")) >> 4, (int) Math.floor(number("z")) >> 4);
        }

        public EntityType getType() {
            return EntityType.valueOf((String) data.get("type"));
        }

        public World getWorld() {
            return world;
        }

        public Location getLocation() {
            return new Location(world, number("x"), number("y"), number("z"));
        }

        public void remove() {
            world.things.remove(this);
        }

        public int getTicksLived() {
            return (int) (number("ticks") + currentTick);
        }

        public String getCustomName() {
            return (String) data.get("name");
        }

        public boolean isInsideVehicle() {
            return flag("riding");
        }

        public List<Entity> getPassengers() {
            return flag("ridden") ? List.of(new Thing()) : List.of();
        }

        public boolean hasMetadata(String metadataKey) {
            return listed("metadata", metadataKey);
        }

        public boolean isLeashed() {
            return flag("leashed");
        }

        public boolean isTamed() {
            return flag("tamed");
        }

        public void sendMessage(String message) {
        }

        public boolean hasPermission(String name) {
            return listed("permissions", name);
        }

        public String getName() {
            return String.valueOf(data.getOrDefault("name", data.get("type")));
        }
    }

    private class Dropped extends Thing implements Item {
    }

    private class Shot extends Thing implements Arrow {
    }

    private class Orb extends Thing implements ExperienceOrb {
    }

    private class Creature extends Thing implements Mob {
    }

    private class Pet extends Creature implements Tameable {
    }

    private class Trader extends Creature implements AbstractVillager {
    }

    private class BossMob extends Creature implements Boss {
    }

    private class Human extends Thing implements Player {

        /**
         * Chat, sound and action bar text go into the console log as lines tagged with the
         * player's name, instead of to a client.
         */
        public void sendMessage(String message) {
            print("[" + getName() + " CHAT] " + message);
        }

        public void playSound(Location location, String sound, float volume, float pitch) {
            print("[" + getName() + " SOUND] " + sound + " " + volume + " " + pitch);
        }

        public Player.Spigot spigot() {
            return new Player.Spigot() {
                public void sendMessage(ChatMessageType position, BaseComponent... components) {
                    print("[" + getName() + " " + position + "] " + BaseComponent.toLegacyText(components));
                }
            };
        }
    }
}
