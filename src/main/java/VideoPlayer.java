import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The main screen that also plays video: streams and URLs, shown on the canvas
 */
public final class VideoPlayer extends MainScreen {

    private Player video = null;

    public VideoPlayer(MediaController controller, MobiClient client) {
        super(controller);
    }

    public void playStream(InputStream stream) throws Exception {
        play(Manager.createPlayer(stream, Config.getString("VIDEO::MIME", "video/3gpp")));
    }

    public void playAlternate(InputStream stream) throws Exception {
        playStream(stream);
    }

    public void playUrl(String url) throws Exception {
        play(Manager.createPlayer(url));
    }

    private void play(Player player) throws Exception {
        // The previous player is closed first, so only one player ever holds the canvas and no
        // earlier stream keeps playing or stays open.
        stopVideo();
        // Stored before realize so that if realize or start throws, a later play or shutdown still
        // closes this player.
        video = player;
        player.realize();
        // getControl returns null when the content has no video control; the player then starts
        // with nothing shown.
        VideoControl control = (VideoControl) player.getControl("VideoControl");
        if (control != null) {
            control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            control.setVisible(true);
        }
        player.start();
    }

    private void stopVideo() {
        if (video != null) {
            video.close();
            video = null;
        }
    }

    /** The video's media time */
    public long getMediaTime() {
        return video != null ? video.getMediaTime() : 0;
    }

    /** True while the video is not playing */
    public boolean isPaused() {
        // With no video at all this reports false, not paused.
        return video != null && video.getState() != Player.STARTED;
    }

    public void shutdown() {
        super.shutdown();
        stopVideo();
    }
}
