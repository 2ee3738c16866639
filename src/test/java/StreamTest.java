import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StreamTest {

    // socket requests are pipelined with stats and keys, queued and shown; a drop raises *onNetworkingError
    @Test
    public void streamsOverOneSocketAndReconnectsAfterADrop() throws Exception {
        MediaController c = Emulator.start();
        // The error event creates neterr, and the test waits for it after the drop.
        Config.setValue("*onNetworkingError", "assign,neterr,new,container,0,0,1,1");
        Emulator.run("c call,progress,setText,\nc call,,setMany,,BEHAVIOR::SOCKET,T\nc setReaderOn\nc setRenderStreaming\nc call,,flush");
        // Log positions are kept so the checks look only at lines logged during this test.
        int from = Emulator.serverLog().length();
        waitLong(() -> {
            String log = Emulator.serverLog().substring(from);
            // More than one "stream #" after the last "connection from" means at least two
            // requests went over one connection.
            return queued(c) && log.contains("connection from") && log.substring(log.lastIndexOf("connection from")).split("stream #").length > 2;
        });
        Emulator.waitFor(() -> "Loaded".equals(Emulator.text("progress")) && "100".equals(Config.getString("READ::PROGRESS")));
        int pressed = Emulator.serverLog().length();
        c.handleKey('7');
        waitLong(() -> queued(c) && keyedOn(pressed).size() > 1);
        // The request after the one that carried tr=7 has an empty tr, so a key is reported only
        // once.
        assertTrue(keyedOn(pressed).get(1).contains("&tr=&"));
        Emulator.waitFor(() -> requests(from).stream().anyMatch(r -> r.matches(".*&ttfb=-?\\d+&.*&qc=\\d+:\\d+&qf=1&br=.*&et=1&tr=7?&eov=000")));

        waitLong(() -> queued(c) && Emulator.serverLog().indexOf("drop #", from) > 0);
        int drop = Emulator.serverLog().indexOf("drop #", from);
        // The drop number follows the 6 characters of "drop #".
        int n = Integer.parseInt(Emulator.serverLog().substring(drop + 6).split(" ")[0]);
        Emulator.waitFor(() -> ComponentRegistry.getElement("neterr") != null);
        Image img = Image.createImage(176, 220);
        int[] px = new int[1];
        waitLong(() -> {
            c.mediaEngine.paint(img.getGraphics());
            img.getRGB(px, 0, 1, 58, 62, 1, 1);
            // After the reconnect the overlay must reach chunk n+2 with this pixel's colour
            // painted.
            return queued(c) && ("Chunk " + (n + 2)).equals(Emulator.text("sys.overlay")) && (px[0] & 0xffffff) == 0xe0a020;
        });
        String after = Emulator.serverLog().substring(drop);
        // A drop leads to exactly one new connection.
        assertEquals(1, after.split("connection from").length - 1);
        assertTrue(after.indexOf("connection from") < after.indexOf("stream #" + (n + 1) + " 07-video.txt"));
        // The reconnect stays on the socket and sends no HTTP/1.1 request.
        assertFalse(after.contains("HTTP/1.1"));
    }

    // HTTP without BEHAVIOR::SOCKET; setReaderOff, flush and setRenderStatic act
    @Test
    public void readsOverHttpThenStopsFlushesAndGoesStatic() throws Exception {
        MediaController c = Emulator.start();
        int from = Emulator.serverLog().length();
        Emulator.run("c call,,setMany,,BEHAVIOR::SOCKET,F\nc setReaderOn\nc setRenderStreaming\nc call,,flush");
        waitLong(() -> requests(from).stream().filter(r -> r.contains(" HTTP/1.1 ")).count() >= 3);
        c.handleKeyed("setReaderOff", null);
        // The pause lets requests already in flight finish before the log position is marked.
        Thread.sleep(500);
        int stopped = Emulator.serverLog().length();
        c.handleKeyed("flush", null);
        assertEquals(0, c.mediaCache.size());
        // 2.5 s without a logged request shows the reader has stopped.
        Thread.sleep(2500);
        assertEquals(0, requests(stopped).size());
        c.handleKeyed("setRenderStatic", null);
        Emulator.waitFor(() -> "Paused".equals(Emulator.text("sys.caption")));
    }

    // the stats escape each char as its UTF-8 bytes
    @Test
    public void statsEscapeCharsAsUtf8() {
        // '=' is %3d, é is the two bytes c3 a9, and € is the three bytes e2 82 ac, all in
        // lower-case hex.
        assertEquals("a%3d%c3%a9%e2%82%ac", UrlEncoder.encode("a=\u00e9\u20ac"));
    }

    private static boolean queued(MediaController c) {
        // This asserts as a side effect and always returns true, so every wait that chains it
        // fails as soon as the cache holds more than 2.
        assertTrue("QUEUE::MAX exceeded", c.mediaCache.size() <= 2);
        return true;
    }

    /** The requests logged since the given position, from the first that carried key 7 */
    private static List<String> keyedOn(int from) {
        List<String> lines = requests(from);
        while (!lines.isEmpty() && !lines.get(0).contains("&tr=7&")) {
            lines.remove(0);
        }
        return lines;
    }

    /** Stream requests the server logged since the given log position */
    private static List<String> requests(int from) {
        List<String> lines = new ArrayList<>();
        for (String line : Emulator.serverLog().substring(from).split("\n")) {
            if (line.startsWith("stream #") || line.startsWith("drop #")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void waitLong(Emulator.Condition condition) throws Exception {
        for (int i = 0;; i++) {
            try {
                Emulator.waitFor(condition);
                return;
            } catch (AssertionError e) {
                // Retries at most three times and only on "timed out"; any other assertion error
                // is thrown at once.
                if (i == 2 || !"timed out".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }
}
