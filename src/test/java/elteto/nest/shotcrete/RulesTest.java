/*
 * Checks the listener's protectable-type rule directly, then the branches behind the jobs: how a
 * player's language is chosen, how a language file with missing keys is filled in, and how marks
 * hold when blocks are pushed together or kept by two players. Scripts and output indexes work as
 * in JobsTest.
 */
package elteto.nest.shotcrete;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The rules and branches that the jobs rest on. */
class RulesTest extends ServerHarness {

    @Test
    void protectableTypesInEachMode() {
        for (Material both : List.of(Material.SAND, Material.RED_SAND, Material.GRAVEL)) {
            assertEquals(List.of(true, true), modes(both), both.name());
        }
        for (Material advancedOnly : List.of(Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL,
                Material.DRAGON_EGG, Material.WHITE_CONCRETE_POWDER, Material.SCAFFOLDING)) {
            assertEquals(List.of(false, true), modes(advancedOnly), advancedOnly.name());
        }
        for (Material never : List.of(Material.SOUL_SAND, Material.SOUL_SOIL, Material.AIR, Material.STONE)) {
            assertEquals(List.of(false, false), modes(never), never.name());
        }
    }

    /**
     * Pairs isProtectable for base mode, then advanced mode, so [false, true] means advanced only.
     */
    private static List<Boolean> modes(Material material) {
        return List.of(ShotcreteListener.isProtectable(material, false), ShotcreteListener.isProtectable(material, true));
    }

    @Test
    void localeResolutionOrder() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        write("config.yml", "language: de\n");
        // Output 3 is Alice's lang reply, so 4 and 5 are the toggles. Alice's own choice, ko,
        // beats her ja_jp client. Bob's unsupported xx_yy falls back to the config's de rather
        // than the French JVM.
        start(false, "join Alice ja_jp", "join Bob xx_yy", "Alice /shotcrete lang ko", "Alice /shotcrete", "Bob /shotcrete");
        assertEquals(List.of("[Alice] §aShotcrete 켜짐: 모래와 자갈이 떨어지지 않습니다.",
                "[Bob] §aShotcrete AN: Dein Sand und Kies fallen nicht."), server.lines.subList(4, 6));
        write("config.yml", "language: auto\n");
        // With language auto, Bob's unsupported client falls back to the JVM locale, French.
        restart("join Bob xx_yy", "Bob /shotcrete");
        assertEquals("[Bob] §aShotcrete ACTIVÉ : votre sable et gravier ne tomberont pas.", last());
        Locale.setDefault(Locale.ITALIAN);
        // Italian has no file, so both the greeting, three lines from the end, and Bob's reply are
        // English.
        restart("join Bob xx_yy", "Bob /shotcrete");
        assertEquals("§aShotcrete enabled.", server.lines.get(server.lines.size() - 3));
        assertEquals("[Bob] §aShotcrete ON: your sand and gravel will not fall.", last());
    }

    @Test
    void upToDateFileIsKeptAndMissingKeysFallBackToEnglish() throws Exception {
        write("config.yml", "language: de\n");
        write("messages_de.yml", "lang-version: 1\nplugin:\n  enabled: Hallo\nlang:\n  set: Sprache {locale}\n");
        // The current German file is kept, so its Hallo greeting and Sprache line appear. The
        // toggle text it lacks comes out in English, and nothing else is printed.
        start(false, "join Alice de_de", "Alice /shotcrete", "Alice /shotcrete lang de");
        assertEquals(List.of("Hallo", "Alice joined the game", "[Alice] §aShotcrete ON: your sand and gravel will not fall.",
                "[Alice] Sprache de"), server.lines);
    }

    @Test
    void blocksPushedTogetherStayProtected() throws Exception {
        start(false, "join Alice", "Alice /shotcrete", "Alice place 1 70 0 SAND", "Alice place 2 70 0 SAND",
                "piston 0 70 0 EAST extend", "tick 1");
        // Both marked sands move one step east and keep their marks.
        assertEquals(List.of("1 70 0: AIR []", "2 70 0: SAND" + MARK, "3 70 0: SAND" + MARK),
                List.of(look("1 70 0"), look("2 70 0"), look("3 70 0")));
    }

    @Test
    void blockProtectedByTwoPlayersOutlivesOneQuit() throws Exception {
        // Bob's break under Alice's sand marks it for him too. After Alice quits, an update at 1
        // 64 0 leaves the sand standing; it falls only after Bob also quits.
        start(false, "join Alice", "join Bob", "Alice /shotcrete", "Bob /shotcrete", "set 0 63 0 STONE",
                "Alice place 0 64 0 SAND", "Bob break 0 63 0", "quit Alice", "tick 1", "set 1 64 0 STONE");
        assertEquals("0 64 0: SAND" + MARK, look("0 64 0"));
        run("quit Bob", "tick 1", "set 1 64 0 AIR");
        assertEquals("0 64 0: AIR []", look("0 64 0"));
    }
}
