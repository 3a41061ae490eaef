// Stand-in for the Paper server: the console as a CommandSender; it holds every permission.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {

    private final StandInServer server;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    /** What the console received, e.g. "chat: Only players can do that."; tests may clear it. */
    public List<String> lines() { return lines; }

    @Override
    public void sendMessage(String message) {
        receive("chat: " + StandInServer.plainLegacy(message));
    }

    @Override public void sendMessage(Component message) { receive("chat: " + StandInServer.plain(message)); }

    private void receive(String line) {
        lines.add(line);
        server.print("[Console] " + line);
    }

    @Override public boolean hasPermission(String name) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
