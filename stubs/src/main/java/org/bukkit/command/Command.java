// Stand-in for the Paper server and its API: a command declared in plugin.yml, run by its executor.
package org.bukkit.command;

public class Command {

    private final String name;
    private CommandExecutor executor;

    public Command(String name) {
        this.name = name;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * False when no executor is set or the executor answers false.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No permission check or usage message here, unlike Paper's PluginCommand.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
