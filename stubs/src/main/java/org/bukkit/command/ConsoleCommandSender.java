// Stand-in for the Bukkit API: the server console, whose messages go to the server log.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().getLogger().info(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
