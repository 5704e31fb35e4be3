/*
 * Drives the plug-in with scripted console lines and checks server.lines, block looks and data
 * files. start takes a Folia flag and a script of lines such as "join Alice ja_jp", "Alice place X
 * Y Z TYPE", "set", "tick N" and "quit". look gives a spot's type and metadata, and MARK is the
 * protection tag.
 */
package elteto.nest.shotcrete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** One test for each job in the plug-in's list, numbered as there. */
class JobsTest extends ServerHarness {

    @Test
    void job01EnableWritesConfigAndMessagesAndGreetsInServerLanguage() throws Exception {
        // The locale is set before start, so the greeting at index 0 is French; ServerHarness
        // restores the JVM locale after each test.
        Locale.setDefault(Locale.FRENCH);
        start(false);
        assertEquals("§aShotcrete activé.", server.lines.get(0));
        assertTrue(Files.readString(data("config.yml")).contains("language: auto"));
        for (String code : List.of("ja", "en", "zh", "ko", "es", "pt", "ru", "de", "fr")) {
            assertTrue(Files.exists(data("messages_" + code + ".yml")), code);
        }
    }

    @Test
    void job02DisableCancelsTasksAndSaysGoodbye() throws Exception {
        start(false, "join Alice", "Alice /shotcrete", "Alice place 0 70 0 SAND");
        // Alice's protected sand is live at stop, so zero pending tasks afterwards means disabling
        // cancelled the cleanup timer.
        server.stop();
        assertEquals("§cShotcrete disabled.", last());
        assertEquals(0, server.scheduler.pending(), "the cleanup timer is cancelled");
    }

    @Test
    void job03ToggleBaseMode() throws Exception {
        // The JVM is Japanese and the client is en_us, yet the replies are English: under language
        // auto, the client locale wins.
        Locale.setDefault(Locale.JAPANESE);
        start(false, "join Alice en_us", "Alice /shotcrete");
        assertEquals("[Alice] §aShotcrete ON: your sand and gravel will not fall.", last());
        // Once base mode is off and a tick passes, the sand placed earlier keeps its type but
        // loses the mark.
        run("Alice place 0 70 0 SAND", "Alice /shotcrete", "tick 1");
        assertEquals("[Alice] §cShotcrete OFF: blocks fall as usual.", last());
        assertEquals("0 70 0: SAND []", look("0 70 0"));
        run("console /shotcrete");
        assertEquals("§cOnly players can use this command.", last());
    }

    @Test
    void job04ToggleAdvancedMode() throws Exception {
        // Anvils are protectable only in advanced mode, so the mark on this one shows advanced
        // mode is on.
        start(false, "join Alice", "Alice /shotcrete advanced", "Alice place 0 70 0 ANVIL");
        assertEquals("0 70 0: ANVIL" + MARK, look("0 70 0"));
        // Turning advanced off ends base mode too, so sand placed at 5 70 0 falls.
        run("Alice /shotcrete advanced", "tick 1", "Alice place 5 70 0 SAND");
        assertEquals("[Alice] §cAdvanced mode OFF: Shotcrete is off.", last());
        assertEquals("0 70 0: ANVIL []", look("0 70 0"));
        assertEquals("5 70 0: AIR []", look("5 70 0"), "base mode went off too, so the sand fell");
    }

    @Test
    void job05LanguageCommand() throws Exception {
        // Index 0 is the greeting and 1 the join line, so the usage lines are at 2 and 3 and the
        // rejection of xx is at 4.
        start(false, "join Alice", "Alice /shotcrete lang");
        assertEquals(List.of("[Alice] §eUsage: /shotcrete lang <locale|reset>",
                "[Alice] §eLanguages: ja, en, zh, ko, es, pt, ru, de, fr"), server.lines.subList(2, 4));
        run("Alice /shotcrete lang xx");
        assertEquals("[Alice] §cUnsupported language: xx", server.lines.get(4));
        run("Alice /shotcrete lang ja");
        assertEquals("[Alice] §a言語を ja に設定しました。", last());
        // The ja choice outlives a restart, and reset must then drop the locale key from
        // shotcrete_players.yml.
        restart("join Alice", "Alice /shotcrete");
        assertEquals("[Alice] §aShotcrete ON: 砂と砂利が落下しなくなります。", last());
        run("Alice /shotcrete lang reset");
        assertEquals("[Alice] §aLanguage reset to automatic.", last());
        assertFalse(Files.readString(data("shotcrete_players.yml")).contains("locale"));
    }

    @Test
    void job06UnknownSubCommand() throws Exception {
        start(false, "join Alice", "Alice /shotcrete fly");
        assertEquals("[Alice] §cUnknown sub-command. Usage: /shotcrete [advanced | lang <locale|reset>]", last());
    }

    @Test
    void job07TabCompletion() throws Exception {
        // The completions, line by line: both sub-commands; then only lang; then the language
        // codes and reset, sorted; then reset and ru; and nothing after advanced.
        start(false, "join Alice", "Alice tab /shotcrete ", "Alice tab /shotcrete l", "Alice tab /shotcrete lang ",
                "Alice tab /shotcrete lang r", "Alice tab /shotcrete advanced ");
        assertEquals(List.of("[advanced, lang]", "[lang]", "[de, en, es, fr, ja, ko, pt, reset, ru, zh]",
                "[reset, ru]", "[]"), server.lines.subList(2, 7));
    }

    @Test
    void job08ClientLocalePicksTheLanguage() throws Exception {
        start(false, "join Alice ja_jp", "Alice /shotcrete");
        assertEquals("[Alice] §aShotcrete ON: 砂と砂利が落下しなくなります。", last());
    }

    @Test
    void job09PlacedBlockDoesNotFall() throws Exception {
        // Bob never turned base mode on, so his sand falls.
        start(false, "join Alice", "join Bob", "Alice /shotcrete", "Alice place 0 70 0 SAND", "Bob place 1 70 0 SAND");
        assertEquals("0 70 0: SAND" + MARK, look("0 70 0"));
        assertEquals("1 70 0: AIR []", look("1 70 0"));
    }

    @Test
    void job10BreakProtectsNeighboursAndTheirColumn() throws Exception {
        // Breaking 0 63 0 marks the sand resting on it and the sand at 0 66 0 above the gravel.
        // Sandstone is not a falling type, so it stays unmarked.
        start(false, "join Alice", "Alice /shotcrete", "set 0 63 0 STONE", "set 0 64 0 SAND", "set 0 65 0 GRAVEL",
                "set 0 66 0 SAND", "set 1 63 0 SANDSTONE", "Alice break 0 63 0");
        assertEquals("0 64 0: SAND" + MARK, look("0 64 0"));
        assertEquals("0 66 0: SAND" + MARK, look("0 66 0"));
        assertEquals("1 63 0: SANDSTONE []", look("1 63 0"), "sandstone does not fall");
    }

    @Test
    void job11PhysicsIsCancelledAndTheColumnAboveProtected() throws Exception {
        // Removing the supporting stone must not drop the placed sand, and the sand set above it
        // ends up marked too.
        start(false, "join Alice", "Alice /shotcrete", "set 0 63 0 STONE", "Alice place 0 64 0 SAND",
                "set 0 65 0 SAND", "set 0 63 0 AIR");
        assertEquals("0 64 0: SAND" + MARK, look("0 64 0"));
        assertEquals("0 65 0: SAND" + MARK, look("0 65 0"));
    }

    @Test
    void job12FallingBlockFromProtectedSpotIsPutBack() throws Exception {
        // The protected spot is emptied, then a falling gravel is summoned there. It must vanish
        // at once, so nothing lands at 0 61 0 on the stone, and a tick later the gravel reappears,
        // still marked.
        start(false, "join Alice", "Alice /shotcrete", "set 0 60 0 STONE", "Alice place 0 70 0 GRAVEL",
                "set 0 70 0 AIR", "summon 0 70 0 GRAVEL");
        assertEquals("0 70 0: AIR" + MARK, look("0 70 0"));
        assertEquals("0 61 0: AIR []", look("0 61 0"), "the falling block did not spawn");
        run("tick 1");
        assertEquals("0 70 0: GRAVEL" + MARK, look("0 70 0"));
    }

    @Test
    void job13FallingBlockCannotTakeProtectedBlock() throws Exception {
        start(false, "join Alice", "Alice /shotcrete", "Alice place 0 70 0 SAND", "fall 0 70 0");
        assertEquals("0 70 0: SAND" + MARK, look("0 70 0"));
    }

    @Test
    void job14ProtectionMovesWithPistons() throws Exception {
        // Extending pushes the sand from 1 to 2 and the mark follows within a tick; retracting
        // brings both back.
        start(false, "join Alice", "Alice /shotcrete", "Alice place 1 70 0 SAND", "piston 0 70 0 EAST extend", "tick 1");
        assertEquals("1 70 0: AIR []", look("1 70 0"));
        assertEquals("2 70 0: SAND" + MARK, look("2 70 0"));
        run("piston 0 70 0 EAST retract", "tick 1");
        assertEquals("1 70 0: SAND" + MARK, look("1 70 0"));
        assertEquals("2 70 0: AIR []", look("2 70 0"));
    }

    @Test
    void job15QuitEndsModesAndProtection() throws Exception {
        // Quitting ends Alice's mode and clears her marks. Her new sand falls, and the old sand,
        // now unmarked, falls once setting stone beside it sends an update.
        start(false, "join Alice", "Alice /shotcrete", "Alice place 0 70 0 SAND", "quit Alice", "tick 1",
                "join Alice", "Alice place 2 70 0 SAND");
        assertEquals("0 70 0: SAND []", look("0 70 0"));
        assertEquals("2 70 0: AIR []", look("2 70 0"), "base mode ended with the quit");
        run("set 1 70 0 STONE");
        assertEquals("0 70 0: AIR []", look("0 70 0"), "an update lets the unprotected sand fall");
    }

    @Test
    void job16CleanupDropsChangedSpotsAndKeepsProtectedOnes() throws Exception {
        // The stone leaves a stale mark that survives 40 ticks and is gone after 41. Sand set back
        // there then falls, while the untouched sand at 1 70 0 stays marked.
        start(false, "join Alice", "Alice /shotcrete", "Alice place 0 70 0 SAND", "Alice place 1 70 0 SAND",
                "set 0 70 0 STONE", "tick 40");
        assertEquals("0 70 0: STONE" + MARK, look("0 70 0"), "not before the timer's check has run");
        run("tick 1", "set 0 70 0 SAND");
        assertEquals("0 70 0: AIR []", look("0 70 0"));
        assertEquals("1 70 0: SAND" + MARK, look("1 70 0"));
    }

    @Test
    void job17OutdatedLanguageFileIsReplaced() throws Exception {
        // Version 0 is older than the shipped file, so start overwrites it: the greeting is the
        // shipped text, not Old hello.
        write("messages_en.yml", "lang-version: 0\nplugin:\n  enabled: Old hello\n");
        start(false);
        assertEquals("§aShotcrete enabled.", server.lines.get(1));
        assertTrue(Files.readString(data("messages_en.yml")).startsWith("lang-version: 1"));
    }

    @Test
    void job18FoliaRunsTasksOnRegionSchedulers() throws Exception {
        // Under Folia the stale mark must also be cleared by tick 41, and nothing may be left
        // pending after stop.
        start(true, "join Alice", "Alice /shotcrete", "Alice place 0 70 0 SAND", "set 0 70 0 STONE", "tick 41");
        assertEquals("0 70 0: STONE []", look("0 70 0"), "the cleanup timer ran");
        server.stop();
        assertEquals(0, server.scheduler.pending(), "cancelAll dropped the cleanup timer");
    }
}
