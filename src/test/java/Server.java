import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/** Test helper: runs the stand-in game server (stubs/GameServer.java) on the port game.jad names. */
final class Server {
    static final int PORT = 8765;
    static final File LOG = new File("target/stand-in.log");
    private static Process process;

    private Server() {
    }

    static void start() throws Exception {
        if (answers()) {
            throw new IllegalStateException("port " + PORT + " is already in use");
        }
        // Uses the java of the running JRE and starts the file through the single-file source
        // launcher.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/GameServer.java", String.valueOf(PORT));
        builder.redirectErrorStream(true);
        builder.redirectOutput(LOG);
        process = builder.start();
        long end = System.currentTimeMillis() + 30000;
        while (!answers()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stand-in did not start: " + log());
            }
            Thread.sleep(100);
        }
    }

    static void stop() throws Exception {
        if (process != null) {
            // waitFor makes sure the child has exited before stop returns and clears the handle.
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** The stand-in's output (it prints the codes it hands out, as an SMS would bring them). */
    static String log() throws Exception {
        return new String(Files.readAllBytes(LOG.toPath()), "UTF-8");
    }

    private static boolean answers() {
        // Any connect failure counts as not listening yet.
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
