// Stand-in for the Paper server: the console main, run in a server folder whose plugins/ holds the plug-in jars.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@code java -jar paper-standin-1.0-server.jar [--with MultiBank,CombatLog,...]}: enables the
 * chosen stand-in plug-ins, then the jars in plugins/, and ticks 20 times a second while it runs
 * the lines typed on standard input, one a tick, until "stop" or the end of input.
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), System.out);
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--with") && i + 1 < args.length) {
                arg = "--with=" + args[++i];
            }
            if (arg.startsWith("--with=")) {
                for (String name : arg.substring("--with=".length()).split(",")) {
                    if (!name.isBlank()) {
                        server.enableStandIns(name.strip());
                    }
                }
            } else {
                System.err.println("Unknown option " + arg + "; usage: [--with NAME,NAME,...]");
                System.exit(2);
            }
        }
        server.enableJars();

        // The reader only queues lines; every line runs on this, the server thread.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException e) {
                // Treated as the end of input.
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        while (!server.isStopped()) {
            server.waitReal(0.05);
            String line = lines.poll();
            if (line != null) {
                server.execute(line);
            }
        }
        // The plug-ins are disabled; threads they left behind must not keep the process alive.
        System.out.flush();
        System.exit(0);
    }
}
