// Stand-in for the Paper server and its API: the base of a plug-in, given its server, name, logger and commands from plugin.yml.
package org.bukkit.plugin.java;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;

public abstract class JavaPlugin {

    private final Map<String, Command> commands = new HashMap<>();
    private Server server;
    private String name;
    private Logger logger;

    /**
     * Called by the server that loads the plug-in, before onEnable.
     */
    @SuppressWarnings("unchecked")
    public final void init(Server server, Map<String, Object> description) {
        this.server = server;
        this.name = (String) description.get("name");
        this.logger = Logger.getLogger(name);
        Map<String, Object> declared = (Map<String, Object>) description.get("commands");
        if (declared != null) {
            declared.keySet().forEach(command -> commands.put(command, new Command(command)));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return name;
    }

    /**
     * The command declared in plugin.yml under this name, or null.
     */
    public Command getCommand(String name) {
        // Exact name only; Paper also lowercases it and accepts a plugin-name prefix.
        return commands.get(name);
    }
}
