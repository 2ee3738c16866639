import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startBuildsTheStartScreenAndPlaysAStreamedChunk() throws Exception {
        Emulator.start();
        assertTrue(ComponentRegistry.getElement("root") instanceof ContainerWidget);
        // "stream #1" in the server log shows the first chunk was requested; the caption then
        // shows it was played.
        Emulator.waitFor(() -> Emulator.serverLog().contains("stream #1"));
        Emulator.waitFor(() -> "Streaming".equals(Emulator.text("sys.caption")));
        assertEquals("T", Config.getString("isMainImageVisible"));
    }
}
