import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class AudioTest {

    /**
     * Chunk source that plays tone.amr as audio/amr; each test here runs it at least once.
     */
    private static final String AMR = "a audio/amr {\nA @tone.amr\n}";

    /** Stops the stream and the player, with the given playback settings */
    private static MediaController quiet(String queued, String stitching) throws Exception {
        MediaController controller = Emulator.quiet();
        // Flushed on every call because Emulator.quiet flushes only once per JVM, and earlier
        // tests push chunks to the cache.
        controller.handleKeyed("flush", null);
        // Both settings are set before anything is run, so the playback under test sees them.
        Config.setValue("playAudioFromDataSource", queued);
        Config.setValue("stitchingEnabled", stitching);
        return controller;
    }

    private static byte[] file(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/content/files", name));
    }

    // AMR plays through Sound at sys.sound.volume, other types through a player at that level; setSoundVolume shows its title a while
    @Test
    public void amrThroughSoundOthersThroughAPlayer() throws Exception {
        MediaController controller = quiet("F", "F");
        MainScreen screen = controller.mediaEngine;
        Config.setValue("sys.sound.volume", "10");
        Emulator.run(AMR);
        assertArrayEquals(file("tone.amr"), screen.sound.data);
        // Volume 10 gives a Sound gain of 51; volume 67 gives 170, checked below.
        assertEquals(51, screen.sound.getGain());
        assertEquals(Sound.SOUND_PLAYING, screen.sound.getState());
        Config.setValue("sys.sound.volume", "30");
        Emulator.run("a audio/x-wav {\nA @tone.wav\n}");
        Player player = screen.player;
        assertEquals(30, ((VolumeControl) player.getControl("VolumeControl")).getLevel());
        Emulator.waitFor(() -> player.getState() == Player.STARTED && player.getMediaTime() == 4044);
        // customSoftKeys is turned off before setSoundVolume so its message can be read from the
        // canvas title.
        screen.customSoftKeys = false;
        Emulator.run("c setSoundVolume,40\nc setSoundVolume,67");
        // Only the last call counts: a level of 67 shows as "Volume 70%" in the title.
        assertEquals("Volume 70%", screen.canvas.getTitle());
        assertEquals(67, ((VolumeControl) player.getControl("VolumeControl")).getLevel());
        assertEquals(170, screen.sound.getGain());
        // The volume title is temporary; the app name comes back without further input.
        Emulator.waitFor(() -> screen.appName.equals(screen.canvas.getTitle()));
    }

    // queued playback reads each queued chunk's audio from the data source, then shows its image
    @Test
    public void queuedAudioReadsTheDataSource() throws Exception {
        MediaController controller = quiet("T", "F");
        MainScreen screen = controller.mediaEngine;
        new StreamQueue("audio/amr", screen).onChange(); // the renderer took the pushed buffer first: nothing to queue
        Emulator.run(AMR);
        Player player = screen.player;
        Emulator.waitFor(() -> player.getMediaTime() == 1606);
        screen.setOverlayImage(new ByteArrayInputStream(new byte[0]));
        controller.mediaCache.push(Emulator.chunk("I @note.png\nA @tone.wav"));
        // A time of 1606 + 4044 on the same player object means the queued tone.wav was appended
        // to the playing audio rather than given a new player.
        Emulator.waitFor(() -> player.getMediaTime() == 1606 + 4044 && "T".equals(Config.getString("isMainImageVisible")));
        Emulator.run(AMR);
        // A fresh run gets its own player, which starts counting from zero again.
        Player next = screen.player;
        Emulator.waitFor(() -> next.getMediaTime() == 1606);
    }

    // with stitching, queued chunks' AMR joins the played one without their headers, and is not played again
    @Test
    public void stitchingJoinsQueuedAmr() throws Exception {
        MediaController controller = quiet("F", "T");
        controller.mediaCache.push(Emulator.chunk(AMR));
        controller.mediaCache.push(Emulator.chunk(AMR));
        Emulator.run(AMR);
        byte[] amr = file("tone.amr");
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(amr);
        // Each appended copy drops the 6-byte AMR file header "#!AMR\n"; only the first copy keeps
        // it.
        joined.write(amr, 6, amr.length - 6);
        joined.write(amr, 6, amr.length - 6);
        Sound sound = controller.mediaEngine.sound;
        assertArrayEquals(joined.toByteArray(), sound.data);
        Emulator.run(AMR + "\n" + AMR);
        // Running more AMR keeps the same Sound object rather than creating a new one.
        assertSame(sound, controller.mediaEngine.sound);
    }
}
