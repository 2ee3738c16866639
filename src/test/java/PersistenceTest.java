import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PersistenceTest {

    // marked variables, videos and images are saved to RMS and are there again after a fresh load
    @Test
    public void markedVariablesVideosAndImagesComeBackFromRms() throws Exception {
        Emulator.quiet();
        // A per-run stamp, so a value left in the shared RMS by an earlier run cannot pass.
        String stamp = String.valueOf(System.nanoTime());
        Emulator.run("c call,,setMany,,t.score," + stamp + ",sys.persist.var[t.score],T,t.temp,9\n"
                + "v t.clip {\nc call,,setMany,,t.ran," + stamp + "\n}\nc call,,setMany,,sys.persist.vid[t.clip],T\n"
                + "i t.logo,image,20,30 @logo.png\nc call,,setMany,,sys.persist.img[t.logo],T");
        Config.save();

        // The image is dropped from the cache and Config reloaded, so everything checked next must
        // come from RMS.
        ComponentRegistry.setImageData("t.logo", null, 0, 0);
        assertNull(ComponentRegistry.getCachedImage("t.logo"));
        Config.init(Emulator.midlet);

        assertEquals(stamp, Config.getString("t.score"));
        // t.temp had no persist mark, so it is gone after the reload.
        assertEquals("", Config.getString("t.temp"));
        Emulator.run("c call,,video,t.clip");
        assertEquals(stamp, Config.getString("t.ran"));
        CachedImage logo = ComponentRegistry.getCachedImage("t.logo");
        assertEquals(20, logo.getWidth());
        assertEquals(30, logo.getHeight());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/files/logo.png")), logo.data);
        for (String mark : new String[] { "var[t.score]", "vid[t.clip]", "img[t.logo]" }) {
            Config.setValue("sys.persist." + mark, null); // leave the shared RMS stores as they were
        }
        // Saved again so the removed marks reach RMS.
        Config.save();
    }
}
