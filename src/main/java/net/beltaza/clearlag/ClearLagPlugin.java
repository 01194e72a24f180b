package net.beltaza.clearlag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltaza.clearlag.lib.platform.Scheduler;
import net.beltaza.clearlag.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/**
 * Periodic clearing of dropped items (and optionally arrows, orbs and
 * creatures) on every world or a fixed world list. Tick-based
 * (20 ticks = 1 second).
 *
 * Each cycle first sends the configured warnings, then sweeps once the
 * largest warning time has passed.
 *
 * Commands:
 *  /clearlag             - when the next sweep runs
 *  /clearlag time        - same (also "next" and "when")
 *  /clearlag now         - sweep immediately
 *  /clearlag reload      - reload the config
 *
 * Permissions:
 *  skclearlag.admin      - reload, sweep now
 *  skclearlag.mute       - mutes the warnings and the cleared message
 *
 * PlaceholderAPI (optional): %skclearlag_next% and friends,
 * registered only when PlaceholderAPI is present.
 */
public final class ClearLagPlugin extends ClearLagBase {

    // cycle task + the warnings pending in the current cycle
    private Scheduler.Task cycleTask;
    /**
     * Holds the warning and sweep tasks of the current cycle. They are cancelled before each new
     * cycle, each reschedule, each manual sweep and on stop, so a queued sweep never runs twice.
     */
    private final List<Scheduler.Task> pending = new ArrayList<>();

    // settings + current cycle
    private int intervalSeconds;
    private List<Integer> warnAt;
    private boolean clearItems;
    private boolean clearArrows;
    private boolean clearOrbs;
    private boolean clearCreatures;
    private int graceSeconds;
    private int keepNearPlayers;
    private List<String> worlds;
    private Set<String> creatureExceptions;
    /**
     * Wall-clock millis of the expected sweep, read by the command and the placeholders.
     */
    private long nextSweepAt;
    // read by the PlaceholderAPI expansion from other tasks
    private volatile int lastRemoved;

    @Override
    protected void start() {
        applySettings();
        schedule();

        // Null when plugin.yml does not declare the command; the timer still runs either way.
        if (getCommand("clearlag") != null) {
            getCommand("clearlag").setExecutor(this);
        }

        // optional PlaceholderAPI hook - the plugin runs without it
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ClearLagPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skclearlag_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        getLogger().info("Clearing every " + intervalSeconds + "s in "
                + (worlds.isEmpty() ? "all worlds" : worlds.size() + " world(s)")
                + (clearCreatures ? ", creatures included." : "."));
    }

    private void schedule() {
        // Cancelling the old timer and its pending tasks first keeps a reload from running two
        // cycles side by side.
        if (cycleTask != null) {
            cycleTask.cancel();
        }
        pending.forEach(Scheduler.Task::cancel);
        pending.clear();

        // Example: 300 s gives 6000 ticks, used both as the first delay and as the period.
        long intervalTicks = intervalSeconds * 20L;
        cycleTask = Scheduler.timer(this, this::beginCycle, intervalTicks, intervalTicks);
        // The first sweep follows the first cycle's warning window, capped as in beginCycle.
        int warnWindow = 0;
        for (int second : warnAt) {
            warnWindow = Math.max(warnWindow, Math.min(second, intervalSeconds - 1));
        }
        nextSweepAt = System.currentTimeMillis() + (intervalSeconds + warnWindow) * 1000L;
    }

    private void applySettings() {
        // interval is at least 30 seconds
        intervalSeconds = Math.max(30, config().yaml().getInt("interval-seconds", 300));
        warnAt = config().yaml().getIntegerList("warn-seconds-before");
        clearItems = config().yaml().getBoolean("clear.dropped-items", true);
        clearArrows = config().yaml().getBoolean("clear.arrows", true);
        clearOrbs = config().yaml().getBoolean("clear.experience-orbs", true);
        clearCreatures = config().yaml().getBoolean("clear.creatures", false);
        // Negative values are clamped to 0, so items are then removed whatever their age.
        graceSeconds = Math.max(0, config().yaml().getInt("grace-seconds", 10));
        keepNearPlayers = Math.max(0, config().yaml().getInt("creatures.keep-near-players", 16));
        worlds = config().yaml().getStringList("worlds");
        creatureExceptions = new HashSet<>();
        for (String type : config().yaml().getStringList("creatures.never-remove")) {
            // Normalised to entity type names, so " zombie " becomes ZOMBIE and matches
            // getType().name() in mayRemove.
            creatureExceptions.add(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    @Override
    protected void stop() {
        if (cycleTask != null) {
            cycleTask.cancel();
        }
        pending.forEach(Scheduler.Task::cancel);
        pending.clear();
    }

    // ---------------------------------------------------------------- cycle

    private void beginCycle() {
        pending.forEach(Scheduler.Task::cancel);
        pending.clear();

        int warnWindow = 0; // seconds before the sweep that warnings are spread over
        for (int second : warnAt) {
            warnWindow = Math.max(warnWindow, second);
        }
        // The sweep must land inside the cycle. With a 300 s interval, a 400 s warning caps the
        // window at 299 s and is then skipped below. With no warnings the window is 0 and the
        // sweep runs at once.
        if (warnWindow >= intervalSeconds) {
            warnWindow = intervalSeconds - 1;
        }

        // each warning fires its configured seconds before the sweep
        for (int secondsBefore : warnAt) {
            if (secondsBefore <= 0 || secondsBefore > warnWindow) {
                continue;
            }
            // Example with warnings 60, 30 and 10: the window is 60, the warnings fire after 0, 30
            // and 50 s, and the sweep fires after 60 s.
            int delaySeconds = warnWindow - secondsBefore;
            pending.add(Scheduler.later(this, () -> warn(secondsBefore), delaySeconds * 20L));
        }
        pending.add(Scheduler.later(this, this::sweep, warnWindow * 20L));

        nextSweepAt = System.currentTimeMillis() + warnWindow * 1000L;
    }

    private void warn(int secondsLeft) {
        Map<String, String> ph = Map.of("seconds", String.valueOf(secondsLeft));
        var c = config().yaml();
        String message = c.getString("messages.warning", "");
        String bar = c.getBoolean("action-bar.enabled", false)
                ? c.getString("action-bar.warning", "") : "";
        boolean barForAll = c.getBoolean("action-bar.ignore-mute", true);
        String sound = c.getString("warning-sound.sound", "");
        float volume = (float) c.getDouble("warning-sound.volume", 1.0);
        float pitch = (float) c.getDouble("warning-sound.pitch", 1.0);
        String mutePermission = c.getString("mute-permission", "skclearlag.mute");

        // text is prepared once for all players
        String chatRaw = message == null || message.isEmpty()
                ? null : Text.chat(Text.apply(prefix() + message, ph));
        String barRaw = bar == null || bar.isEmpty() ? null : Text.apply(bar, ph);

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Muted players still get the action bar when ignore-mute is on.
            boolean muted = player.hasPermission(mutePermission);
            boolean reached = false;
            if (chatRaw != null && !muted) {
                player.sendMessage(chatRaw);
                reached = true;
            }
            if (barRaw != null && (!muted || barForAll)) {
                Text.actionBar(player, barRaw);
                reached = true;
            }
            // The sound plays only to players who got a chat line or an action bar, so fully muted
            // players hear nothing.
            if (reached && sound != null && !sound.isEmpty()) {
                player.playSound(player.getLocation(), sound, volume, pitch);
            }
        }
    }

    // --------------------------------------------------------------- sweeps

    private void sweep() {
        // Set first, so the countdown already points at the next cycle while this sweep runs.
        nextSweepAt = System.currentTimeMillis() + intervalSeconds * 1000L;

        // On Folia, entities are handled on their own region's thread, so the sweep is split per
        // chunk.
        if (Scheduler.folia()) {
            sweepByRegion();
            return;
        }
        int removed = 0;
        for (World world : targetWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (shouldRemove(entity)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        // Written once after counting, so placeholder readers never see a partial count.
        lastRemoved = removed;
        announceCleared(removed);
    }

    /**
     * Shows the "{@code removed} objects cleared" notice in the chat and, if
     * configured, in the action bar. The chat message is hidden from players
     * with {@code mute-permission}; the action bar too, unless
     * {@code ignore-mute} is on.
     */
    private void announceCleared(int removed) {
        Map<String, String> ph = Map.of("amount", String.valueOf(removed));
        broadcast("cleared", ph);

        var c = config().yaml();
        if (!c.getBoolean("action-bar.show-cleared", false)) {
            return;
        }
        String bar = c.getString("action-bar.cleared", "");
        if (bar == null || bar.isEmpty()) {
            return;
        }
        String barRaw = Text.apply(bar, ph);
        boolean barForAll = c.getBoolean("action-bar.ignore-mute", true);
        String mutePermission = c.getString("mute-permission", "skclearlag.mute");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (barForAll || !player.hasPermission(mutePermission)) {
                Text.actionBar(player, barRaw);
            }
        }
    }

    /** On Folia, sweep chunk by chunk on each chunk's region. */
    private void sweepByRegion() {
        List<Chunk> chunks = new ArrayList<>();
        for (World world : targetWorlds()) {
            Collections.addAll(chunks, world.getLoadedChunks());
        }
        // Atomic because the chunk tasks run on different region threads.
        AtomicInteger removed = new AtomicInteger();
        for (Chunk chunk : chunks) {
            // The block centre of the chunk, e.g. chunk x 3 gives block 56. Only the chunk decides
            // the region; the y of 64 carries no meaning.
            Scheduler.atLocation(this,
                    new Location(chunk.getWorld(),
                            (chunk.getX() << 4) + 8, 64, (chunk.getZ() << 4) + 8),
                    () -> {
                        for (Entity entity : chunk.getEntities()) {
                            if (shouldRemove(entity)) {
                                entity.remove();
                                removed.incrementAndGet();
                            }
                        }
                    });
        }
        // report after a second, once the region tasks have had time to run
        pending.add(Scheduler.later(this, () -> {
            this.lastRemoved = removed.get();
            announceCleared(this.lastRemoved);
        }, 20L));
    }

    private boolean shouldRemove(Entity entity) {
        if (entity instanceof Item item) {
            // The grace time is in ticks here: 10 s means an item must have lived 200 ticks.
            return clearItems && item.getTicksLived() >= graceSeconds * 20;
        }
        if (entity instanceof Arrow) {
            return clearArrows;
        }
        if (entity instanceof ExperienceOrb) {
            return clearOrbs;
        }
        if (entity instanceof Mob mob) {
            return clearCreatures && mayRemove(mob);
        }
        // Any entity other than these four kinds, players included, is always kept.
        return false;
    }

    /** Whether a sweep may take this mob: not if someone deliberately put it there. */
    private boolean mayRemove(Mob mob) {
        if (mob.getCustomName() != null) {
            return false; // named mobs are cherished mobs
        }
        if (mob instanceof Tameable tame && tame.isTamed()) {
            return false; // tamed pets
        }
        if (mob.isLeashed() || mob.isInsideVehicle() || !mob.getPassengers().isEmpty()) {
            return false; // riders, mounts, leashed animals
        }
        // Villagers, wandering traders and mobs carrying NPC metadata are kept.
        if (mob instanceof AbstractVillager || mob.hasMetadata("NPC")) {
            return false;
        }
        if (mob instanceof Boss) {
            return false;
        }
        // Matched against the names normalised in applySettings.
        if (creatureExceptions.contains(mob.getType().name())) {
            return false;
        }
        if (keepNearPlayers > 0) {
            // Compared squared to avoid a square root: 16 blocks becomes 256.
            double squared = (double) keepNearPlayers * keepNearPlayers;
            for (Player player : mob.getWorld().getPlayers()) {
                if (player.getLocation().distanceSquared(mob.getLocation()) <= squared) {
                    return false; // a player nearby - don't pull the floor from under them
                }
            }
        }
        return true;
    }

    // -------------------------------------------------------------- command

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // no permission needed to see the next sweep
            message(sender, "next", Map.of("time", formatTime(
                    Math.max(0L, nextSweepAt - System.currentTimeMillis()) / 1000L)));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);

        // asking when the next sweep is works for everyone, not just admins
        if (sub.equals("time") || sub.equals("next") || sub.equals("when")) {
            message(sender, "next", Map.of("time", formatTime(
                    Math.max(0L, nextSweepAt - System.currentTimeMillis()) / 1000L)));
            return true;
        }

        // Everything below needs admin; the time queries above are open to all.
        if (!sender.hasPermission("skclearlag.admin")) {
            message(sender, "no-permission");
            return true;
        }

        switch (sub) {
            case "now" -> {
                // Dropping the queued warnings and sweep means this cycle sweeps exactly once,
                // now. The repeating timer keeps its own rhythm.
                pending.forEach(Scheduler.Task::cancel);
                pending.clear();
                sweep();
                getLogger().info(sender.getName() + " ran a clear-lag sweep by hand.");
            }
            case "reload" -> {
                // Order matters: settings are read from the reloaded file before schedule()
                // restarts the timer with the new interval.
                config().load(true);
                reloadPrefix();
                applySettings();
                schedule();
                message(sender, "reloaded");
            }
            default -> message(sender, "usage", Map.of("command", "/" + label));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        // Only "time" is offered of the three aliases; players without admin never see now or
        // reload.
        List<String> all = new ArrayList<>(List.of("time"));
        if (sender.hasPermission("skclearlag.admin")) {
            all.add("now");
            all.add("reload");
        }
        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : all) {
            if (option.startsWith(typed)) {
                matches.add(option);
            }
        }
        return matches;
    }

    // ----------------------------------------------------------- placeholders

    /** Seconds until the next sweep (0 once it's due). */
    long secondsToNextSweep() {
        // Integer division floors the result: 1999 ms left shows as 1 s.
        return Math.max(0L, nextSweepAt - System.currentTimeMillis()) / 1000L;
    }

    /** The configured interval in seconds. */
    int intervalSeconds() {
        return intervalSeconds;
    }

    /** What the last sweep removed (0 before the first one). */
    int lastRemoved() {
        return lastRemoved;
    }

    /** How many worlds get cleared - resolved live. */
    int worldCount() {
        return targetWorlds().size();
    }

    /**
     * Example: 125 s gives "2m 5s", and 45 s gives "45s".
     */
    private static String formatTime(long seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }

    // ---------------------------------------------------------------- utils

    private List<World> targetWorlds() {
        // An empty list means every loaded world. Listed names that are not loaded are skipped
        // silently.
        if (worlds.isEmpty()) {
            return new ArrayList<>(Bukkit.getWorlds());
        }
        List<World> result = new ArrayList<>();
        for (String name : worlds) {
            World world = Bukkit.getWorld(name);
            if (world != null) {
                result.add(world);
            }
        }
        return result;
    }

    private void broadcast(String key, Map<String, String> placeholders) {
        String message = config().yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) {
            return;
        }
        message = Text.apply(prefix() + message, placeholders);
        String mutePermission = config().yaml().getString("mute-permission", "skclearlag.mute");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission(mutePermission)) {
                player.sendMessage(Text.chat(message));
            }
        }
    }

    private void message(CommandSender sender, String key, Map<String, String> placeholders) {
        String message = config().yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) {
            return;
        }
        sender.sendMessage(Text.chat(Text.apply(prefix() + message, placeholders)));
    }

    private void message(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }
}
