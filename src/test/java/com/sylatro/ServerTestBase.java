package com.sylatro;

import com.sylatro.enums.StratagemType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Loads the plug-in from plugin.yml into a fresh stand-in server, as a server does, with an
 * operator player at (0.5, 64, 0.5) facing south.
 */
abstract class ServerTestBase {

    /**
     * Fields are set in order, so the plug-in is loaded before the player joins; the constructor
     * then makes the player an operator.
     */
    final Server server = new Server();
    final World world = server.createWorld("world");
    final Main main = (Main) server.loadPlugin();
    final Player player = join("Player", 0.5, 64, 0.5);

    ServerTestBase() {
        player.setOp(true);
    }

    Player join(String name, double x, double y, double z) {
        return world.addEntity(new Player(name), new Location(world, x, y, z));
    }

    <T extends Entity> T spawn(Class<T> type, double x, double y, double z) {
        return world.spawn(new Location(world, x, y, z), type);
    }

    /** What the player was told while the command ran. */
    List<String> run(Player sender, String commandLine) {
        int before = sender.getMessages().size();
        server.dispatchCommand(sender, commandLine);
        // Only the messages added by this command, copied so later messages leave the result
        // unchanged.
        return List.copyOf(sender.getMessages().subList(before, sender.getMessages().size()));
    }

    /** The player is given the stratagem and throws it at the block. */
    void deploy(StratagemType type, int x, int y, int z) {
        // Goes through the give command, so it relies on the player's operator status for
        // permission.
        run(player, "stratagems give " + type.name());
        server.throwSnowball(player, world.getBlockAt(x, y, z));
    }

    <T extends Entity> List<T> entities(Class<T> type) {
        // Entities of the class, in world order.
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
