// Stand-in for the Bukkit API: a command declared in a plug-in's plugin.yml, bound to its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String usage) {
        super(name, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; when it returns false (or none is bound) the usage is sent, with
     * <command> replaced by the label typed. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        boolean handled = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        if (completer != null) {
            completions = completer.onTabComplete(sender, this, alias, args);
        } else if (executor instanceof TabCompleter tab) {
            completions = tab.onTabComplete(sender, this, alias, args);
        }
        return completions != null ? completions : super.tabComplete(sender, alias, args);
    }
}
