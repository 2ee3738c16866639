import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoTest {

    // setUrl plays the URL with rtspExtension; the watchdog raises buffering events while it stalls
    @Test
    public void setUrlPlaysAndWatchesBuffering() throws Exception {
        MainScreen screen = Emulator.quiet().mediaEngine;
        Emulator.run("v buf {\nc call,,setMany,,buffered,rtsp.buffer.secs\n}\nv end {\nc call,,setMany,,ended,T\n}\n"
                + "c call,,setMany,,*onRtspBuffering,buf,*onRtspEndBuffering,end,rtspExtension,?x=1\n"
                + "c setUrl,http://" + Config.getString("REQUEST::HOST") + "/slow/clip.3gp");
        // The player stays paused while the slow server stalls.
        assertTrue(screen.isPaused());
        assertTrue(Emulator.serverLog().contains("GET /slow/clip.3gp?x=1 -> 200"));
        // buffered copies rtsp.buffer.secs, and reaching 2 shows the watchdog kept raising
        // buffering events during the stall.
        Emulator.waitFor(() -> Config.getInt("buffered", 0) >= 2);
        Emulator.waitFor(() -> "T".equals(Config.getString("ended")));
        Emulator.waitFor(() -> !screen.isPaused());
        // This is the same end time that videoStreamsPlay waits for.
        assertEquals(6024, screen.getMediaTime());
    }

    // V and M video stream records play through the screen's player
    @Test
    public void videoStreamsPlay() throws Exception {
        MediaController controller = Emulator.quiet();
        for (String tag : new String[] { "V", "M" }) {
            // setRenderStatic resets the player, so each tag starts at media time 0.
            controller.handleKeyed("setRenderStatic", null);
            assertEquals(0, controller.mediaEngine.getMediaTime());
            Emulator.run(tag + " @clip.3gp");
            Emulator.waitFor(() -> controller.mediaEngine.getMediaTime() == 6024 && !controller.mediaEngine.isPaused());
        }
    }
}
