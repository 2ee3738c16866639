/*
 * Runs as the MIDlet that owns a MediaController and maps the platform lifecycle onto it. The
 * first startApp creates, initializes and starts the engine; pauseApp may then mark the app
 * suspended in a static flag, and the next startApp restarts, resumes or only redisplays the
 * engine depending on the Config flags "sys.no.suspend" and "STARTUP::PROCESSED". It also reads
 * application properties with defaults and forwards platform requests.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MobiClient extends MIDlet {
    public MediaController engine;
    /**
     * Static, so it survives between lifecycle calls; when true, startApp reuses the existing
     * engine instead of building a new one.
     */
    private static boolean suspended = false;

    public MobiClient() throws IOException {
    }

    public final void startApp() throws MIDletStateChangeException {
        try {
            if (!MobiClient.suspended) {
                this.engine = new MediaController(this);
                this.engine.initialize();
                this.engine.startWorkers();
                return;
            }
            MobiClient.suspended = false;
            if (!Config.getBoolean("sys.no.suspend", false)) {
                // Startup had not been processed, so pauseApp stopped the engine rather than
                // suspending it, and its workers are started again instead of resumed.
                if (!Config.getBoolean("STARTUP::PROCESSED", false)) {
                    this.engine.startWorkers();
                    return;
                }
                this.engine.resume();
            } else {
                this.engine.startDisplay();
                if (Config.getBoolean("sys.resume.media.off", false)) {
                    this.engine.resetUrl();
                }
            }
        } catch (Exception ex) {
            throw new MIDletStateChangeException(ex.toString());
        }
    }

    public final void pauseApp() {
        if (Config.getBoolean("SHUTDOWN::ON::PAUSEAPP", false)) {
            this.engine.stopPlayback(true);
        }
        if (Config.getBoolean("sys.no.suspend", false)) {
            MobiClient.suspended = true;
            return;
        }
        if (!Config.getBoolean("STARTUP::PROCESSED", false)) {
            this.engine.stop();
            return;
        }
        MobiClient.suspended = true;
        this.engine.suspend();
    }

    public final void destroyApp(boolean unconditional) {
        this.engine.stop();
    }

    public final void exitApp() {
        this.notifyDestroyed();
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public final MobiClient getMidlet() {
        return this;
    }

    public final String getPropertyOrDefault(final String key, final String defaultValue) {
        final String s = this.getAppProperty(key);
        if (s != null) {
            return s;
        }
        return defaultValue;
    }

    public final String getProperty(final String key) {
        return this.getPropertyOrDefault(key, null);
    }

    public final void requestPlatform(final String url, final boolean shutdown) throws IOException {
        this.platformRequest(url);
        // The app closes after the request when the caller asks for it or when
        // MediaController.shutdownDisabled is false.
        if (shutdown || !MediaController.shutdownDisabled) {
            this.notifyDestroyed();
        }
    }
}
