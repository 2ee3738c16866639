import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class LifecycleTest {

    // pause/resume, flip/show/hide/X events, deferred then platform upgrade (ends the MIDlet)
    @Test
    public void pauseResumeEventsAndUpgrade() throws Exception {
        MediaController c = Emulator.start();
        Emulator.waitFor(() -> String.valueOf(Emulator.text("sys.overlay")).startsWith("Chunk")); // *STARTUP ran to its end
        Emulator.midlet.pauseApp();
        // Pausing stops the stream reader.
        assertNull(MediaController.getDemuxThread(c));
        int from = Emulator.serverLog().length();
        Emulator.midlet.startApp();
        // Only log text written after resuming counts, so the new stream request must come from
        // startApp.
        Emulator.waitFor(() -> Emulator.serverLog().indexOf("stream #", from) > 0);

        String[] events = { "*onFlipClose", "*onFlipOpen", "*onHideNotify", "*onShowNotify", "*onCloseApp" };
        for (String event : events) {
            Config.setValue(event, "assign," + event + ",new,container,0,0,1,1");
        }
        // With sys.no.suspend set, the reader survives the pause: same thread, still alive, and
        // the server keeps seeing requests.
        Config.setValue("sys.no.suspend", "T");
        NetworkStreamThread reader = MediaController.getDemuxThread(c);
        int paused = Emulator.serverLog().length();
        Emulator.midlet.pauseApp();
        // Another Displayable is current while paused; after startApp the canvas must become
        // current again.
        Emulator.midlet.getDisplay().setCurrent(new Form("call"));
        Emulator.waitFor(() -> Emulator.midlet.getDisplay().getCurrent() instanceof Form); // setCurrent is queued
        Emulator.waitFor(() -> Emulator.serverLog().indexOf("stream #", paused) > 0);
        Emulator.midlet.startApp();
        assertSame(reader, MediaController.getDemuxThread(c));
        assertTrue(reader.isAlive());
        Emulator.waitFor(() -> c.mediaEngine.canvas == Emulator.midlet.getDisplay().getCurrent());
        Config.setValue("sys.no.suspend", "F");

        PlainCanvas canvas = (PlainCanvas) c.mediaEngine.canvas;
        canvas.sizeChanged(100, 100);
        canvas.sizeChanged(176, 220);
        // 'x' is put at index 17 of the map before handleKey('x') raises the X event.
        Config.setValue("KEYCODE::MAP", Config.getString("KEYCODE::MAP").substring(0, 17) + "x");
        c.handleKey('x');
        for (String event : events) {
            assertNotNull(event, ComponentRegistry.getElement(event));
        }

        // With no UPGRADE::URL set, upgrade leaves the reader running.
        Emulator.run("c upgrade");
        assertNotNull(MediaController.getDemuxThread(c));
        String url = "http://127.0.0.1/files/MobiClient2.jad";
        Emulator.run("v DEFERREDUPGRADEMSG {\nc sendProperty,Upgrade ready\n}\n"
                + "c call,,setMany,,UPGRADE::URL," + url + ",DEFERRED::UPGRADE::ENABLED,T\nc upgrade");
        Emulator.waitFor(() -> "Upgrade ready".equals(Emulator.text("sys.caption")));
        assertEquals(url, Config.getString("DEFERRED::UPGRADE::URL"));
        // A deferred upgrade shows its message, keeps the URL in Config only, not yet in the
        // store, and sets the reader's enabled state to 0.
        assertEquals(0, MediaController.getDemuxThread(c).getEnabled());
        assertNull(new PersistStore().values.get("DEFERRED::UPGRADE::URL"));

        Emulator.run("c call,,setMany,,DEFERRED::UPGRADE::ENABLED,F\nc upgrade");
        // The platform request appears in captured stdout, which the server log includes.
        Emulator.waitFor(() -> Emulator.serverLog().contains("the device handle the following URL: " + url));
        // A platform upgrade ends the MIDlet: reader and root are gone, UPGRADE::URL is cleared,
        // the URL is stored and a new MIDlet is current.
        assertNull(MediaController.getDemuxThread(c));
        assertNull(ComponentRegistry.getElement("root"));
        assertEquals("", Config.getString("UPGRADE::URL"));
        assertEquals(url, new PersistStore().values.get("DEFERRED::UPGRADE::URL"));
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        assertNotNull(ComponentRegistry.evaluate("new,text,0,0,again"));
    }
}
