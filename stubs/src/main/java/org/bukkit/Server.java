// Stand-in for the Paper server and its API: worlds, plug-in loading, events, commands, recipes and the tick loop.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public World createWorld(String name) {
        return new World(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Reads plugin.yml from the class path, creates its main class and enables it.
     */
    public JavaPlugin loadPlugin() {
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            Map<String, Object> description = new Yaml().load(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
            plugin.init(this, description);
            plugins.add(plugin);
            plugin.onEnable();
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in named in plugin.yml", e);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        plugins.remove(plugin);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public boolean addRecipe(Recipe recipe) {
        if (recipes.containsKey(recipe.getKey())) {
            throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.getKey());
        }
        recipes.put(recipe.getKey(), recipe);
        return true;
    }

    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    /**
     * Runs a command line such as "stratagems give EAGLE_500KG_BOMB" through its declared command;
     * false when no enabled plug-in declares it.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(words[0]);
            if (command != null) {
                return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        return false;
    }

    /**
     * Crafts the shapeless recipe whose ingredients are exactly these; null when there is none.
     */
    public ShapelessRecipe craft(Player player, List<Material> ingredients) {
        List<Material> wanted = new ArrayList<>(ingredients);
        wanted.sort(null);
        for (Recipe recipe : recipes.values()) {
            if (recipe instanceof ShapelessRecipe shapeless) {
                List<Material> needed = new ArrayList<>(shapeless.getIngredientList());
                needed.sort(null);
                if (needed.equals(wanted)) {
                    CraftItemEvent event = new CraftItemEvent(shapeless, player);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        player.getInventory().addItem(shapeless.getResult());
                    }
                    return shapeless;
                }
            }
        }
        return null;
    }

    /**
     * The player throws one item of the first snowball stack it holds; the snowball hits the
     * given block. False when the player holds no snowball.
     */
    public boolean throwSnowball(Player player, Block hitBlock) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != null && stack.getType() == Material.SNOWBALL) {
                ItemStack thrown = stack.clone();
                thrown.setAmount(1);
                stack.setAmount(stack.getAmount() - 1);
                if (stack.getAmount() == 0) inventory.setItem(slot, null);

                Snowball snowball = hitBlock.getWorld().spawn(hitBlock.getLocation().add(0.5, 1, 0.5), Snowball.class);
                snowball.setShooter(player);
                snowball.setItem(thrown);
                pluginManager.callEvent(new ProjectileHitEvent(snowball, null, hitBlock));
                snowball.remove();
                return true;
            }
        }
        return false;
    }
}
