import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextInputTest {

    @Test // readText takes WAIT::ALLOWED keys (others ignored), rubs out with WAIT::RUBOUT, ends at the length or '+', echoes and stores
    public void readTextEndsAtTheLengthOrPlus() throws Exception {
        MediaController controller = Emulator.quiet();
        Emulator.run("v t.read {\nc readText,query,4,0\n}\nc call,,setMany,,*t.read,t.read");
        Thread reading = read(controller);
        // Of "12#*34" only "134" remains: one of # and * rubs out the 2 and the other is ignored.
        keys(controller, "12#*34");
        Emulator.waitFor(() -> "Search: 134_".equals(Emulator.text("sys.overlay")));
        // The fourth character reaches the length of 4 and ends input without FIRE.
        keys(controller, "6");
        reading.join(5000);
        assertFalse(reading.isAlive());
        assertEquals("1346", Config.getString("query"));
        assertEquals("Search: 1346", Emulator.text("sys.overlay"));
        reading = read(controller);
        keys(controller, "7");
        // FIRE ends input early, with one character stored.
        controller.mediaEngine.keyAction(controller.mediaEngine.canvas.getKeyCode(Canvas.FIRE));
        reading.join(5000);
        assertFalse(reading.isAlive());
        assertEquals("7", Config.getString("query"));
        assertEquals("Search: 7", Emulator.text("sys.overlay"));
        // With 1 as the last argument, only the stored value is checked and not the echo.
        Emulator.run("v t.hidden {\nc readText,query,4,1\n}\nc call,,setMany,,*t.hidden,t.hidden");
        reading = new Thread(new AqClosure(controller.appEvents, "*t.hidden", Thread.NORM_PRIORITY));
        reading.start();
        Thread waiting = reading;
        // There is no status line to wait for here, so the test waits until the reading thread
        // blocks.
        Emulator.waitFor(() -> waiting.getState() == Thread.State.WAITING);
        keys(controller, "8");
        controller.mediaEngine.keyAction(controller.mediaEngine.canvas.getKeyCode(Canvas.FIRE));
        reading.join(5000);
        assertFalse(reading.isAlive());
        assertEquals("8", Config.getString("query"));
    }

    /** Runs the readText video on a thread of its own, as a soft key's does, and waits for its empty status line */
    private static Thread read(MediaController controller) throws Exception {
        Thread thread = new Thread(new AqClosure(controller.appEvents, "*t.read", Thread.NORM_PRIORITY));
        thread.start();
        // The four underscores are the empty slots for a length of 4.
        Emulator.waitFor(() -> "Search: ____".equals(Emulator.text("sys.overlay")));
        return thread;
    }

    private static void keys(MediaController controller, String keys) {
        for (char key : keys.toCharArray()) {
            controller.mediaEngine.keyAction(key);
        }
    }
}
