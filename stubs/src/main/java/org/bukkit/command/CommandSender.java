// Stand-in for the Paper server and its API: whoever runs a command.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
