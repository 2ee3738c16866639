// Stand-in for the phone's media player: reads its source to the end like a
// progressive-download player buffering, then "plays" it silently.
// Media time is counted in bytes read: one byte = one time unit.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

final class DevicePlayer implements Player, VolumeControl, VideoControl, Runnable {
    private Object src; // locator String, InputStream or DataSource
    private String type;
    private InputStream in;
    private SourceStream stream;
    private Connection conn;
    private Thread thread;
    private volatile int state = UNREALIZED;
    private volatile long count;
    private volatile boolean ended;
    private boolean started;
    private int level = 100;
    private boolean muted;
    private Object display;
    private boolean visible;

    DevicePlayer(Object src, String type) {
        this.src = src;
        this.type = type;
        if (src instanceof InputStream) {
            in = (InputStream) src;
        }
    }

    public void realize() throws MediaException {
        if (state != UNREALIZED) {
            return;
        }
        try {
            if (src instanceof DataSource) {
                ((DataSource) src).connect();
                stream = ((DataSource) src).getStreams()[0];
            } else if (src instanceof String) {
                conn = Connector.open((String) src);
                in = ((InputConnection) conn).openInputStream();
            }
        } catch (Exception e) {
            throw new MediaException(e.getMessage());
        }
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        started = true;
        if (ended) {
            state = STARTED;
        } else if (thread == null) {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Buffers the whole source; enters STARTED when it ends. */
    public void run() {
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = stream != null ? stream.read(buf, 0, buf.length) : in.read(buf, 0, buf.length)) != -1) {
                count += n;
            }
        } catch (IOException e) {
            return;
        }
        synchronized (this) {
            ended = true;
            if (started) {
                state = STARTED;
            }
        }
    }

    public synchronized void stop() {
        started = false;
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        started = false;
        if (state >= PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        started = false;
        state = CLOSED;
        try {
            if (src instanceof DataSource) {
                ((DataSource) src).disconnect();
            }
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Nothing seeks in this stub; a JSR-135 player moves to the asked time or throws
     * MediaException.
     */
    public long setMediaTime(long now) {
        return now;
    }

    public long getMediaTime() {
        return count;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return ended ? count : TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    /**
     * The loop count is ignored, even 0, which JSR-135 players reject with
     * IllegalArgumentException.
     */
    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no events such as END_OF_MEDIA are sent, unlike JSR-135 players.
     */
    public void addPlayerListener(PlayerListener l) {
    }

    public void removePlayerListener(PlayerListener l) {
    }

    public Control getControl(String name) {
        if (name.startsWith("javax.microedition.media.control.")) {
            name = name.substring(33);
        }
        return name.equals("VolumeControl") || name.equals("VideoControl") ? this : null;
    }

    /** The player is its own VolumeControl and VideoControl. */
    public Control[] getControls() {
        return new Control[] { this, this };
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    /** Remembers the display target; no GUI object is made. */
    public Object initDisplayMode(int mode, Object arg) {
        display = arg;
        return null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
