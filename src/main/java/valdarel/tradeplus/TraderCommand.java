/*
 * Dispatches /tr on its lower-cased first argument, so SPAWN and spawn act the same. Each handled
 * case returns true, which keeps the usage from also printing.
 */
package valdarel.tradeplus;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /tr spawn, /tr reload and /tr logs; any other use returns false, so the server shows the
 * usage from plugin.yml.
 */
public class TraderCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before args[0] is read, so a bare /tr shows the usage instead of throwing.
        if (args.length == 0) {
            return false;
        }
        switch (args[0].toLowerCase()) {
            case "spawn":
                // The console has no location to spawn at, so it only gets a message.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only a player can spawn a trader.");
                    return true;
                }
                TraderManager.spawnTrader(((Player) sender).getLocation(), true);
                return true;
            case "reload":
                ConfigManager.reload(Tradeplus.getInstance());
                sender.sendMessage("Tradeplus config reloaded.");
                return true;
            case "logs":
                // Flips a static flag that the rest of the plugin shares.
                ConfigManager.logs = !ConfigManager.logs;
                sender.sendMessage("Tradeplus logs " + (ConfigManager.logs ? "enabled." : "disabled."));
                return true;
            default:
                return false;
        }
    }
}
