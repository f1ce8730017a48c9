// Stand-in for Paper's console sender (org.bukkit.command.ConsoleCommandSender): holds every permission, keeps its messages.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> messages = new ArrayList<>();

    StandInConsole(StandInServer server) { this.server = server; }

    public List<String> messages() { return messages; }

    @Override
    public void sendMessage(String message) {
        // Kept in a list here; Paper only writes console messages to the log.
        messages.add(message);
        server.echo("[console] " + message);
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public Server getServer() { return server; }
}
