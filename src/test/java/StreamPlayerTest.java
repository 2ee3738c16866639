import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StreamPlayerTest {

    @Test // I/B/i records and sendStatus/sendProperty reach the screen's widgets and the image registry
    public void imagesAndTextsReachTheScreen() throws Exception {
        MediaController controller = Emulator.quiet();
        // t.other is a sound, so it never enters the image cache; "I" with no file hides the main
        // image.
        Emulator.run("c sendStatus,Status one\nc sendProperty,Caption one\nB @bg.png\nI\ni t.logo,image,64,48 @logo.png\ni t.other,sound,1,1 @logo.png");
        assertEquals("Status one", Emulator.text("sys.overlay"));
        assertEquals("Caption one", Emulator.text("sys.caption"));
        assertEquals("F", Config.getString("isMainImageVisible"));
        // With the main image hidden, the screen shows the background file at this point.
        assertEquals(pixel(file("bg.png"), 30, 30), pixel(screen(controller), 30, 30));
        assertEquals(64, ComponentRegistry.getCachedImage("t.logo").getImage().getWidth());
        assertNull(ComponentRegistry.getCachedImage("t.other"));
        // The foreground moves to 0,0 so the logo's pixel at 30,30 lines up with the file's.
        Emulator.run("c call,sys.foreground,setXY,0,0\nI @logo.png");
        assertEquals("T", Config.getString("isMainImageVisible"));
        assertEquals(pixel(file("logo.png"), 30, 30), pixel(screen(controller), 30, 30));
    }

    @Test // c commands reach Config, the registry and the handler (none: ignored); ? runs or skips; X ends the buffer
    public void commandsConditionsAndEnd() throws Exception {
        MediaController controller = Emulator.start();
        // setMany also works without "call". "? name" runs its group only when the value is set,
        // and "? name=value" only when it is equal.
        Emulator.run("c call,,setMany,,t.flag,T,t.val,abc\nc assign,t.text,new,text,0,0,Hello\nc setMany,,t.word,T\n"
                + "? t.flag {\nc call,,setMany,,t.a,T\n}\n? t.unset {\nc call,,setMany,,t.b,T\n}\n"
                + "? t.val=abc {\nc call,,setMany,,t.c,T\n}\n? t.val=abd {\nc call,,setMany,,t.d,T\n}\n"
                + "X\nc call,,setMany,,t.e,T");
        assertEquals("Hello", Emulator.text("t.text"));
        assertEquals("TTT", get("t.word") + get("t.a") + get("t.c"));
        // Nothing after X runs, so t.e stays unset.
        assertEquals("", get("t.b") + get("t.d") + get("t.e"));
        // A player with no handler ignores commands, so t.none stays unset.
        new StreamPlayer(controller, null).start(Emulator.chunk("c setMany,,t.none,T"));
        assertEquals("", get("t.none"));
    }

    @Test // startRelative: a response's leading p group runs at once and the buffer is left after it; no p, nothing runs
    public void startRelativeRunsTheLeadingGroupOnly() throws Exception {
        MediaController controller = Emulator.start();
        StreamPlayer player = new StreamPlayer(controller, controller);
        Buffer body = response("p {\nc call,,setMany,,t.p,T\n}\nc call,,setMany,,t.rest,T");
        player.startRelative(body);
        assertEquals("T", get("t.p"));
        assertEquals("", get("t.rest"));
        // The p group is consumed, so the next record's tag, 'c', comes up next.
        assertEquals('c', body.readTag());
        Buffer plain = response("c call,,setMany,,t.plain,T");
        int start = plain.readPos;
        player.startRelative(plain);
        assertEquals("", get("t.plain"));
        // With no leading p group the read position stays where it was.
        assertEquals(start, plain.readPos);
    }

    @Test // w/advanceEpoch: a w group runs its records after the wait, but is given up when the epoch advances, and the run stops
    public void advancedEpochStopsAWaitingRun() throws Exception {
        MediaController controller = Emulator.start();
        // A 50 ms wait finishes before run returns.
        Emulator.run("w 50 {\nc call,,setMany,,t.waited,T\n}");
        assertEquals("T", get("t.waited"));
        StreamPlayer player = new StreamPlayer(controller, controller);
        Buffer chunk = Emulator.chunk("c call,,setMany,,t.state,waiting\nw 5000 {\nc call,,setMany,,t.state,late\n}\nc call,,setMany,,t.state,after");
        // The 5000 ms wait would block the test, so the chunk runs on its own thread.
        Thread run = new Thread(() -> player.start(chunk));
        run.start();
        Emulator.waitFor(() -> "waiting".equals(get("t.state")));
        player.advanceEpoch();
        // Joining for 3000 ms, less than the 5000 ms wait, shows the wait was given up and not
        // waited out.
        run.join(3000);
        assertFalse(run.isAlive());
        // Neither "late" nor "after" ran, so the whole run stopped and did not just skip the
        // group.
        assertEquals("waiting", get("t.state"));
        // The same player still runs new chunks after the epoch has advanced.
        player.start(Emulator.chunk("c call,,setMany,,t.state,again"));
        assertEquals("again", get("t.state"));
    }

    /** A response as the network thread hands it over: a paged buffer read past its header */
    private static Buffer response(String source) throws Exception {
        Buffer buffer = new PagedBuffer();
        // The status line and blank line come first, and the two readLine calls below read past
        // them.
        buffer.load(new SequenceInputStream(new ByteArrayInputStream("HTTP/1.0 200 OK\r\n\r\n".getBytes()),
                new ByteArrayInputStream(Emulator.chunkBytes(source, "h"))));
        buffer.readLine();
        buffer.readLine();
        return buffer;
    }

    private static String get(String name) {
        return Config.getString(name);
    }

    private static Image file(String name) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/content/files", name));
        return Image.createImage(bytes, 0, bytes.length);
    }

    private static Image screen(MediaController controller) {
        Image image = Image.createImage(176, 220);
        controller.mediaEngine.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }
}
