import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class EventsTest {

    // render mode changes run their events, *STATIC, *onEnterStreamingIdle and *NODATA
    @Test
    public void renderModesRunTheirNamedEvents() throws Exception {
        MediaController c = started();
        // Each event creates a named container, so its presence shows the event ran.
        mark("*onRenderModeStatic", "modestatic");
        mark("*onEnterStaticIdle", "staticidle");
        c.handleKeyed("setReaderOff", null);
        c.handleKeyed("flush", null);
        c.handleKeyed("setRenderStatic", null);
        // Both the idle event and the Paused caption must appear; either alone is not enough.
        Emulator.waitFor(() -> ComponentRegistry.getElement("staticidle") != null && "Paused".equals(Emulator.text("sys.caption")));
        assertNotNull(ComponentRegistry.getElement("modestatic"));
        mark("*onEnterStreamingIdle", "streamidle");
        mark("*NODATA", "nodata");
        c.handleKeyed("setRenderStreaming", null);
        // Both events are awaited together after the switch to streaming.
        Emulator.waitFor(() -> ComponentRegistry.getElement("streamidle") != null && ComponentRegistry.getElement("nodata") != null);
    }

    // *STARTUP ran, backlight on; addTimer runs a video later, a pause cancels it
    @Test
    public void timersRunLaterUnlessTheMidletPauses() throws Exception {
        started();
        assertEquals("T", Config.getString("STARTUP::PROCESSED"));
        // 100 is the backlight level set during startup.
        assertEquals(100, DeviceControl.lightLevel);
        Emulator.run("v testgone {\nc assign,gone,new,container,0,0,1,1\n}\nv testlate {\nc assign,late,new,container,0,0,1,1\n}\n"
                + "c addTimer,testgone,300");
        // The pause comes after the 300 ms timer is set, and its video must never run.
        Emulator.midlet.pauseApp();
        Emulator.midlet.startApp();
        Emulator.run("c addTimer,testlate,1500");
        // By the time the 1500 ms timer's video has run, the 300 ms one would have run too, so
        // "gone" missing shows the pause cancelled it.
        Emulator.waitFor(() -> ComponentRegistry.getElement("late") != null);
        assertNull(ComponentRegistry.getElement("gone"));
    }

    /** The controller once *STARTUP has run to its end: the render thread has played a chunk */
    private static MediaController started() throws Exception {
        MediaController c = Emulator.start();
        // The overlay text begins with "Chunk" once a chunk has been played.
        Emulator.waitFor(() -> String.valueOf(Emulator.text("sys.overlay")).startsWith("Chunk"));
        return c;
    }

    private static void mark(String event, String name) {
        Config.setValue(event, "assign," + name + ",new,container,0,0,1,1");
    }
}
