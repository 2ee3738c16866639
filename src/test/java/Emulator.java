import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.ChunkWriter;
import server.MediaServer;

/**
 * Starts the media server stand-in on a free port and MobiClient headless in MicroEmulator,
 * once per test JVM; the server's log is kept for the tests to read.
 */
public final class Emulator {

    public static MobiClient midlet;
    public static MediaController controller;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static synchronized MediaController start() throws Exception {
        // Started once per JVM; every later call returns the same controller.
        if (controller != null) {
            return controller;
        }
        int port;
        // The probe socket only finds a free port and closes; the server binds that port
        // afterwards.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        File override = new File("target/test-classes/override.chunk");
        // Written before the MIDlet starts; it points REQUEST::HOST at the local server's port.
        Files.write(override.toPath(), chunkBytes("p {\nc call,,setMany,,REQUEST::HOST,${host}\n}", "127.0.0.1:" + port));
        // Everything printed, the server's output included, is copied into log for serverLog().
        System.setOut(new PrintStream(new TeeStream(System.out), true));
        String[] args = { String.valueOf(port), "stubs/content" };
        Thread server = new Thread(() -> {
            try {
                MediaServer.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so the running server never keeps the test JVM alive.
        server.setDaemon(true);
        server.start();
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "MobiClient.jad", "MobiClient" });
        // Both the MobiClient instance and its engine must exist before the controller is read.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MobiClient
                && ((MobiClient) MIDletBridge.getCurrentMIDlet()).engine != null);
        midlet = (MobiClient) MIDletBridge.getCurrentMIDlet();
        controller = midlet.engine;
        waitFor(() -> Config.getBoolean("STARTUP::PROCESSED", false));
        return controller;
    }

    /**
     * Set once the quiet state is reached; later calls skip the waits and commands.
     */
    private static boolean quiet;

    /** Once the first chunk has played (the start video is over): reader off, queue flushed, static mode */
    public static MediaController quiet() throws Exception {
        start();
        if (!quiet) {
            // Waits for streaming to begin before the reader is turned off and the queue flushed.
            waitFor(() -> "Streaming".equals(text("sys.caption")));
            controller.handleKeyed("setReaderOff", null);
            controller.handleKeyed("flush", null);
            controller.handleKeyed("setRenderStatic", null);
            waitFor(() -> "Paused".equals(text("sys.caption")));
            quiet = true;
        }
        return controller;
    }

    public static Object text(String widget) {
        return ComponentRegistry.evaluate("call," + widget + ",getText");
    }

    /** Waits up to 10 s for the condition */
    public static void waitFor(Condition condition) throws Exception {
        // Polls every 50 ms for 10 s, then throws AssertionError, so JUnit reports a timeout as a
        // failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    public static String serverLog() {
        return log.toString();
    }

    /** A chunk written from source text by the stand-in's chunk writer */
    public static byte[] chunkBytes(String source, String host) throws Exception {
        // The temporary source sits in the content files directory next to the @-referenced files;
        // it is deleted even if writing fails.
        File file = File.createTempFile("test", ".txt", new File("stubs/content/files"));
        try {
            Files.write(file.toPath(), source.getBytes("UTF-8"));
            return ChunkWriter.write(file, host);
        } finally {
            file.delete();
        }
    }

    public static Buffer chunk(String source) throws Exception {
        return new ByteArraySource(chunkBytes(source, "127.0.0.1"));
    }

    /** Runs chunk source text with a player that hands unknown commands to the controller, as the render thread's does */
    public static void run(String source) throws Exception {
        new StreamPlayer(controller, controller).start(chunk(source));
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream out;

        TeeStream(PrintStream out) {
            this.out = out;
        }

        public void write(int b) {
            // Each byte goes to log and to the real stdout.
            log.write(b);
            out.write(b);
        }
    }
}
