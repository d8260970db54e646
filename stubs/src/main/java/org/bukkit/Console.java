// Stand-in server's console: runs the plug-in in the stand-in server and plays one player's part from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {

    private static final String USAGE = "Usage: /<command line> | craft <MATERIAL> ... | throw <x> <y> <z>"
        + " | spawn <Monster|Mob|Phantom|Slime|Shulker|Wolf|Bee> <x> <y> <z> | join <name> <x> <y> <z> | wait <ticks>";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        World world = server.createWorld("world");
        JavaPlugin plugin = server.loadPlugin();
        Player player = world.addEntity(new Player("Player"), new Location(world, 0.5, 64, 0.5, 0, 0));
        player.setOp(true);
        Map<Player, Integer> told = new HashMap<>();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            try {
                System.out.println(run(server, world, player, words, line.trim()));
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | ClassCastException | ClassNotFoundException e) {
                System.out.println(USAGE);
            }
            for (Player each : world.getPlayers()) {
                List<String> messages = each.getMessages();
                for (int i = told.getOrDefault(each, 0); i < messages.size(); i++) {
                    System.out.println("[" + each.getName() + "] " + messages.get(i));
                }
                told.put(each, messages.size());
            }
            System.out.println(summary(world));
        }
        server.disablePlugin(plugin);
    }

    private static String run(Server server, World world, Player player, String[] words, String line)
            throws ClassNotFoundException, InterruptedException {
        if (line.startsWith("/")) {
            return server.dispatchCommand(player, line.substring(1)) ? "> " + line : "Unknown command: " + line;
        }
        switch (words[0]) {
            case "craft": {
                List<Material> ingredients = new ArrayList<>();
                for (int i = 1; i < words.length; i++) ingredients.add(Material.valueOf(words[i]));
                return server.craft(player, ingredients) != null ? "> crafted" : "No recipe takes exactly these ingredients.";
            }
            case "throw":
                return server.throwSnowball(player, at(world, words, 1).getBlock()) ? "> thrown" : "Nothing to throw.";
            case "spawn":
                return "> spawned " + world.spawn(at(world, words, 2),
                    Class.forName("org.bukkit.entity." + words[1]).asSubclass(Mob.class)).getClass().getSimpleName();
            case "join":
                return "> joined " + world.addEntity(new Player(words[1]), at(world, words, 2)).getName();
            case "wait": {
                int ticks = Integer.parseInt(words[1]);
                long next = System.currentTimeMillis();
                for (int i = 0; i < ticks; i++) {
                    server.tick(1);
                    next += 50;
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                }
                return "> waited " + ticks + " ticks";
            }
            default:
                return USAGE;
        }
    }

    private static Location at(World world, String[] words, int first) {
        if (words.length != first + 3) throw new IllegalArgumentException("three coordinates");
        return new Location(world, Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]),
            Double.parseDouble(words[first + 2]));
    }

    /**
     * Changed blocks, each living entity with its block position and health, other entities counted by kind.
     */
    private static String summary(World world) {
        StringBuilder living = new StringBuilder();
        Map<String, Integer> others = new TreeMap<>();
        for (Entity entity : world.getEntities()) {
            Location at = entity.getLocation();
            String kind = entity.getClass().getSimpleName();
            if (entity instanceof Damageable damageable) {
                living.append(String.format(" | %s (%d, %d, %d) health %.1f", kind, at.getBlockX(), at.getBlockY(),
                    at.getBlockZ(), damageable.getHealth()));
            } else {
                others.merge(kind, 1, Integer::sum);
            }
        }
        return "== blocks changed: " + world.countChangedBlocks() + living + (others.isEmpty() ? "" : " | " + others);
    }
}
