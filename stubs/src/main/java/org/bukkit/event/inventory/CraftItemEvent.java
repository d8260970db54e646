// Stand-in for the Paper server and its API: someone takes the result of a recipe.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Recipe;

/**
 * Carries only the recipe and the clicker, unlike Paper, whose event also holds the crafting
 * inventory and the click.
 */
public class CraftItemEvent extends Event implements Cancellable {

    private final Recipe recipe;
    private final Entity whoClicked;
    private boolean cancelled;

    public CraftItemEvent(Recipe recipe, Entity whoClicked) {
        this.recipe = recipe;
        this.whoClicked = whoClicked;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
