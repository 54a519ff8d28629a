// Stand-in for the Bukkit API: an online player, whose messages go to the server log.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().getLogger().info("[to " + name + "] " + message);
    }
}
