/*
 * Plays a Buffer of tagged records: run reads each tag and play acts on it, recursing into group
 * payloads, handing media payloads to the MediaController as streams, running 'c' text commands
 * and saving 'v' blobs that runEncoded later replays by name. One epoch counter, guarded by this
 * object's monitor, is captured when a run starts and checked before each record, so advanceEpoch
 * cancels every run in progress, nested ones included, and wakes any 'w' wait.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Plays chunks: runs their records and commands, and the videos stored by name.
 */
public final class StreamPlayer {

    private final MediaController controller;
    private final ResponseProcessor handler; // takes the commands the player does not know
    /**
     * Read and changed only under this object's lock, the same monitor waitFor sleeps on.
     */
    private int epoch = 0;

    public StreamPlayer(MediaController controller, ResponseProcessor handler) {
        this.controller = controller;
        this.handler = handler;
    }

    /**
     * Runs a named event on the calling thread at the given priority.
     * The last two arguments are not used (AqClosure passes null).
     */
    public static void dispatch(StreamPlayer player, String name, int priority, Object data, Object source) {
        // The priority stays on the thread after this returns; Thread.setPriority throws
        // IllegalArgumentException outside MIN_PRIORITY to MAX_PRIORITY.
        Thread.currentThread().setPriority(priority);
        player.loadStored(name);
    }

    /**
     * A run started before this call stops at its next record
     */
    public final synchronized void advanceEpoch() {
        epoch++;
        // Wakes waitFor so a 'w' record in progress returns false at once instead of sleeping out
        // its time.
        notifyAll();
    }

    private synchronized int currentEpoch() {
        return epoch;
    }

    public final void start(Buffer buffer) {
        run(buffer, currentEpoch());
    }

    public final void startAt(Buffer chunk, boolean continued) {
        if (!continued) {
            StreamStitcher.reset();
        }
        run(chunk, currentEpoch());
    }

    /**
     * Runs the leading 'p' group of a response body and leaves the buffer after it
     */
    public final void startRelative(Buffer buffer) {
        // Only peeks at the tag byte, so a body that does not start with a 'p' record is left
        // untouched.
        if (buffer.hasNext() && buffer.byteAt(buffer.readPos) == 'p') {
            buffer.readTag();
            run(buffer.readSection(), currentEpoch());
        }
    }

    public final void runEncoded(String text) {
        // Text that ComponentRegistry takes as a command runs there and plays no videos.
        if (text == null || ComponentRegistry.evaluateIfCommand(text) != null) {
            return;
        }
        Tokenizer names = new Tokenizer(text, ", \t\r\n");
        String name;
        while ((name = names.nextToken()) != null) {
            byte[] video = Config.getPostBytes(name);
            // Names with no stored blob are skipped; each found one runs to its end, with the
            // epoch current when it starts, before the next name: "intro, menu" plays intro then
            // menu.
            if (video != null) {
                start(new ByteArraySource(video));
            }
        }
    }

    public final void loadStored(String event) {
        runEncoded(Config.getString(event));
    }

    private void run(Buffer buffer, int started) {
        while (buffer.hasNext() && started == currentEpoch()) {
            // False from play ends only this level; a caller that recursed here goes on with its
            // own next record.
            if (!play(buffer.readTag(), buffer, started)) {
                return;
            }
        }
    }

    /**
     * @return False when the record ends the buffer
     */
    private boolean play(int tag, Buffer buffer, int started) {
        // Group payloads are records themselves, run with the same starting epoch so one cancel
        // stops every level.
        if (tag == 'p' || tag == 'K' || tag == '*') {
            run(buffer.readSection(), started);
        } else if (tag == 'a') {
            Config.setValue("AUDIO::MIME", buffer.skipTag());
            run(buffer.readBody(), started);
        } else if (tag == '?') {
            String condition = buffer.skipTag();
            int equals = condition.indexOf('=');
            // Tag text "lang=en" runs the body only when lang is "en"; an unset variable reads as
            // "", so "lang=" matches it; text without '=' goes to Config.getBoolean, false when
            // unset.
            if (equals < 0 ? Config.getBoolean(condition, false)
                    : Config.getString(condition.substring(0, equals)).equals(condition.substring(equals + 1))) {
                run(buffer.readBody(), started);
            }
        } else if (tag == 'w') {
            // The tag text is milliseconds or a variable holding them; an unparsable value waits 0
            // and runs the body at once.
            if (waitFor(Config.getLong(buffer.skipTag(), 0L), started)) {
                run(buffer.readBody(), started);
            }
        } else if (tag == 'X' || tag == '0' || tag == 0) {
            return false;
        } else if (tag == 'A') {
            InputStream stream = StreamStitcher.stitch(buffer.readStream());
            if (stream != null) {
                controller.feedStreamWithStats(stream);
            }
        } else if (tag == 'I') {
            controller.playStream(buffer.readStream());
        } else if (tag == 'B') {
            if (controller.mediaEngine != null) {
                controller.mediaEngine.setMainImage(buffer.readStream());
            }
        } else if (tag == 'i') {
            AttributeReader image = new AttributeReader(buffer.skipTag());
            controller.pushData(buffer.readBody().getData(), image.readToken(), image.readToken(), image.readInt(), image.readInt());
        } else if (tag == 'V') {
            controller.feedStream(buffer.readStream());
        } else if (tag == 'M') {
            controller.feedMedia(buffer.readStream());
        } else if (tag == 'Q') {
            controller.appendStream(buffer.readStream());
        } else if (tag == 'v') {
            String name = buffer.skipTag();
            Config.setBytes(name, buffer.readBody().getData());
        } else if (tag == 'Z') {
            byte[] zipped = buffer.readSection().getData();
            try {
                // A failed inflate drops the whole record silently and play still returns true.
                run(new ByteArraySource(GzipInflater.gunzip(zipped, 0, zipped.length)), started);
            } catch (IOException e) {
            }
        } else if (tag == 'c') {
            byte[] text = buffer.readSection().getData();
            command(Buffer.toText(text, 0, text.length));
        }
        return true;
    }

    /**
     * @return False when the epoch advanced while waiting
     */
    private synchronized boolean waitFor(long millis, int started) {
        long end = System.currentTimeMillis() + millis;
        long left;
        // The deadline is fixed before the loop, so any wake-up only waits the time left; zero or
        // negative millis skips waiting.
        while (epoch == started && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                // An interrupt skips the 'w' body even though the epoch is unchanged.
                return false;
            }
        }
        return epoch == started;
    }

    private void command(String text) {
        // ComponentRegistry gets the first chance; otherwise the first token picks the built-in
        // command and the rest are its arguments, read in order.
        if (ComponentRegistry.evaluateIfCommand(text) != null) {
            return;
        }
        AttributeReader reader = new AttributeReader(text);
        String word = reader.readToken();
        if ("sendStatus".equals(word)) {
            controller.sendStatus(reader.readToken());
        } else if ("sendProperty".equals(word)) {
            controller.sendProperty(reader.readToken());
        } else if ("pumpFrame".equals(word)) {
            controller.pumpFrame();
        } else if ("setUrl".equals(word)) {
            controller.setUrl(reader.readToken());
        } else if ("vibrate".equals(word)) {
            controller.vibrate(reader.readInt());
        } else if ("addTimer".equals(word)) {
            controller.addTimer(reader.readToken(), reader.readInt());
        } else if ("runRequest".equals(word)) {
            Hashtable params = new Hashtable();
            while (reader.hasMore()) {
                params.put(reader.readToken(), reader.readToken());
            }
            controller.runRequest(params, this);
        } else if ("upgrade".equals(word)) {
            controller.upgrade();
        } else if ("logDebug".equals(word)) {
            MediaController.logDebug(reader.readToken());
        } else if ("readText".equals(word)) {
            String name = reader.readToken();
            // The variable is named before readText runs; a null result removes it, since setValue
            // treats null as removal.
            Config.setValue(name, controller.readText(reader.readInt(), reader.readBoolean()));
        } else if ("noOp".equals(word)) {
            MediaController.noOp();
        } else if (handler != null) {
            // Any other word reaches the handler with the reader placed after it; with no handler
            // it is ignored.
            handler.handleKeyed(word, reader);
        }
    }
}
