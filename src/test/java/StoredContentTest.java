import static org.junit.Assert.*;

import org.junit.Test;

public class StoredContentTest {

    @Test // v records store videos that runEncoded (several names), loadStored, the video command and timers run later
    public void storedVideosRunByNameEventCommandAndTimer() throws Exception {
        MediaController controller = Emulator.start();
        Emulator.run("v t.one {\nc call,,setMany,,t.one,T\n}\nv t.two {\nc call,,setMany,,t.two,T\n}");
        // v records only store their videos, so nothing has run yet.
        assertEquals("", ran());
        // Names are split on commas with spaces allowed, and the unknown t.none is skipped.
        controller.appEvents.runEncoded("t.one, t.two,t.none");
        assertEquals("TT", ran());
        // A string that names no video runs as a command, and ran() stays empty.
        controller.appEvents.runEncoded("call,,setMany,,t.cmd,T");
        assertEquals("T", Config.getString("t.cmd") + ran());
        // loadStored takes the video name from this config value.
        Config.setValue("*t.event", "t.two");
        controller.appEvents.loadStored("*t.event");
        assertEquals("T", ran());
        Emulator.run("c call,,video,t.one\nc addTimer,t.two,300");
        // The video command runs t.one at once; the timer runs t.two only after 300 ms, hence the
        // wait below.
        assertEquals("T", ran());
        Emulator.waitFor(() -> "T".equals(Config.getString("t.two")));
    }

    @Test // a Z group is inflated and its records run (a video among them stored); a broken one is skipped
    public void gzipGroupIsInflatedAndRun() throws Exception {
        MediaController controller = Emulator.start();
        Emulator.run("Z {\nc call,,setMany,,t.z1,T\nv t.zipped {\nc call,,setMany,,t.z2,T\n}\n}\nZ not gzip\nc call,,setMany,,t.z3,T");
        // "T-T": z1 ran, z2 was only stored and reads as empty, and z3 ran after the broken Z
        // record was skipped.
        assertEquals("T-T", Config.getString("t.z1") + "-" + Config.getString("t.z2") + Config.getString("t.z3"));
        controller.appEvents.runEncoded("t.zipped");
        assertEquals("T", Config.getString("t.z2"));
    }

    // one run of zero code lengths goes on from the literal/length codes into the distance codes
    @Test
    public void aRepeatCrossingIntoTheDistanceCodesInflates() throws Exception {
        byte[] gzip = { 31, -117, 8, 0, 0, 0, 0, 0, 0, -1, 53, -62, 49, 1, 0, 0, 0, -126, -80, -84, 64, -1, 14, 30,
                62, -61, 110, 24, 72, 45, 70, 9, 0, 0, 0 };
        // Only the inflated text is checked, over the whole array from offset 0.
        assertEquals("abcabcabc", new String(GzipInflater.gunzip(gzip, 0, gzip.length), "UTF-8"));
    }

    /** What the stored videos have set since the last call */
    private static String ran() {
        // Clearing both values makes each call report only what ran since the previous call.
        String ran = Config.getString("t.one") + Config.getString("t.two");
        Config.setValue("t.one", null);
        Config.setValue("t.two", null);
        return ran;
    }
}
