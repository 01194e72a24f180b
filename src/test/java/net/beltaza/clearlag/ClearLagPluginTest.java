/*
 * Runs the built plug-in jar inside StandInServer against small YAML world files, and edits the
 * bundled settings.yml by string replacement before start. It then drives ticks and typed console
 * lines and checks the text the server logs. Each test gets a fresh temp directory and server:
 * load prepares both and start also enables the plug-ins. log hands back and clears what was
 * printed, so each assertion sees only the output of the steps before it.
 */
package net.beltaza.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ClearLagPluginTest {

    private static final String PLAYERS = "{type: PLAYER, name: Admin, x: -50, permissions: [skclearlag.admin]}, "
            + "{type: PLAYER, name: Muted, x: 500, permissions: [skclearlag.mute]}, {type: DROPPED_ITEM, ticks: 200}";
    private static final String WORLD = "placeholderapi: true\nworlds: {world: [" + PLAYERS + "]}";
    /**
     * Pairs of from and to strings for load: a 30 s interval instead of 300 s, and warnings at 10
     * and 5 s instead of 60, 30 and 10.
     */
    private static final String[] FAST = {"interval-seconds: 300", "interval-seconds: 30", "[60, 30, 10]", "[10, 5]"};

    @TempDir
    Path dir;
    private StandInServer server;

    private StandInServer load(String worldFile, String... replace) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/SKClearLag"));
        // Needs the packaged jar in target, so these tests run only after the jar is built.
        Files.copy(Path.of("target/SKClearLag.jar"), dir.resolve("plugins/SKClearLag.jar"));
        String settings = Files.readString(Path.of("src/main/resources/settings.yml"));
        // replace holds from and to strings in turn; an odd count throws on the last from, when it
        // reads replace[i + 1].
        for (int i = 0; i < replace.length; i += 2) {
            settings = settings.replace(replace[i], replace[i + 1]);
        }
        if (replace.length > 0) {
            Files.writeString(folder.resolve("settings.yml"), settings);
        }
        return server = new StandInServer(dir.toFile(), worldFile);
    }

    private void start(String worldFile, String... replace) throws Exception {
        load(worldFile, replace).start();
    }

    private String log() {
        String log = server.log.toString();
        server.log.setLength(0);
        return log;
    }

    @Test
    void enableWritesTheDefaultSettingsAndHooksPlaceholderApi() throws Exception {
        start(WORLD);
        // The test writes no settings file when there are no replacements, so this file can only
        // come from the plug-in.
        assertTrue(Files.exists(dir.resolve("plugins/SKClearLag/settings.yml")));
        assertTrue(log().contains("PlaceholderAPI hooked: %skclearlag_...% is available.\n"
                + "[INFO] [SKClearLag] Clearing every 300s in all worlds.\n"));
    }

    @Test
    void refusedExpansionIsLoggedAsWarning() throws Exception {
        // Taking the skclearlag identifier first makes StandInServer's putIfAbsent keep this one,
        // so the plug-in's own register returns false.
        load(WORLD).register(new PlaceholderExpansion() {
            public String getIdentifier() {
                return "skclearlag";
            }

            public String getAuthor() {
                return null;
            }

            public String getVersion() {
                return null;
            }
        });
        server.start();
        assertTrue(log().contains("[WARNING] [SKClearLag] PlaceholderAPI is installed but refused the expansion."));
    }

    @Test
    void invalidYamlLeavesThePluginDisabled() throws Exception {
        // 'prefix: [' leaves a flow sequence open, so loading throws and enabling fails. The
        // command then stays unknown, because type only looks at enabled plug-ins.
        start(WORLD, "prefix:", "prefix: [");
        server.type("clearlag");
        assertTrue(log().matches("(?s).*Error occurred while enabling SKClearLag.*Disabling SKClearLag\nUnknown command.\n"));
    }

    @Test
    void warningsReachChatActionBarAndSoundThenTheSweepIsAnnounced() throws Exception {
        start(WORLD, FAST);
        // At 20 ticks a second, the 10 s warning is out by tick 601, the 5 s one comes 100 ticks
        // later, and the sweep comes 100 ticks after that.
        server.tick(601);
        assertTrue(log().endsWith("[Admin CHAT] §8[§cClearLag§8]§7 Ground items are cleared in 10s.\n[Admin ACTION_BAR] §eClearing"
                + " in 10s\n[Admin SOUND] block.note_block.pling 1.0 1.0\n[Muted ACTION_BAR] §eClearing in 10s\n[Muted SOUND]"
                + " block.note_block.pling 1.0 1.0\n"));
        server.tick(100);
        assertTrue(log().contains("Ground items are cleared in 5s."));
        server.tick(100);
        assertTrue(log().contains("Cleared 1 entities.\n[Admin ACTION_BAR] §a1 entities cleared\n[Muted ACTION_BAR]"));
    }

    @Test
    void warningWindowIsCappedBelowTheIntervalAndOutOfRangeWarningsSkipped() throws Exception {
        // Warnings become 45, 0 and 10 s under a 30 s interval, and only the 10 s one is shown. A
        // single 'Ground items' line splits into two parts. The sweep first appears at tick 1180.
        start(WORLD, FAST[0], FAST[1], FAST[2], "[45, 0, 10]");
        server.tick(1179);
        String log = log();
        assertEquals(2, log.split("Ground items").length);
        assertTrue(log.contains("cleared in 10s") && !log.contains("Cleared"));
        server.tick(1);
        assertTrue(log().startsWith("[Admin CHAT] §8[§cClearLag§8]§7 Cleared 1 "));
    }

    @Test
    void sweepTakesOldItemsArrowsAndOrbsAndKeepsTheRest() throws Exception {
        // Eight entities: the two players, items 200 and 199 ticks old, an arrow, an orb, an armor
        // stand and a zombie. With no ticks run, each item's age equals its listed ticks, and the
        // 3 cleared leave 5.
        start("worlds: {world: [" + PLAYERS + ", {type: ARROW}, {type: EXPERIENCE_ORB}, {type: DROPPED_ITEM, ticks: 199},"
                + " {type: ARMOR_STAND}, {type: ZOMBIE}]}");
        server.type("as Admin clearlag now");
        assertTrue(log().contains("Cleared 3 entities.\n[Admin ACTION_BAR] §a3 entities cleared\n[Muted ACTION_BAR] §a3 entities"
                + " cleared\n[INFO] [SKClearLag] Admin ran a clear-lag sweep by hand."));
        assertEquals(5, server.getWorld("world").getEntities().size());
    }

    @Test
    void sweepNowDropsThePendingWarningsAndSweep() throws Exception {
        start(WORLD, FAST);
        server.tick(601);
        server.type("clearlag now");
        log();
        // 601 plus 598 reaches tick 1199 with nothing logged, so nothing the timer had queued
        // before the manual sweep still runs.
        server.tick(598);
        assertEquals("", log());
    }

    @Test
    void creatureSweepSparesEveryProtectedMob() throws Exception {
        // Thirteen mobs join the PLAYERS entities. Apart from the plain ZOMBIE and the untamed
        // WOLF, each has a name, a flag, NPC metadata, a villager, trader or boss kind, a spot at
        // x -34 that is 16 blocks from Admin at x -50, or, for COW, the spaced ' cow '
        // never-remove entry.
        start("worlds: {world: [" + PLAYERS + ", {type: ZOMBIE}, {type: WOLF}, {type: ZOMBIE, x: -34}, {type: ZOMBIE, name: Bob},"
                + " {type: WOLF, tamed: true}, {type: ZOMBIE, leashed: true}, {type: ZOMBIE, riding: true}, {type: ZOMBIE, ridden: true},"
                + " {type: VILLAGER}, {type: WANDERING_TRADER}, {type: ZOMBIE, metadata: [NPC]}, {type: WITHER}, {type: COW}]}",
                "creatures: false", "creatures: true", "never-remove: []", "never-remove: [' cow ']");
        server.type("clearlag now");
        assertTrue(log().contains("in all worlds, creatures included.\n[Admin CHAT] §8[§cClearLag§8]§7 Cleared 3 "));
    }

    @Test
    void foliaSweepsByRegionAndAnnouncesLaterAndWithoutIgnoreMuteMutedPlayersGetNothing() throws Exception {
        start("folia: true\nworlds: {world: [" + PLAYERS + "]}", FAST[0], FAST[1], FAST[2], FAST[3],
                "ignore-mute: true", "ignore-mute: false");
        // By tick 801 the old item is gone from the world, yet the announcement only comes at tick
        // 820. With ignore-mute off, Muted gets neither sound nor text.
        server.tick(801);
        assertEquals(2, server.getWorld("world").getEntities().size());
        server.tick(18);
        String log = log();
        assertTrue(log.contains("[Admin SOUND]") && !log.contains("Cleared") && !log.contains("[Muted"));
        server.tick(1);
        assertEquals("[Admin CHAT] §8[§cClearLag§8]§7 Cleared 1 entities.\n[Admin ACTION_BAR] §a1 entities cleared\n", log());
    }

    @Test
    void anyoneAsksWhenTheNextSweepRuns() throws Exception {
        start(WORLD);
        server.type("as Muted clearlag");
        // Either value is accepted, one second apart: 6m is 360 s from start.
        assertTrue(log().matches("(?s).*\\[Muted CHAT] .*Next sweep in (5m 59s|6m 0s)\\.\n"));
        // 6000 ticks are 300 s, leaving about 1m of the first 6m.
        server.tick(6000);
        server.type("as Muted clearlag WHEN");
        assertTrue(log().matches("(?s).*Next sweep in (59s|1m 0s)\\.\n"));
    }

    @Test
    void onlyAdminsSweepOrReloadAndUnknownWordsGetTheUsage() throws Exception {
        start(WORLD);
        server.type("as Muted clearlag reload");
        server.type("as Admin clearlag sweep");
        // Muted lacks skclearlag.admin, and 'sweep' is not one of the usage words.
        assertTrue(log().endsWith("[Muted CHAT] §8[§cClearLag§8]§7 §cYou may not do that.\n"
                + "[Admin CHAT] §8[§cClearLag§8]§7 Usage: /clearlag [time|now|reload]\n"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        start(WORLD);
        server.type("as Muted clearlag \t");
        server.type("as Admin clearlag R\t");
        server.type("as Admin clearlag now \t");
        // Muted is offered only time, Admin's 'R' matches reload regardless of case, and a word
        // after now gets an empty list.
        assertTrue(log().endsWith("\nTab: [time]\nTab: [reload]\nTab: []\n"));
    }

    @Test
    void reloadTakesTheNewPrefixAndInterval() throws Exception {
        start(WORLD);
        Path settings = dir.resolve("plugins/SKClearLag/settings.yml");
        Files.writeString(settings, Files.readString(settings).replace("&8[&cClearLag&8]&7", "[New]").replace(FAST[0], FAST[1]));
        server.type("as Admin clearlag reload");
        server.tick(1180);
        assertTrue(log().matches("(?s).*\\[Admin CHAT] \\[New] Settings reloaded\\..*\\[Admin CHAT] \\[New] Cleared 1 .*"));
    }

    @Test
    void placeholdersAnswerAndOnlyTheListedWorldsThatAreLoadedCount() throws Exception {
        // Only world and missing are listed. missing is not loaded and nether is not listed, so
        // the worlds placeholder gives 1. The later LAST_REMOVED, in upper case, gives 1: the old
        // item, not the nether arrow.
        start("placeholderapi: true\nworlds: {world: [" + PLAYERS + "], nether: [{type: ARROW}]}", "worlds: []",
                "worlds: [world, missing]");
        server.type("papi parse Admin %skclearlag_next_seconds% %skclearlag_next_minutes% %skclearlag_next%"
                + " %skclearlag_interval% %skclearlag_last_removed% %skclearlag_worlds% %skclearlag_nope%");
        server.type("clearlag now");
        server.type("papi parse Admin %skclearlag_LAST_REMOVED%");
        // The unknown key comes back as typed, since StandInServer's parse keeps any placeholder
        // whose value is null.
        assertTrue(log().matches("(?s).*Clearing every 300s in 2 world\\(s\\)\\.\n"
                + "(359|360) [56] (5m 59s|6m 00s) 300 0 1 %skclearlag_nope%\n.*\n1\n"));
    }

    @Test
    void stopCancelsTheTimerAndThePendingWarningsAndSweep() throws Exception {
        start("folia: true\nworlds: {world: [" + PLAYERS + "]}", FAST);
        server.tick(601);
        // StandInServer.disablePlugin cancels no tasks, so the silence over 2000 ticks shows that
        // the plug-in cancelled its own timer, warnings and sweep.
        server.type("stop");
        assertTrue(log().endsWith("Disabling SKClearLag\n"));
        server.tick(2000);
        assertEquals("", log());
    }
}
