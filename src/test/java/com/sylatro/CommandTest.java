/*
 * Checks the /stratagems command end to end on a freshly loaded plug-in. Each line goes through
 * run(), which returns only the messages the sender got during that one dispatch, so earlier chat
 * never leaks into an assertion. The first test ties enable and disable together. The others cover
 * help, list, give and info, including permission and argument errors. JUnit builds a new instance
 * for each test method, so every test gets its own server, world and operator player from
 * ServerTestBase's fields.
 */
package com.sylatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatro.enums.StratagemType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTestBase {

    @Test
    void enableLoadsStratagemsRecipesAndCommandAndDisableClearsThem() {
        // Enabling registers five stratagems. The loop then checks that every constant has a
        // recipe whose result the manager reads back as that same type, so each recipe and its
        // item tag agree.
        assertEquals(5, main.getStratagemManager().getAllStratagems().size());
        for (StratagemType type : StratagemType.values()) {
            // Recipe keys are the lower-cased constant name in the plug-in's namespace.
            // Locale.ROOT keeps the lower-casing independent of the default locale.
            ItemStack result = server.getRecipe(new NamespacedKey(main, type.name().toLowerCase(Locale.ROOT))).getResult();
            assertEquals(type, main.getStratagemManager().getStratagemType(result));
        }
        assertEquals("=== Stratagems Commands ===", run(player, "stratagems").get(0));
        // Exactly one task stays scheduled after enabling, and onDisable must cancel it, as
        // checked below.
        assertEquals(1, server.getScheduler().getPendingTasks().size(), "the regeneration task");

        main.onDisable();

        // After onDisable the manager no longer builds items, so give reports a failure instead of
        // handing anything out.
        assertEquals(List.of("Failed to create stratagem item!"), run(player, "stratagems give GATLING_SENTRY"));
        assertTrue(server.getScheduler().getPendingTasks().isEmpty());
    }

    @Test
    void helpForNoArgumentsHelpAndUnknownSubcommandButNotForTheConsole() {
        List<String> help = run(player, "stratagems help");
        // Help is five lines ending with the crafting hint, and a bare /stratagems prints the same
        // list.
        assertEquals(5, help.size());
        assertEquals("Craft stratagems: Snowball + TNT \u2192 Orbital Precision Strike", help.get(4));
        assertEquals(help, run(player, "stratagems"));

        List<String> unknown = run(player, "stratagems Launch");
        // The unknown word is echoed in lower case (Launch becomes launch) and is followed by the
        // whole help text.
        assertEquals("Unknown subcommand: launch", unknown.get(0));
        assertEquals(help, unknown.subList(1, unknown.size()));

        // The console is refused before any subcommand runs, even for list, which hands out no
        // item.
        server.dispatchCommand(server.getConsoleSender(), "stratagems list");
        assertEquals(List.of("This command can only be used by players!"), server.getConsoleSender().getMessages());
    }

    @Test
    void listShowsEachLoadedStratagemWithItsUsage() {
        List<String> list = run(player, "stratagems list");
        assertEquals("=== Available Stratagems ===", list.get(0));
        // The bullets are compared as sets, so their order is free. The size check below adds that
        // nothing is listed twice: one header plus five bullets make 6.
        assertEquals(Arrays.stream(StratagemType.values()).map(type -> "\u2022 " + type.getDisplayName() + " [Consumable]")
                .collect(Collectors.toSet()),
            Set.copyOf(list.subList(1, list.size())));
        assertEquals(6, list.size());
    }

    @Test
    void giveTagsAndDescribesTheItemAndChecksPermission() {
        // give accepts the constant name in lower case, and the item lands in the first empty
        // slot, 0.
        assertEquals(List.of("Given: Eagle 500KG Bomb"), run(player, "stratagems give eagle_500kg_bomb"));
        ItemStack bomb = player.getInventory().getItem(0);
        assertEquals(StratagemType.EAGLE_500KG_BOMB, main.getStratagemManager().getStratagemType(bomb));
        ItemMeta meta = bomb.getItemMeta();
        assertEquals("Eagle 500KG Bomb", plain(meta.displayName()));
        // The lore runs: description wrapped over three lines, a blank, the delay in whole
        // seconds, usage, hint, a blank, then the two eagle-only lines.
        assertEquals(List.of("A massive 500kg bomb that embeds before", "detonating with devastating power. Clear",
                "the area!", "", "Delay: 3s", "Usage: Consumable", "Craft extra beacons and deploy them instantly.", "",
                "\u26a1 Eagle Stratagem", "Craft extras to stay stocked."),
            meta.lore().stream().map(ServerTestBase::plain).toList());

        run(player, "stratagems give gatling_sentry");
        List<String> sentryLore = player.getInventory().getItem(1).getItemMeta().lore().stream().map(ServerTestBase::plain).toList();
        // Without the eagle lines, the sentry's lore ends with Delay, Usage and the hint, so the
        // delay sits third from the end.
        assertEquals("Delay: 2s", sentryLore.get(sentryLore.size() - 3));
        assertFalse(sentryLore.contains("\u26a1 Eagle Stratagem"));

        assertEquals(List.of("Usage: /stratagems give <type>"), run(player, "stratagems give"));
        // Unlike an unknown subcommand, an unknown type is echoed as typed, keeping its case.
        assertEquals(List.of("Unknown stratagem type: Nuke"), run(player, "stratagems give Nuke"));

        Player guest = join("Guest", 2, 64, 2);
        // A non-operator lacks stratagems.give until it is granted, and the refusal gives nothing,
        // so slot 0 stays null.
        assertEquals(List.of("You don't have permission to use this command!"), run(guest, "stratagems give GATLING_SENTRY"));
        assertNull(guest.getInventory().getItem(0));
        guest.addPermission("stratagems.give");
        assertEquals(List.of("Given: Gatling Sentry"), run(guest, "stratagems give GATLING_SENTRY"));
    }

    @Test
    void infoShowsTheStratagemOrSaysWhyNot() {
        // info also takes mixed case. It spells the delay out as 3 seconds where the lore has 3s,
        // and it prints no eagle lines.
        assertEquals(List.of("=== Eagle 500KG Bomb ===", StratagemType.EAGLE_500KG_BOMB.getDescription(), "Delay: 3 seconds",
                "Usage: Consumable", "Craft extra beacons and deploy them instantly."),
            run(player, "stratagems info Eagle_500KG_Bomb"));
        assertEquals(List.of("Usage: /stratagems info <type>"), run(player, "stratagems info"));
        assertEquals(List.of("Unknown stratagem type: Nuke"), run(player, "stratagems info Nuke"));

        // With the manager shut down, a type that parses still fails, with its own message rather
        // than the unknown-type one, so the name is parsed before the manager is asked.
        main.getStratagemManager().shutdown();
        assertEquals(List.of("Stratagem not available!"), run(player, "stratagems info GATLING_SENTRY"));
    }
}
