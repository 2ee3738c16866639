import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startBuildsTheStartScreenAndPlaysAStreamedChunk() throws Exception {
        MediaController controller = Emulator.start();
        assertTrue(ComponentRegistry.getElement("root") instanceof ContainerWidget);
        Emulator.waitFor(() -> Emulator.serverLog().contains("stream #1"));
        Emulator.waitFor(() -> "Streaming".equals(((TextWidget) ComponentRegistry.getElement("sys.caption")).handleKeyed("getText", null)));
        assertEquals("T", Config.getString("isMainImageVisible"));
    }
}
