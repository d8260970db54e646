/*
 * Handles the stratagems command for players. onCommand rejects any sender that is not a player,
 * then switches on the first argument, lowercased, to list, give, info or help. No argument shows
 * help, and an unknown one shows an error followed by help. give and info resolve their second
 * argument with StratagemType.fromString, then ask the stratagem manager for an item or for a
 * registered stratagem instance respectively.
 */
package com.sylatro.commands;

import com.sylatro.enums.StratagemType;
import com.sylatro.managers.StratagemManager;
import com.sylatro.stratagems.AbstractStratagem;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StratagemCommand implements CommandExecutor {

    private final StratagemManager stratagemManager;

    public StratagemCommand(StratagemManager stratagemManager) {
        this.stratagemManager = stratagemManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders get a message and stop here, since every branch below
        // talks to a Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players!").color(NamedTextColor.RED));
            return true;
        }

        if (args.length == 0) {
            showHelp(player);
            return true;
        }

        // Lowercasing makes LIST, List and list take the same branch; only args[0] picks the
        // subcommand.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "list":
                showStratagemList(player);
                break;
            case "give":
                handleGiveCommand(player, args);
                break;
            case "info":
                handleInfoCommand(player, args);
                break;
            case "help":
                showHelp(player);
                break;
            default:
                player.sendMessage(Component.text("Unknown subcommand: " + subCommand).color(NamedTextColor.RED));
                showHelp(player);
                break;
        }

        // Always true, so Bukkit never falls back to printing the usage text from the plugin
        // description; wrong input is answered by the messages above instead.
        return true;
    }

    /**
     * Show help information.
     */
    private void showHelp(Player player) {
        player.sendMessage(Component.text("=== Stratagems Commands ===").color(NamedTextColor.GOLD));
        player.sendMessage(Component.text("/stratagems list").color(NamedTextColor.YELLOW)
            .append(Component.text(" - List all available stratagems").color(NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/stratagems give <type>").color(NamedTextColor.YELLOW)
            .append(Component.text(" - Give yourself a stratagem").color(NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/stratagems info <type>").color(NamedTextColor.YELLOW)
            .append(Component.text(" - Show stratagem information").color(NamedTextColor.GRAY)));
        player.sendMessage(Component.text("Craft stratagems: Snowball + TNT \u2192 Orbital Precision Strike").color(NamedTextColor.GREEN));
    }

    /**
     * Show list of available stratagems.
     */
    private void showStratagemList(Player player) {
        player.sendMessage(Component.text("=== Available Stratagems ===").color(NamedTextColor.GOLD));

        // Lists what the manager returns rather than every StratagemType constant, in the
        // manager's order.
        for (AbstractStratagem stratagem : stratagemManager.getAllStratagems()) {
            StratagemType type = stratagem.getType();
            // Each line reads as a bullet, the coloured display name, then the usage in brackets,
            // for example • Gatling Sentry [Consumable].
            Component line = Component.text("\u2022 ").color(NamedTextColor.GRAY)
                .append(Component.text(type.getDisplayName()).color(type.getNameColor()))
                .append(Component.space())
                .append(Component.text("[" + type.getUsage().getDisplayName() + "]").color(NamedTextColor.GRAY));
            player.sendMessage(line);
        }
    }

    /**
     * Handle the give command.
     */
    private void handleGiveCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /stratagems give <type>").color(NamedTextColor.RED));
            return;
        }

        // Only args[1] is read, so a display name with spaces such as Eagle Napalm Airstrike
        // arrives as just Eagle and matches nothing; the constant name, e.g.
        // eagle_napalm_airstrike, matches case-insensitively.
        String typeName = args[1];
        StratagemType type = StratagemType.fromString(typeName);

        if (type == null) {
            player.sendMessage(Component.text("Unknown stratagem type: " + typeName).color(NamedTextColor.RED));
            return;
        }

        // Check permissions
        if (!player.isOp() && !player.hasPermission("stratagems.give")) {
            player.sendMessage(Component.text("You don't have permission to use this command!").color(NamedTextColor.RED));
            return;
        }

        // Create and give the stratagem item
        ItemStack stratagemItem = stratagemManager.createStratagemItem(type);
        // A null item from the manager ends the command with an error before anything reaches the
        // inventory.
        if (stratagemItem == null) {
            player.sendMessage(Component.text("Failed to create stratagem item!").color(NamedTextColor.RED));
            return;
        }

        // addItem returns the stacks that did not fit; that result is not read here, so the
        // confirmation below is sent either way.
        player.getInventory().addItem(stratagemItem);
        player.sendMessage(Component.text("Given: ").color(NamedTextColor.GREEN)
            .append(Component.text(type.getDisplayName()).color(type.getNameColor())));
    }

    /**
     * Handle the info command.
     */
    private void handleInfoCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /stratagems info <type>").color(NamedTextColor.RED));
            return;
        }

        String typeName = args[1];
        StratagemType type = StratagemType.fromString(typeName);

        if (type == null) {
            player.sendMessage(Component.text("Unknown stratagem type: " + typeName).color(NamedTextColor.RED));
            return;
        }

        // A known type can still lack a registered instance in the manager; info reports that
        // instead of printing details.
        AbstractStratagem stratagem = stratagemManager.getStratagem(type);
        if (stratagem == null) {
            player.sendMessage(Component.text("Stratagem not available!").color(NamedTextColor.RED));
            return;
        }

        player.sendMessage(Component.text("=== " + type.getDisplayName() + " ===").color(type.getNameColor()));
        player.sendMessage(Component.text(type.getDescription()).color(NamedTextColor.GRAY));
        // Integer division truncates, so 3500 ms prints as 3 seconds and 2500 ms as 2.
        player.sendMessage(Component.text("Delay: " + type.getDelayMillis() / 1000L + " seconds").color(NamedTextColor.YELLOW));
        player.sendMessage(Component.text("Usage: " + type.getUsage().getDisplayName()).color(NamedTextColor.YELLOW));
        // The details line comes from the StratagemUsage constant, shared by every type that uses
        // it.
        player.sendMessage(Component.text(type.getUsage().getDetails()).color(NamedTextColor.GRAY));
    }
}
