/*
 * Hooks stratagems into gameplay. Building the listener registers one shapeless crafting recipe
 * per stratagem type, each result item made by the stratagem manager, which is also what later
 * recognises those items. When a player's snowball carrying a stratagem item hits, the hit becomes
 * an impact location passed to that type's stratagem instance from the manager. Two further
 * handlers tidy the aftermath: item drops are cancelled wherever one of four stratagem classes
 * asks for it, and falling blocks named as debris vanish with a puff of particles instead of
 * landing.
 */
package com.sylatro.listeners;

import com.sylatro.enums.StratagemType;
import com.sylatro.managers.StratagemManager;
import com.sylatro.stratagems.AbstractStratagem;
import com.sylatro.stratagems.Artillery120MMHEBarrage;
import com.sylatro.stratagems.Eagle500KGBomb;
import com.sylatro.stratagems.EagleNapalmAirstrike;
import com.sylatro.stratagems.OrbitalPrecisionStrike;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Event listener for Stratagem System interactions.
 */
public class StratagemListener implements Listener {

    /**
     * Used as the namespace for recipe keys, to reach the server for registration, and for
     * logging.
     */
    private final JavaPlugin plugin;
    private final StratagemManager stratagemManager;

    public StratagemListener(JavaPlugin plugin, StratagemManager stratagemManager) {
        this.plugin = plugin;
        this.stratagemManager = stratagemManager;
        // Recipes are added once per listener built, so constructing a second listener would try
        // to add the same five keys again.
        registerCraftingRecipes();
    }

    /**
     * Register the crafting recipes for stratagems.
     */
    private void registerCraftingRecipes() {
        // Create recipe key
        NamespacedKey recipeKey = new NamespacedKey(plugin, "orbital_precision_strike");

        // Get the stratagem item to use as result
        ItemStack result = stratagemManager.createStratagemItem(StratagemType.ORBITAL_PRECISION_STRIKE);
        // A null result returns from the whole method, so every recipe after this one is skipped
        // too; if the napalm item were null, the 500KG, sentry and artillery recipes would also be
        // missing. A failed addRecipe, by contrast, only logs a warning and moves on to the next
        // recipe.
        if (result == null) {
            plugin.getLogger().severe("Failed to create Orbital Precision Strike item!");
            return;
        }

        // Create shapeless recipe
        ShapelessRecipe recipe = new ShapelessRecipe(recipeKey, result);
        // Shapeless, so the snowball and TNT may sit in any two grid slots.
        recipe.addIngredient(Material.SNOWBALL);  // 1x Snowball
        recipe.addIngredient(Material.TNT);       // 1x TNT

        // Register the recipe
        try {
            plugin.getServer().addRecipe(recipe);
            plugin.getLogger().info("Registered Orbital Precision Strike crafting recipe");
        } catch (IllegalStateException e) {
            plugin.getLogger().warning("Failed to register Orbital Precision Strike recipe: " + e.getMessage());
        }

        // Eagle Napalm Airstrike recipe
        NamespacedKey eagleRecipeKey = new NamespacedKey(plugin, "eagle_napalm_airstrike");

        // Get the Eagle Napalm Airstrike item to use as result
        ItemStack eagleResult = stratagemManager.createStratagemItem(StratagemType.EAGLE_NAPALM_AIRSTRIKE);
        if (eagleResult == null) {
            plugin.getLogger().severe("Failed to create Eagle Napalm Airstrike item!");
            return;
        }

        // Create shapeless recipe
        ShapelessRecipe eagleRecipe = new ShapelessRecipe(eagleRecipeKey, eagleResult);
        eagleRecipe.addIngredient(Material.FIRE_CHARGE);  // 1x Fire Charge
        eagleRecipe.addIngredient(Material.TNT);         // 1x TNT

        // Register the Eagle recipe
        try {
            plugin.getServer().addRecipe(eagleRecipe);
            plugin.getLogger().info("Registered Eagle Napalm Airstrike crafting recipe");
        } catch (IllegalStateException e) {
            plugin.getLogger().warning("Failed to register Eagle Napalm Airstrike recipe: " + e.getMessage());
        }

        // Eagle 500KG Bomb recipe
        NamespacedKey e500kgRecipeKey = new NamespacedKey(plugin, "eagle_500kg_bomb");

        // Get the Eagle 500KG Bomb item to use as result
        ItemStack e500kgResult = stratagemManager.createStratagemItem(StratagemType.EAGLE_500KG_BOMB);
        if (e500kgResult == null) {
            plugin.getLogger().severe("Failed to create Eagle 500KG Bomb item!");
            return;
        }

        // Create shapeless recipe
        ShapelessRecipe e500kgRecipe = new ShapelessRecipe(e500kgRecipeKey, e500kgResult);
        // Each addIngredient call adds one slot, so this recipe needs two TNT and one gunpowder,
        // three items in all.
        e500kgRecipe.addIngredient(Material.TNT);
        e500kgRecipe.addIngredient(Material.TNT);
        e500kgRecipe.addIngredient(Material.GUNPOWDER);

        try {
            plugin.getServer().addRecipe(e500kgRecipe);
            plugin.getLogger().info("Registered Eagle 500KG Bomb crafting recipe");
        } catch (IllegalStateException e) {
            plugin.getLogger().warning("Failed to register Eagle 500KG Bomb recipe: " + e.getMessage());
        }

        // Gatling Sentry recipe
        NamespacedKey sentryRecipeKey = new NamespacedKey(plugin, "gatling_sentry");

        ItemStack sentryResult = stratagemManager.createStratagemItem(StratagemType.GATLING_SENTRY);
        if (sentryResult == null) {
            plugin.getLogger().severe("Failed to create Gatling Sentry item!");
            return;
        }

        ShapelessRecipe sentryRecipe = new ShapelessRecipe(sentryRecipeKey, sentryResult);
        // Four ingredients, one each of dispenser, iron block, redstone torch and gunpowder.
        sentryRecipe.addIngredient(Material.DISPENSER);
        sentryRecipe.addIngredient(Material.IRON_BLOCK);
        sentryRecipe.addIngredient(Material.REDSTONE_TORCH);
        sentryRecipe.addIngredient(Material.GUNPOWDER);

        try {
            plugin.getServer().addRecipe(sentryRecipe);
            plugin.getLogger().info("Registered Gatling Sentry crafting recipe");
        } catch (IllegalStateException e) {
            plugin.getLogger().warning("Failed to register Gatling Sentry recipe: " + e.getMessage());
        }

        // 120MM HE Barrage recipe
        NamespacedKey artilleryRecipeKey = new NamespacedKey(plugin, "artillery_120mm_he_barrage");

        ItemStack artilleryResult = stratagemManager.createStratagemItem(StratagemType.ARTILLERY_120MM_HE_BARRAGE);
        if (artilleryResult == null) {
            plugin.getLogger().severe("Failed to create 120MM HE Barrage item!");
            return;
        }

        ShapelessRecipe artilleryRecipe = new ShapelessRecipe(artilleryRecipeKey, artilleryResult);
        artilleryRecipe.addIngredient(Material.TNT);
        artilleryRecipe.addIngredient(Material.IRON_INGOT);
        artilleryRecipe.addIngredient(Material.GUNPOWDER);
        // The second gunpowder call makes the barrage cost two gunpowder alongside the TNT and
        // iron ingot.
        artilleryRecipe.addIngredient(Material.GUNPOWDER);

        try {
            plugin.getServer().addRecipe(artilleryRecipe);
            plugin.getLogger().info("Registered 120MM HE Barrage crafting recipe");
        } catch (IllegalStateException e) {
            plugin.getLogger().warning("Failed to register 120MM HE Barrage recipe: " + e.getMessage());
        }
    }

    /**
     * Handle crafting stratagem items.
     */
    @EventHandler
    public void onCraftItem(CraftItemEvent event) {
        // The recipe's result item is matched by the manager, so any recipe whose result it
        // identifies as a stratagem is announced, not only the five registered above.
        Recipe recipe = event.getRecipe();
        ItemStack result = recipe.getResult();
        StratagemType stratagemType = stratagemManager.getStratagemType(result);
        if (stratagemType == null) {
            return;
        }

        // The craft is neither cancelled nor changed; this handler only tells the crafter and
        // writes a log line.
        Player player = (Player) event.getWhoClicked();
        player.sendMessage(Component.text("Stratagem crafted: ").color(NamedTextColor.GREEN)
            .append(Component.text(stratagemType.getDisplayName()).color(stratagemType.getNameColor())));

        plugin.getLogger().info(player.getName() + " crafted a " + stratagemType.getDisplayName());
    }

    /**
     * Handle snowball projectile hits for stratagem deployment.
     */
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only snowball projectiles are considered; every StratagemType lists SNOWBALL as its item
        // material.
        if (!(event.getEntity() instanceof Snowball snowball)) {
            return;
        }

        // Snowballs without a player shooter, for example from a dispenser, are ignored, since
        // execute needs a player.
        if (!(snowball.getShooter() instanceof Player player)) {
            return;
        }

        // Check if this is a stratagem throwable
        ItemStack item = snowball.getItem();
        // The snowball's item stack is the one it was thrown as, so whatever the manager uses to
        // recognise a stratagem item carries over from the hand to the projectile.
        StratagemType stratagemType = stratagemManager.getStratagemType(item);

        if (stratagemType == null) {
            return; // Not a stratagem
        }

        // A recognised type with no instance registered in the manager tells the player and
        // deploys nothing.
        AbstractStratagem stratagem = stratagemManager.getStratagem(stratagemType);
        if (stratagem == null) {
            player.sendMessage(Component.text("Stratagem not available!").color(NamedTextColor.RED));
            return;
        }

        // Get impact location
        Location impactLocation;
        // Block hits aim at the centre of the block's top face: a block at 10, 64, -3 gives 10.5,
        // 65, -2.5. Entity hits use the entity's own location, and if neither is set the
        // snowball's position is used.
        if (event.getHitBlock() != null) {
            // If we hit a block, position above it
            impactLocation = event.getHitBlock().getLocation().add(0.5, 1, 0.5);
        } else if (event.getHitEntity() != null) {
            // If we hit an entity, position at entity level
            impactLocation = event.getHitEntity().getLocation();
        } else {
            // Fallback to snowball location
            impactLocation = snowball.getLocation();
        }

        // Execute the stratagem
        stratagem.execute(impactLocation, player);

        // Notify the player
        player.sendMessage(Component.text("Stratagem deployed: ").color(NamedTextColor.YELLOW)
            .append(Component.text(stratagemType.getDisplayName()).color(stratagemType.getNameColor())));

        // Logs whole-block coordinates, so 10.5, 65, -2.5 appears as 10, 65, -3.
        plugin.getLogger().info(player.getName() + " deployed " + stratagemType.getDisplayName() +
            " at " + impactLocation.getBlockX() + ", " + impactLocation.getBlockY() + ", " + impactLocation.getBlockZ());
    }

    /**
     * Prevent item drops near stratagem impacts.
     */
    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        Item item = event.getEntity();

        // The four checks short-circuit, so the first class that claims the spot cancels the drop;
        // the Gatling Sentry type has no check here.
        if (OrbitalPrecisionStrike.shouldPreventItemDrop(item.getLocation()) ||
            EagleNapalmAirstrike.shouldPreventItemDrop(item.getLocation()) ||
            Eagle500KGBomb.shouldPreventItemDrop(item.getLocation()) ||
            Artillery120MMHEBarrage.shouldPreventItemDrop(item.getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Handle falling block landing for debris effects.
     */
    @EventHandler
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Only falling blocks can be debris; other entities changing blocks, such as endermen,
        // pass untouched.
        if (!(event.getEntity() instanceof FallingBlock fallingBlock)) {
            return;
        }

        // Check if this is debris from our explosions
        Component customName = fallingBlock.customName();
        // Equality is on the whole component, so debris must be named with exactly this plain text
        // component, section-sign colour code included in the text, not with a styled gray
        // component.
        if (customName == null || !Component.text("\u00a77Debris").equals(customName)) {
            return;
        }

        // Cancel the event to prevent the block from being placed
        event.setCancelled(true);

        // Add some particle effects where it would have landed
        Location landingSpot = event.getBlock().getLocation();
        if (landingSpot.getWorld() != null) {
            // add changes landingSpot itself, so the dust below uses the same shifted centre: a
            // block at 5, 70, 5 yields 5.5, 70.5, 5.5 for both particle calls.
            landingSpot.getWorld().spawnParticle(Particle.SMOKE, landingSpot.add(0.5, 0.5, 0.5), 3, 0.1, 0.1, 0.1, 0.05);
            landingSpot.getWorld().spawnParticle(Particle.DUST, landingSpot, 2, 0.1, 0.1, 0.1, 0.0,
                new Particle.DustOptions(Color.GRAY, 1.0f));
        }

        // Remove the falling block
        fallingBlock.remove();
    }
}
