/*
 * Coordinates a J2ME media player: it builds configuration from resource chunks, creates four
 * event players, a shared request queue, a network reader thread, a renderer thread and a
 * scheduler, and connects them to the screen held in mediaEngine. Callers construct it with a
 * client, call initialize() and then startWorkers(); stopPlayback, suspend and resume later tear
 * down or rebuild the two worker threads. Key presses go through handleKey, which feeds a
 * monitor-guarded text entry buffer read by readInput and fires stored script events. Script
 * commands arrive through handleKeyed, which maps each command name onto the private helpers for
 * playback, flushing, reader and renderer modes, heap management and platform requests.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;

/**
 * Acts both as the progress listener handed to the worker threads and as the processor for
 * scripted commands, returning itself from createNext.
 */
public final class MediaController
    implements Resizable, ResponseProcessor
{
    /**
     * Only player built with this controller as its second argument; it runs resource chunks and
     * networking-error and status events, and is handed to the renderer thread.
     */
    public StreamPlayer eventSink;
    /**
     * Runs the stored handlers for key, notify, flip, progress and stop events, and each message
     * passed to sendMessage.
     */
    public StreamPlayer appEvents;
    public StreamPlayer streamEvents;
    /**
     * Handed to the scheduler; a request run with this player is held in pendingRequest so
     * stopPlayback can cancel it.
     */
    public StreamPlayer uiEvents;
    /**
     * Queue shared by the reader and renderer threads and also published as StreamStitcher.queue.
     */
    public RequestQueue mediaCache;
    private NetworkStreamThread demuxThread;
    private StreamRenderer renderThread;
    private MobiClient client;
    private MobiClient manifest;
    private PlaybackScheduler scheduler;
    /**
     * Non-null only while runRequest is executing a request for uiEvents.
     */
    private NetworkRequest pendingRequest;
    /**
     * Null sentinel that setUrl compares by reference against the configured extension.
     */
    private static final String noDefault = null;
    /**
     * Static and read from configuration in loadConfig; when true, platformRequest skips tearing
     * down playback.
     */
    public static boolean shutdownDisabled = false;
    /**
     * Serves both as the typed text and as the monitor that readInput waits on and handleInputChar
     * notifies.
     */
    public StringBuffer inputBuffer;
    /**
     * Cleared to end or cancel a pending readInput; read again by waitForInput after each wake-up.
     */
    public boolean waitingForInput = true;
    /**
     * Base for elapsedMillis; set only by the client constructor.
     */
    private long startTime;
    /**
     * Stays -1 until the first manageHeap call fixes the start of its startup window.
     */
    private long heapStartTime = -1L;
    /**
     * Null means no stream is active; setUrl ignores a URL equal to this one.
     */
    private String currentUrl;
    /**
     * Both bitrates stay -1 until setUrl sets them to 99999999 or to the parsed URL parameters.
     */
    private int minBitrate = -1;
    private int maxBitrate = -1;
    public MainScreen mediaEngine;
    /**
     * Set by the first updateDisplay so the canvas is made current only once; initMediaEngine
     * clears it again.
     */
    private boolean displayInitialized;
    /**
     * Both saved values are filled by suspend and restored onto fresh threads by resume.
     */
    public int savedReaderState;
    public int savedRenderMode;


    /**
     * Must follow initialize, because the threads and scheduler are only created in initThreads.
     * Recording key code 0 and char NUL makes the LAST::KEY values exist before any real key
     * press.
     */
    public final void startWorkers() {
        this.demuxThread.startWorker();
        this.scheduler.start();
        this.renderThread.resumeWork();
        recordLastKey(0, '\0');
    }

    /**
     * Full teardown that leaves the client application running.
     */
    public final void stop() {
        stopPlayback(false);
    }

    /**
     * Leaves client, manifest, cache and URL null; without a client getDisplay returns null, so
     * display calls do nothing.
     */
    public MediaController() {
        inputBuffer = new StringBuffer();
        this.mediaCache = null;
        this.client = null;
        this.manifest = null;
        this.currentUrl = null;
        this.displayInitialized = false;
    }

    /**
     * The manifest properties come from client.getMidlet, and startTime is captured here so
     * elapsedMillis counts from construction.
     */
    public MediaController(MobiClient client) {
        this();
        this.client = client;
        if (client != null) {
            this.manifest = client.getMidlet();
        }
        this.startTime = now();
    }

    /**
     * The order matters: Config is initialised from the manifest, then the four players are built
     * because loadChunk runs chunks through eventSink, then the override, device and defaults
     * chunks are loaded before the values are flushed, applied and saved. The version key has the
     * form version-description, for example "2.1-Player"; it stays null when there is no manifest.
     */
    private void loadConfig() {
        String key = null;
        if (this.manifest != null) {
            key = new StringBuffer().append(this.manifest.getProperty("MIDlet-Version")).append("-").append(this.manifest.getProperty("MIDlet-Description")).toString();
        }
        Config.init(this.manifest);
        this.eventSink = new StreamPlayer(this, this);
        this.appEvents = new StreamPlayer(this, null);
        this.streamEvents = new StreamPlayer(this, null);
        this.uiEvents = new StreamPlayer(this, null);
        loadChunk("/override.chunk");
        String stored = Config.readDefault("");
        // A version or description not seen before, or a missing stored value, causes the stored
        // default to be written under the new key.
        if ((!Config.isKnown(key)) || (!Config.isSet(stored))) {
            Config.store(key, stored);
        }
        loadChunk("/device.chunk");
        loadChunk("/defaults.chunk");
        Config.flush();
        Config.apply();
        Config.save();
        // Read only after all chunks are applied, so any chunk can set this flag.
        shutdownDisabled = Config.getBoolean("noShutDownPlatformRequest", false);
        if (Config.getBoolean("SHOWGUIDE::ON::HIDENOTIFY", false)) {
            Config.setValue("*onHideNotify", "launchGuide");
        }
    }

    private static void initInstrumentation() {
        Config.getBoolean("IF::IO::INSTRUMENTATION", false);
    }

    /**
     * The memory cap defaults to 500000; a zero or negative setting builds the factory without a
     * cap.
     */
    private void initMediaCache() {
        int memoryMax;
        RequestQueue queue;
        if ((memoryMax = Config.getInt("mediaMemoryMax", 500000)) > 0) {
            queue = new RequestQueue(new ActionFactory(memoryMax));
        } else {
            queue = new RequestQueue(new ActionFactory());
        }
        this.mediaCache = queue;
        // Published statically so StreamStitcher works on the same queue as the threads.
        StreamStitcher.queue = this.mediaCache;
    }

    /**
     * Both threads share mediaCache. Default priorities are MIN for the calling thread, NORM for
     * the reader and MIN for the renderer; resume falls back to NORM for a recreated renderer.
     */
    private void initThreads() {
        this.demuxThread = new NetworkStreamThread(this.mediaCache, this.streamEvents, this);
        this.renderThread = new StreamRenderer(this.mediaCache, this.eventSink, this);
        int mainPriority = Config.getInt(Config.mainPriorityKey, Thread.MIN_PRIORITY);
        int demuxPriority = Config.getInt(Config.demuxPriorityKey, Thread.NORM_PRIORITY);
        int renderPriority = Config.getInt(Config.renderPriorityKey, Thread.MIN_PRIORITY);
        // Applies to whichever thread calls initialize.
        Thread.currentThread().setPriority(mainPriority);
        this.demuxThread.setPriority(demuxPriority);
        this.renderThread.setPriority(renderPriority);
        // Threads and scheduler are created here but not started; startWorkers starts them.
        this.scheduler = new PlaybackScheduler(this.uiEvents);
    }

    /**
     * Clearing the flag makes the next updateDisplay put the new canvas on screen.
     */
    private void initMediaEngine() {
        this.mediaEngine = new VideoPlayer(this, this.client);
        this.displayInitialized = false;
    }

    public final void startDisplay() {
        setDisplay(this.mediaEngine.canvas);
    }

    /**
     * Forgetting the URL lets a later setUrl with the same address play it again.
     */
    public final void resetUrl() {
        this.currentUrl = null;
        this.mediaEngine.shutdown();
    }

    /**
     * Initialisation order: the cache must exist before initThreads hands it to both threads. The
     * override chunk is loaded three times in all, and the last load follows the screen-size
     * update and softkey reload, so its values are applied after every other chunk. With
     * heapExpand.bytes above zero and the default pause of 1000, sleepAndGc delays start-up by
     * about three seconds.
     */
    public final void initialize() {
        ComponentRegistry.assign("", this);

        int heapExpandBytes = Config.getInt("heapExpand.bytes", 0);
        int heapExpandPause = Config.getInt("heapExpand.pause", 1000);
        if (heapExpandBytes > 0) {
            sleepAndGc(heapExpandPause);
        }
        loadConfig();
        initMediaEngine();
        initInstrumentation();
        initMediaCache();
        initThreads();
        loadChunk("/override.chunk");
        Config.flush();
        loadChunks("");
        loadChunks("");
        this.mediaEngine.updateScreenSize();
        reloadSoftkeys();
        loadChunk("/override.chunk");
        Config.flush();
    }


    /**
     * Sleeps three times with a garbage collection between sleeps, so the total wait is about
     * three times millis; any Throwable, including an interruption, ends the wait early without a
     * report.
     */
    private static void sleepAndGc(long millis) {
        try {
            Thread.sleep(millis);
            System.gc();
            Thread.sleep(millis);
            System.gc();
            Thread.sleep(millis);
        } catch (Throwable e) {}
    }


    /**
     * A null path or a missing resource is ignored. The stream is loaded into a PagedBuffer and
     * run by eventSink, and the buffer is released in finally even when running it throws; an
     * IOException is swallowed so one bad chunk does not stop initialisation.
     */
    private void loadChunk(String chunk) {
        if (chunk == null) {
            return;
        }
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream(chunk)) != null) {
                Buffer buffer = new PagedBuffer();
                try {
                    buffer.load(resourceAsStream);
                    this.eventSink.start(buffer);
                } finally {
                    buffer.release();
                }
            }
        } catch (IOException e) {}
    }

    /**
     * The resolved value is split on commas, spaces, tabs and line breaks, and each chunk is
     * loaded in list order.
     */
    private void loadChunks(String key) {
        String value = Config.resolve(key);
        Tokenizer tokenizer = new Tokenizer(value, ", \t\n\r");
        String chunk;
        while ((chunk = tokenizer.nextToken()) != null) {
            loadChunk(chunk);
        }
    }

    /**
     * The reader is disabled and the renderer mode set to 0 first, so both stop consuming before
     * the engine is closed and nulled; the many mediaEngine null checks elsewhere rely on that
     * null. Threads are joined unless THREAD::JOIN::AVOID is set. The finally block makes
     * closeAfter exit the client even if an earlier step throws.
     */
    public final void stopPlayback(boolean closeAfter) {
        boolean avoidJoin = Config.getBoolean("THREAD::JOIN::AVOID", false);
        try {
            if (this.demuxThread != null) {
                this.demuxThread.setEnabled(0);
            }
            if (this.renderThread != null) {
                this.renderThread.setMode(0);
            }
            if (this.mediaEngine != null) {
                this.mediaEngine.close();
                this.mediaEngine = null;
            }
            if (this.scheduler != null) {
                this.scheduler.stop();
            }
            if (this.pendingRequest != null) {
                this.pendingRequest.cancel();
            }
            if (this.demuxThread != null) {
                this.demuxThread.requestStop();
                if (!avoidJoin) {
                    try {
                        this.demuxThread.join();
                    } catch (InterruptedException e) {}
                }
                this.demuxThread = null;
            }
            if (this.renderThread != null) {
                this.renderThread.halt();
                if (!avoidJoin) {
                    try {
                        this.renderThread.join();
                    } catch (InterruptedException e) {}
                }
                this.renderThread = null;
            }
            // Wakes any readInput waiter with the flag false, so that readInput returns null.
            setInputWaiting(false);
            Config.close();
            if (this.mediaCache != null) {
                this.mediaCache.shutdown();
            }
        } finally {
            if (closeAfter) {
                closeClient();
            }
        }
    }

    private void closeClient() {
        if (this.client != null) {
            this.client.exitApp();
        }
    }

    /**
     * Writes only when the stored level differs, avoiding a redundant setting.
     */
    private static void storeVolume(int volume) {
        if (Config.getInt("AUDIO::VOLUME", -1) == volume) {
            return;
        }
        Config.setValue("AUDIO::VOLUME", String.valueOf(volume));
    }

    /**
     * Sleeps only for a positive duration and then always yields; exceptions are ignored.
     */
    private static void yieldFor(long millis) {
        try {
            if (millis > 0L) {
                Thread.sleep(millis);
            }
            Thread.yield();
        } catch (Exception e) {}
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The int cast wraps after about 24.8 days of uptime, since 2^31 milliseconds is roughly that
     * long.
     */
    private int elapsedMillis() {
        return (int)(now() - this.startTime);
    }

    private void reloadSoftkeys() {
        this.mediaEngine.reloadLabels();
        refreshSoftkeys();
    }

    public final void refreshSoftkeys() {
        this.mediaEngine.refreshSoftkeys();
    }

    /**
     * Null or empty messages are dropped; every other message runs on its own new thread at normal
     * priority.
     */
    public final void sendMessage(String message) {
        if ((message != null) &&
            (message.length() > 0)) {
            new Thread(new AqClosure(this.appEvents, message, Thread.NORM_PRIORITY)).start();
        }
    }

    /**
     * The value must not be null; lastIndexOf finds the character anywhere in it.
     */
    private static boolean containsChar(char target, String value) {
        if (value.lastIndexOf(target) == -1) {
            return false;
        }
        return true;
    }

    /**
     * A root Widget gets the first chance at the key; if it consumes it, only a repaint follows
     * and no events fire. Otherwise the key is recorded, *onKeyPressed fires, the character is
     * appended to TRANSITION, timed, fed to text entry, and 'X' also fires *onCloseApp.
     */
    public final void handleKey(int keyCode) {
        // With two back softkeys, the secondary code (default -11) is rewritten to the primary
        // back code (default -8) before mapping.
        if (Config.getBoolean("TWO::BACK::SOFTKEY", false)) {
            if (keyCode == Config.getInt("SEC::BACK::SOFTKEY::CODE", -11)) {
                keyCode = Config.getInt("BACK::SOFTKEY::CODE", -8);
            }
        }
        char keyChar = '?';
        int index;
        // KEYCODE::MAP is searched for the key code masked to 16 bits, and the match position
        // selects the character at the same position in the fixed table; for example a match at
        // index 2 gives '2', and a code absent from the map stays '?'.
        if ((index = Config.readStringOrDefault("KEYCODE::MAP", "").indexOf(keyCode & 0xffff)) >= 0) {
            keyChar = "0123456789*#LRUD+XC".charAt(index);
        }
        ResponseProcessor processor;
        if (((processor = ComponentRegistry.getElement("root")) != null) && ((processor instanceof Widget)) &&
            (((Widget)processor).dispatchKey(keyChar))) {
            this.mediaEngine.repaint();
            return;
        }
        recordLastKey(keyCode, keyChar);
        this.appEvents.loadStored("*onKeyPressed");
        Config.setValue("TRANSITION", new StringBuffer().append(Config.getString("TRANSITION")).append(keyChar).toString());
        logKeyPerformance(keyChar);
        handleInputChar(keyChar);
        if (keyChar == 'X') {
            this.appEvents.loadStored("*onCloseApp");
        }
    }

    public final void hideNotify() {
        this.appEvents.loadStored("*onHideNotify");
    }

    public final void showNotify() {
        this.appEvents.loadStored("*onShowNotify");
    }

    /**
     * Each entry is the key character, the tenths of a second since PERFORMANCE::EPOCH, and a
     * space; a '5' pressed 2345 ms after the epoch appends "523 ".
     */
    private static void logKeyPerformance(char keyChar) {
        long epoch;
        if (Config.getBoolean("KEYPRESSED::EPOCH", false) && (
                (epoch = Config.getLong("PERFORMANCE::EPOCH", -1L)) != -1L)) {
            long elapsed = (now() - epoch) / 100L;
            String text = Config.getStringOrDefault("PERFORMANCE::ET", "");
            Config.setValue("PERFORMANCE::ET", new StringBuffer().append(text).append(keyChar).append(elapsed).append(" ").toString());
        }
    }

    private void recordLastKey(int keyCode, char keyChar) {
        Config.setValue("LAST::KEY::TIME", String.valueOf(elapsedMillis()));
        Config.setValue("LAST::KEY::CODE", String.valueOf(keyCode));

        Config.setValue("LAST::KEY::CHAR", String.valueOf(keyChar));
    }

    /**
     * Allowed characters are appended and rubout characters delete the last one, so a character
     * listed in both is added and immediately removed. Calling setInputWaiting with the current
     * flag only notifies the waiting readInput to redraw; the dispatch script runs after the
     * monitor is released.
     */
    private void handleInputChar(char keyChar) {
        Config.setValue("sys.in.keyPressed", String.valueOf(keyChar));
        synchronized (this.inputBuffer) {
            if (this.inputBuffer != null) {
                if (containsChar(keyChar, Config.getString("WAIT::ALLOWED"))) {
                    this.inputBuffer.append(keyChar);
                }
                if ((containsChar(keyChar, Config.getString("WAIT::RUBOUT"))) &&
                    (this.inputBuffer.length() > 0)) {
                    this.inputBuffer.setLength(this.inputBuffer.length() - 1);
                }
                setInputWaiting(this.waitingForInput);
            }
        }
        this.appEvents.runEncoded(Config.getString("sys.in[dispatch]"));
    }

    /**
     * The notifyAll wakes a readInput blocked in waitForInput so it re-checks the buffer and the
     * flag.
     */
    private void setInputWaiting(boolean waiting) {
        synchronized (this.inputBuffer) {
            this.waitingForInput = waiting;
            if (this.inputBuffer == null) {
                return;
            }
            this.inputBuffer.notifyAll();
        }
    }

    /**
     * Called while readInput already holds the monitor; wait releases it so handleInputChar can
     * append. Returns false without waiting when entry is already over, false on interruption, and
     * otherwise the flag as it stands after waking.
     */
    private boolean waitForInput() {
        if (this.inputBuffer == null) {
            return false;
        }
        if (!this.waitingForInput) {
            return false;
        }
        synchronized (this.inputBuffer) {
            try {
                this.inputBuffer.wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return this.waitingForInput;
    }

    /**
     * Trailing underscores are stripped from the label and the value is padded with underscores to
     * width; label "PIN__", value "12" and width 4 give "PIN 12__".
     */
    private void writeStatusLine(String label, String value, int width) {
        StringBuffer buffer = new StringBuffer(label);
        while ((buffer.length() > 0) && (buffer.charAt(buffer.length() - 1) == '_')) {
            buffer.setLength(buffer.length() - 1);
        }
        StringBuffer padded = new StringBuffer(value);
        while (padded.length() < width) {
            padded.append("_");
        }
        this.mediaEngine.setCaption(new StringBuffer().append(buffer.toString()).append(" ").append(padded.toString()).toString());
    }

    /**
     * Blocks until maxLength characters are typed, a '+' is typed, or the wait is cancelled, which
     * returns null. Typing "12+" with a limit of 6 cuts the buffer at the '+', sets the limit to 2
     * and returns "12". A limit of 0 returns an empty result, and the buffer is always emptied
     * before returning.
     */
    private String readInput(int maxLength, boolean noEcho) {
        String label = MainScreen.getDefaultLabel();
        synchronized (this.inputBuffer) {
            this.waitingForInput = true;
            this.inputBuffer.ensureCapacity(maxLength);
            this.inputBuffer.setLength(0);
            // Wait for key input until the limit is reached or '+' ends the entry
            while (this.waitingForInput && (this.inputBuffer.length() < maxLength)) {
                // A '+' truncates the entry at its position, and the shorter limit then controls
                // both the padding and the final substring.
                for (int pos = 0; pos < this.inputBuffer.length(); pos++) {
                    if (this.inputBuffer.charAt(pos) == '+') {
                        this.inputBuffer.setLength(pos);
                        maxLength = pos;
                        this.waitingForInput = false;
                        break;
                    }
                }
                if (!noEcho) {
                    writeStatusLine(label, this.inputBuffer.toString(), maxLength);
                }
                this.mediaEngine.repaint();
                // Blocks until handleInputChar notifies; a cancelled wait abandons the entry.
                if (this.waitingForInput && !waitForInput()) {
                    return null;
                }
            }
        }
        if (!noEcho) {
            writeStatusLine(label, this.inputBuffer.toString(), maxLength);
        }
        String result = "";
        synchronized (this.inputBuffer) {
            if (this.inputBuffer.length() > 0) {
                // When the length limit is reached the loop ends without scanning, so a '+' typed
                // as the last allowed character is removed here instead.
                if (this.inputBuffer.charAt(this.inputBuffer.length() - 1) == '+') {
                    this.inputBuffer.setLength(this.inputBuffer.length() - 1);
                }
            }
            String text = this.inputBuffer.toString();
            if ((maxLength > 0) && (text.length() > 0)) {
                result = text.substring(0, Math.min(maxLength, text.length()));
            }
            this.inputBuffer.setLength(0);
        }
        return result;
    }

    /**
     * The URL comes from UPGRADE::URL, or from the Mobi-UpgradeURL manifest attribute when that is
     * unset. Unless preloading, the upgrade message stays up for LAUNCH::WAIT milliseconds before
     * the platform request, and any failure of that request is ignored.
     */
    private void checkUpgrade() {
        String url;
        if ((url = Config.getStringOrDefault("UPGRADE::URL", null)) == null) {
            url = Config.getManifestValue("Mobi-UpgradeURL");
        }
        if (Config.getBoolean("DEFERRED::UPGRADE::ENABLED", false)) {
            deferUpgrade(url);
            return;
        }
        if (!Config.getBoolean("IF::PRELOAD", false)) {
            showMessage(Config.getString("UPGRADE::MSG"), Config.getInt("LAUNCH::WAIT", 0));
        }
        try {
            platformRequest(url, Config.getBoolean("exitAfterPlatformRequest", false));
        } catch (Throwable e) {}
    }

    /**
     * Stores the URL as an override for later use, then stops reading, flushes the queued data and
     * stops playback; flushBuffers needs the reader thread to exist.
     */
    private void deferUpgrade(String url) {
        Config.setOverride("DEFERRED::UPGRADE::URL", url);
        Config.setValue("*STATIC", "DEFERREDUPGRADEMSG");
        disableReader();
        flushBuffers();
        stopAudioVideo();
    }

    /**
     * Blocks the caller for millis after repainting, so the message stays visible for that long.
     */
    private void showMessage(String message, int millis) {
        this.mediaEngine.showStatus(message);
        this.mediaEngine.setCaptionText("");
        this.mediaEngine.repaint();
        yieldFor(millis);
    }

    private Display getDisplay() {
        if (this.client == null) {
            return null;
        }
        return this.client.getDisplay();
    }

    private void setDisplay(Displayable displayable) {
        Display display;
        if ((display = getDisplay()) == null) {
            return;
        }
        display.setCurrent(displayable);
    }

    /**
     * A null URL does nothing. Unless shutdownDisabled is set, playback is stopped without
     * exiting, and the registry and configuration are cleared before the client receives the
     * request.
     */
    private void platformRequest(String url, boolean exitAfter)
        throws IOException {
        if (url == null) {
            return;
        }
        if (!shutdownDisabled) {
            stopPlayback(false);
            ComponentRegistry.clearAll();
            Config.reset();
        }
        if (this.client != null) {
            this.client.requestPlatform(url, exitAfter);
        }
    }

    public final void pushData(byte[] data, String name, String category, int width, int height) {
        if (this.mediaEngine != null) {
            MainScreen.showImageData(data, name, category, width, height);
        }
    }

    public final void sendStatus(String status) {
        if (this.mediaEngine != null) {
            this.mediaEngine.setCaption(status);
        }
    }

    public final void sendProperty(String value) {
        if (this.mediaEngine != null) {
            this.mediaEngine.setCaptionText(value);
        }
    }

    /**
     * DeviceControl.setLights(0, 100) turns the display light fully on; with SETTWICE it is
     * switched off and on again.
     */
    public final void playStream(InputStream stream) {
        if (this.mediaEngine != null) {
            if (Config.getBoolean("BACKLIGHT::ON", true)) {
                DeviceControl.setLights(0, 100);
                if (Config.getBoolean("VIDEO::BACKLIGHT::SETTWICE", false)) {
                    DeviceControl.setLights(0, 0);
                    DeviceControl.setLights(0, 100);
                }
            }
            this.mediaEngine.setOverlayImage(stream);
        }
    }

    public final void pumpFrame() {
        if (this.mediaEngine != null) {
            this.mediaEngine.repaint();
        }
    }

    /**
     * Failures of the queued playback are swallowed.
     */
    public final void appendStream(InputStream stream) {
        if (this.mediaEngine != null) {
            try {
                this.mediaEngine.playQueued(stream);
            } catch (Exception e) {}
        }
    }

    public final String readText(int maxLength, boolean noEcho) {
        return readInput(maxLength, noEcho);
    }

    private String getUrlParam(String name) {
        String needle = new StringBuffer().append("&").append(name).append("=").toString();
        String query = new StringBuffer().append("&").append(this.currentUrl.substring(this.currentUrl.indexOf("?") + 1)).toString();
        String value = null;
        int index;
        if ((index = query.indexOf(needle)) != -1) {
            int start = index + needle.length();
            int end;
            if ((end = query.indexOf("&", start)) == -1) {
                end = query.length();
            }
            value = query.substring(start, end);
        }
        return value;
    }

    /**
     * A URL equal to the current one is ignored. Both bitrates become 99999999 unless both URL
     * parameters parse as integers. A repeating watchdog task starts after one second, the
     * configured extension may be appended, and playback begins; any exception goes to
     * reportError, which cancels the task and forgets the URL.
     */
    public final void setUrl(String url) {
        if (url.equals(this.currentUrl)) {
            return;
        }
        String extension;


        if ((this.currentUrl != null) &&
            (Config.getBoolean("newRtspUrlStatusMsg", false))) {
            this.eventSink.runEncoded("");
        }
        this.currentUrl = url;
        this.minBitrate = 99999999;
        this.maxBitrate = 99999999;
        String minValue = getUrlParam("");
        String maxValue = getUrlParam("");
        if ((minValue == null) || (maxValue == null)) {
            Config.setValue("BITRATE::OVERRIDE", "");
        } else {
            try {
                this.minBitrate = Integer.parseInt(minValue);
                this.maxBitrate = Integer.parseInt(maxValue);
                Config.setValue("BITRATE::OVERRIDE", "");
            } catch (NumberFormatException e) {
                Config.setValue("BITRATE::OVERRIDE", "");
            }
        }
        try {


            this.appEvents.loadStored("");


            // Watches the playback position each second to detect buffering stalls
            this.scheduler.scheduleRepeating("", 1000L,
                1000L, new TimerTask() {
                    // Last position seen, the time the current stall began, and whether a stall is
                    // in progress; all persist across ticks.
                    private long lastPosition;
                    private long bufferingSince;
                    private boolean buffering;

                    {
                        this.lastPosition = 0L;
                        this.bufferingSince = 0L;
                        this.buffering = false;
                    }

                    public final void run() {
                        // Once the engine reports it is not paused, clearState cancels this task
                        // and forgets the URL.
                        if ((MediaController.this.mediaEngine != null) && (!MediaController.this.mediaEngine.isPaused())) {
                            MediaController.clearStateFor(MediaController.this);
                            return;
                        }
                        if (MediaController.this.mediaEngine != null) {
                            long position = MediaController.this.mediaEngine.getMediaTime();
                            long currentTimeMillis = System.currentTimeMillis();
                            if (position == this.lastPosition) {
                                if (!this.buffering) {
                                    this.buffering = true;
                                    // The start is backdated by 1500 ms to cover the ticks before
                                    // the stall was noticed; a stall seen at 10000 ms gives 8500,
                                    // and the next tick at 11000 ms reports rtsp.buffer.secs as 2.
                                    this.bufferingSince = (currentTimeMillis - 1500L);
                                } else {
                                    Config.setValue("rtsp.buffer.secs", String.valueOf((currentTimeMillis - this.bufferingSince) / 1000L));
                                    MediaController.this.uiEvents.loadStored("*onRtspBuffering");
                                }
                            } else {
                                this.lastPosition = position;
                                // Any change of position ends a stall and fires the
                                // end-of-buffering event once.
                                if (this.buffering) {
                                    this.buffering = false;
                                    MediaController.this.uiEvents.loadStored("*onRtspEndBuffering");
                                }
                            }
                            if (this.buffering) {
                                long elapsed;
                                // When the stall has lasted longer than minBitrate milliseconds
                                // and the reader bitrate exceeds maxBitrate, the reader is set to
                                // maxBitrate and the buffers are flushed, skipping the timeout
                                // check on this tick.
                                if ((elapsed = currentTimeMillis - this.bufferingSince) > MediaController.getMinBitrate(MediaController.this) && MediaController.getDemuxThread(MediaController.this).bitrate > MediaController.getMaxBitrate(MediaController.this)) {
                                    MediaController.applyBitrateFor(MediaController.this);
                                    return;
                                }
                                // Only with showNetErrorOnLongBuffer set, a stall longer than
                                // rtsp.timeout seconds ends playback and fires the networking
                                // error through eventSink.
                                if ((elapsed / 1000L > Config.getSeconds("rtsp.timeout")) &&
                                    (Config.getBoolean("showNetErrorOnLongBuffer", false))) {
                                    MediaController.clearStateFor(MediaController.this);
                                    MediaController.this.resetUrl();
                                    MediaController.this.eventSink.loadStored("*onNetworkingError");
                                }
                            }
                        }
                    }
                });
            // The extension is appended only when one is configured and the URL does not already
            // end with it.
            if (((extension = Config.getStringOrNull("rtspExtension", noDefault)) != noDefault) &&
                (!url.endsWith(extension))) {
                String separator = url.indexOf("?") >= 0 ? "" : "";
                url = new StringBuffer().append(url).append(separator).append(extension).toString();
            }
            this.mediaEngine.playUrl(url);
            this.appEvents.loadStored("");
        } catch (Exception e) {
            reportError(e.toString());
        }
    }

    /**
     * Flushing after lowering the bitrate discards data queued at the old rate.
     */
    private void applyBitrate() {
        this.demuxThread.bitrate = maxBitrate;
        flushBuffers();
    }

    /**
     * Cancels the watchdog task started by setUrl and forgets the URL.
     */
    private void clearState() {
        this.scheduler.cancelTask("");
        this.currentUrl = null;
    }

    private void reportError(String message) {
        clearState();
        Config.setValue("", message);
        this.appEvents.loadStored("");
    }

    /**
     * Each failure type increments its own counter, starting from 0: media errors VME, I/O VIE,
     * security VSE and anything else VE. feedMedia shares these counters.
     */
    public final void feedStream(InputStream stream) {
        try {
            if (this.mediaEngine != null) {
                this.mediaEngine.playStream(stream);
            }
        } catch (MediaException e) {
            Config.setValue("PERFORMANCE::VME", String.valueOf(Config.getInt("PERFORMANCE::VME", 0) + 1));
        } catch (IOException e) {
            Config.setValue("PERFORMANCE::VIE", String.valueOf(Config.getInt("PERFORMANCE::VIE", 0) + 1));
        } catch (SecurityException e) {
            Config.setValue("PERFORMANCE::VSE", String.valueOf(Config.getInt("PERFORMANCE::VSE", 0) + 1));
        } catch (Exception e) {
            Config.setValue("PERFORMANCE::VE", String.valueOf(Config.getInt("PERFORMANCE::VE", 0) + 1));
        }
    }

    public static void noOp() {}

    /**
     * Does nothing unless sys.backlightoff.enabled is set.
     */
    private void flashBacklight(int duration) {
        Display display;
        if (Config.getBoolean("sys.backlightoff.enabled", false)) {
            if ((display = getDisplay()) != null) {
                display.flashBacklight(duration);
            }
        }
    }

    public final void vibrate(int duration) {
        Display display;
        if ((display = getDisplay()) != null) {
            display.vibrate(duration);
        }
    }

    /**
     * Overwrites the log value rather than appending; getDebugStrings returns it.
     */
    public static void logDebug(String message) {
        Config.setValue(Config.logKey, message);
    }

    /**
     * Uses the audio counters AME, AIE, ASE and AE. Any failure resets StreamStitcher in finally;
     * completed is also true when there is no engine, so that case does not reset.
     */
    public final void feedStreamWithStats(InputStream stream) {
        boolean completed = false;
        try {
            if (this.mediaEngine != null) {
                this.mediaEngine.playAudio(stream);
            }
            completed = true;
        } catch (MediaException e) {
            Config.setValue("PERFORMANCE::AME", String.valueOf(Config.getInt("PERFORMANCE::AME", 0) + 1));
        } catch (IOException e) {
            Config.setValue("PERFORMANCE::AIE", String.valueOf(Config.getInt("PERFORMANCE::AIE", 0) + 1));
        } catch (SecurityException e) {
            Config.setValue("PERFORMANCE::ASE", String.valueOf(Config.getInt("PERFORMANCE::ASE", 0) + 1));
        } catch (Exception e) {
            Config.setValue("PERFORMANCE::AE", String.valueOf(Config.getInt("PERFORMANCE::AE", 0) + 1));
        } finally {
            if (!completed) {
                StreamStitcher.reset();
            }
        }
    }

    public final void feedMedia(InputStream stream) {
        try {
            if (this.mediaEngine != null) {
                this.mediaEngine.playAlternate(stream);
            }
        } catch (MediaException e) {
            Config.setValue("PERFORMANCE::VME", String.valueOf(Config.getInt("PERFORMANCE::VME", 0) + 1));
        } catch (IOException e) {
            Config.setValue("PERFORMANCE::VIE", String.valueOf(Config.getInt("PERFORMANCE::VIE", 0) + 1));
        } catch (SecurityException e) {
            Config.setValue("PERFORMANCE::VSE", String.valueOf(Config.getInt("PERFORMANCE::VSE", 0) + 1));
        } catch (Exception e) {
            Config.setValue("PERFORMANCE::VE", String.valueOf(Config.getInt("PERFORMANCE::VE", 0) + 1));
        }
    }

    /**
     * total must be non-zero unless minProgressBarBytes filters it out. Progress is the integer
     * percentage, for example 30 of 120 gives 25, but it is reported as 100 while the cache holds
     * items or the renderer is inside a chunk. The event fires and the display updates only when
     * the value changes.
     */
    public final void resize(int done, int total) {
        if (total < Config.getInt("minProgressBarBytes", -1)) {
            return;
        }
        int percent = 100 * done / total;
        boolean hasItems = this.mediaCache.hasItems();
        boolean rendering = (this.renderThread != null) && (this.renderThread.isInChunk());
        int previous = Config.getInt("READ::PROGRESS", 0);
        int progress = (!hasItems) && (!rendering) ? percent : 100;
        if (previous != progress) {
            Config.setValue("READ::PROGRESS", String.valueOf(progress));
            this.appEvents.loadStored("*onReadProgressChanged");
            updateDisplay();
        }
    }

    public final void refresh() {
        updateDisplay();
    }

    public final void upgrade() {
        checkUpgrade();
    }

    /**
     * Forwards the name and delay to the scheduler for a single run.
     */
    public final void addTimer(String name, int delayMillis) {
        this.scheduler.scheduleOnce(name, delayMillis);
    }

    /**
     * pendingRequest is set only while a uiEvents request executes, so stopPlayback can cancel it
     * from another thread; requests for other players are not tracked.
     */
    public final void runRequest(Hashtable hashtable, StreamPlayer player) {
        NetworkRequest request = new NetworkRequest(hashtable, player);
        if (player == this.uiEvents) {
            this.pendingRequest = request;
        }
        request.execute();
        if (player == this.uiEvents) {
            this.pendingRequest = null;
        }
    }

    public final void addViewedMillis(int millis) {
        if (this.demuxThread != null) {
            this.demuxThread.addViewedMillis(millis);
        }
    }

    public final void refreshVideo() {
        updateDisplay();
    }

    /**
     * The first call puts the canvas on the display; after that, repaints happen only when the
     * root Widget reports itself dirty.
     */
    private void updateDisplay() {
        if (this.mediaEngine != null) {
            if (!this.displayInitialized) {
                this.displayInitialized = true;
                setDisplay(this.mediaEngine.canvas);
            }
            ResponseProcessor processor;
            if ((((processor = ComponentRegistry.getElement("root")) instanceof Widget)) && (((Widget)processor).isDirty())) {
                this.mediaEngine.repaint();
            }
        }
    }

    /**
     * Flushes the reader, drains the queue and resets the stitcher, then resize(0, 1) computes 0
     * percent, so progress reads 0 unless the queue still holds items or the renderer is inside a
     * chunk. Needs the reader thread to exist.
     */
    private void flushBuffers() {
        this.demuxThread.requestFlush();
        this.mediaCache.drain();
        StreamStitcher.reset();
        resize(0, 1);
    }

    /**
     * Releases any text entry waiter first. With an engine, it cancels the watchdog, forgets the
     * URL and fires *onStopAudioVideo; the renderer then takes mode 0 for static rendering or 1
     * for streaming.
     */
    private void stopMedia(int mode) {
        setInputWaiting(false);
        if (this.mediaEngine != null) {
            this.scheduler.cancelTask("");
            this.currentUrl = null;
            this.mediaEngine.shutdown();
            this.appEvents.loadStored("*onStopAudioVideo");
        }
        if (this.renderThread != null) {
            this.renderThread.setMode(mode);
        }
    }

    private void stopAudioVideo() {
        stopMedia(0);
    }

    private void renderStreaming() {
        stopMedia(1);
    }

    private void enableReader() {
        this.demuxThread.setEnabled(1);
    }

    private void disableReader() {
        this.demuxThread.setEnabled(0);
    }

    /**
     * Saves the reader enabled state and the render mode before stopping and joining each thread.
     * Exceptions are swallowed, so a second suspend with both threads already null leaves the
     * values saved by the first call in place. The URL is forgotten only when
     * FLUSH::RTSP::URL::ON::SUSPEND is set.
     */
    public final void suspend() {
        boolean flushUrl = Config.getBoolean("FLUSH::RTSP::URL::ON::SUSPEND", false);
        boolean avoidJoin = Config.getBoolean("THREAD::JOIN::AVOID", false);
        if (this.mediaEngine != null) {
            this.mediaEngine.shutdown();
        }
        if (this.scheduler != null) {
            this.scheduler.pause();
        }
        try {
            this.savedReaderState = this.demuxThread.getEnabled();
            this.demuxThread.requestStop();
            if (!avoidJoin) {
                this.demuxThread.join();
            }
        } catch (Exception e) {}
        this.demuxThread = null;
        try {
            this.savedRenderMode = this.renderThread.renderMode;
            this.renderThread.halt();
            if (!avoidJoin) {
                this.renderThread.join();
            }
        } catch (Exception e) {}
        this.renderThread = null;
        if (flushUrl) {
            this.currentUrl = null;
        }
    }

    /**
     * Recreates whichever thread suspend nulled, using the configured priorities, starts it and
     * restores the saved reader state and render mode before resuming the scheduler.
     */
    public final void resume() {
        if (this.demuxThread == null) {
            int demuxPriority = Config.getInt(Config.demuxPriorityKey, Thread.NORM_PRIORITY);
            this.demuxThread = new NetworkStreamThread(this.mediaCache, this.streamEvents, this);
            this.demuxThread.setPriority(demuxPriority);
        }
        this.demuxThread.startWorker();
        this.demuxThread.setEnabled(this.savedReaderState);
        if (this.renderThread == null) {
            int renderPriority = Config.getInt(Config.renderPriorityKey, Thread.NORM_PRIORITY);
            this.renderThread = new StreamRenderer(this.mediaCache, this.eventSink, this);
            this.renderThread.setPriority(renderPriority);
        }
        this.renderThread.resumeWork();
        this.renderThread.setMode(this.savedRenderMode);
        this.scheduler.resume();
    }

    /**
     * When HEAP::MAX, HEAP::FREE and HEAP::INC are all set, blocks are allocated to grow the heap
     * and then dropped, followed by repeated collections until enough memory is free. During the
     * first HEAP::START::TIME milliseconds after the first call, HEAP::FREE::START replaces
     * HEAP::FREE.
     */
    private void manageHeap() {
        ComponentRegistry.trimCache();
        Runtime runtime = Runtime.getRuntime();
        int heapMax = Config.getInt("HEAP::MAX", -1);
        int heapFree = Config.getInt("HEAP::FREE", -1);
        int heapInc = Config.getInt("HEAP::INC", -1);
        if (this.heapStartTime == -1L) {
            this.heapStartTime = System.currentTimeMillis();
        }
        int heapFreeStart = Config.getInt("HEAP::FREE::START", -1);
        int heapStartLimit = Config.getInt("HEAP::START::TIME", -1);
        int heapTimeout = Config.getInt("HEAP::FREE::TIMEOUT", 30000);
        if ((heapFreeStart != -1) && (heapStartLimit != -1) &&
            (System.currentTimeMillis() - this.heapStartTime < heapStartLimit)) {
            heapFree = heapFreeStart;
        }
        // Grow the heap by allocating blocks, then release them again
        if ((heapMax != -1) && (heapFree != -1) && (heapInc != -1)) {
            // Sizes are in ints of four bytes: HEAP::FREE 400000 and HEAP::INC 100000 give 100000
            // words, blocks of 25000 and 5 blocks. HEAP::INC must be at least 4, or the block size
            // is zero. Allocation stops once totalMemory exceeds HEAP::MAX or memory runs out.
            int words = heapFree / 4;
            int chunk = heapInc / 4;
            int count;
            int[][] blocks = new int[count = words / chunk + 1][];
            try {
                for (int k = 0; (k < count) && (runtime.totalMemory() <= heapMax); k++) {
                    blocks[k] = new int[chunk];
                }
            } catch (OutOfMemoryError e) {}
            for (int k = 0; k < count; k++) {
                blocks[k] = null;
            }
        }
        long startMillis = System.currentTimeMillis();
        long elapsed;

        long freeMemory;
        // Collect garbage until enough memory is free or the timeout passes
        do {
            runtime.gc();
            long nowMillis = System.currentTimeMillis();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {}
            elapsed = nowMillis - startMillis;
            freeMemory = runtime.freeMemory();
            long totalMemory = runtime.totalMemory();
            Config.setValue("", String.valueOf(elapsed));
            Config.setValue("", String.valueOf(freeMemory));

            Config.setValue("", String.valueOf(totalMemory));
        } while ((freeMemory < heapFree) && (elapsed < heapTimeout));
    }

    /**
     * Sets the engine level first and then stores it, so the stored value follows the engine.
     */
    private void setVolume(int volume) {
        this.mediaEngine.setVolumeLevel(volume);
        storeVolume(volume);
    }

    /**
     * Returning itself means nested responses are processed by this same controller.
     */
    public final ResponseProcessor createNext() {
        return this;
    }

    public final void handle(AttributeReader reader) {}

    /**
     * Commands return this and queries return a String. "video" takes the URL and then name and
     * value pairs stored after resolving; "setMany" prefixes each name and skips a null value;
     * "loadChunk" adds a leading slash. Some commands only consume their tokens or do nothing.
     */
    public final Object handleKeyed(String key, AttributeReader reader) {
        if ("video".equals(key)) {
            String url = reader.readToken();
            while (reader.hasMore()) {
                Config.setValue(reader.readToken(), Config.resolve(reader.readToken()));
            }
            playVideo(url);
        } else if ("flush".equals(key)) {
            flushBuffers();
        } else if ("setPaintFullScreen".equals(key)) {
            if (this.mediaEngine != null) {
                reader.readBoolean();
            }
        } else if ("forceFullScreenRepaint".equals(key)) {
            if (this.mediaEngine != null) {
                this.mediaEngine.redraw();
            }
        } else if ("onKeyPress".equals(key)) {
            if (this.mediaEngine != null) {
                this.mediaEngine.setLastKey(reader.readToken());
            }
        } else if (("setKeypadLightOn".equals(key)) || ("setKeypadLightOff".equals(key))) {}
        else if ("setRenderStatic".equals(key)) {
            stopAudioVideo();
        } else if ("setRenderStreaming".equals(key)) {
            renderStreaming();
        } else if ("setReaderOn".equals(key)) {
            enableReader();
        } else if ("setReaderOff".equals(key)) {
            disableReader();
        } else if ("setMany".equals(key)) {
            String prefix = reader.readToken();
            while (reader.hasMore()) {
                String name = reader.readToken();
                String raw;
                if ((raw = reader.readToken()) != null) {
                    String value = Config.resolve(raw);
                    Config.setValue(new StringBuffer().append(prefix).append(name).toString(), value);
                }
            }
        } else if ("loadChunk".equals(key)) {
            String chunk = reader.readToken();
            loadChunk(new StringBuffer().append("/").append(chunk).toString());
        } else if ("setTitle".equals(key)) {
            this.mediaEngine.showTitle(reader.readToken());
        } else if ("platformRequest".equals(key)) {
            try {
                platformRequest(reader.readToken(), Config.getBoolean("exitAfterPlatformRequest", false));
            } catch (Throwable e) {}
        } else if ("shutdown".equals(key)) {
            stopPlayback(true);
        } else if ("debug".equals(key)) {}
        else if ("println".equals(key)) {
            System.out.println(reader.readToken());
        } else if ("dumpVisualTree".equals(key)) {}
        else if ("resetBitrateOverride".equals(key)) {
            this.demuxThread.bitrate = 999999;
        } else if ("".equals(key)) {
            manageHeap();
        } else if ("sleep".equals(key)) {
            yieldFor(reader.readInt());
        } else if ("setSoundVolume".equals(key)) {
            setVolume(reader.readInt());
        } else if ("addContentFromJar".equals(key)) {
            ComponentRegistry.setImageUrl(reader.readToken(), reader.readToken());
        } else if ("whackReset".equals(key)) {
            this.demuxThread.resetTimers();
        } else if ("whackTransport".equals(key)) {
            // The two thresholds are compared with the reader's stall duration: above the first,
            // networkStalled runs, and above the second, the reader's whacker is reset as well.
            int minStall = reader.readInt();
            int maxStall = reader.readInt();
            int stall;
            if ((stall = this.demuxThread.getStallDuration()) > minStall) {
                this.appEvents.runEncoded("networkStalled");
            }
            if (stall > maxStall) {
                this.demuxThread.resetWhacker();
            }
        } else if ("debugScreen".equals(key)) {
            reader.readToken();
        } else if ("getDebugStrings".equals(key)) {
            return Config.getString(Config.logKey);
        }
        else if ("property".equals(key)) {
            // String.valueOf turns an undefined property into "null".
            return String.valueOf(System.getProperty(reader.readToken()));
        }
        else if ("chunkAvailable".equals(key)) {
            if (this.mediaCache.hasItems()) {
                return "";
            }
            return "";
        }
        else if ("".equals(key)) {
            if (this.mediaEngine.isPaused()) {
                return "";
            }
            return "";
        }
        else if ("keyPress".equals(key)) {
            handleKey(reader.readInt());
        } else if ("setBacklightOff".equals(key)) {
            flashBacklight(reader.readInt());
        }
        return this;
    }

    /**
     * Each video command runs its URL on a fresh player with no second argument.
     */
    private void playVideo(String url) {
        new StreamPlayer(this, null).runEncoded(url);
    }

    /**
     * A SecurityException stops everything and exits the client; an IOException on the reader
     * thread is only counted in PERFORMANCE::TE, and other errors are ignored.
     */
    public final void onUncaughtError(Thread thread, Throwable e) {
        if (e == null) {
            return;
        }
        if ((e instanceof SecurityException)) {
            stopPlayback(true);
        } else if (((e instanceof IOException)) && (thread == this.demuxThread)) {
            Config.setValue("PERFORMANCE::TE", String.valueOf(Config.getInt("PERFORMANCE::TE", 0) + 1));
        }
    }

    /**
     * The flip counts as closed only when both dimensions are smaller than the configured screen
     * size, so the defaults of 0 always report open.
     */
    public final void onFlip(int width, int height) {
        int screenWidth = Config.getInt("sys.screen.width", 0);
        int screenHeight = Config.getInt("sys.screen.height", 0);
        String event;
        if ((width < screenWidth) && (height < screenHeight)) {
            event = "*onFlipClose";
        } else {
            event = "*onFlipOpen";
        }
        this.appEvents.loadStored(event);
    }

    /**
     * This static accessor and the four below give the watchdog TimerTask in setUrl access to
     * private state and methods.
     */
    public static void clearStateFor(MediaController controller) {
        controller.clearState();
    }

    public static int getMinBitrate(MediaController controller) {
        return controller.minBitrate;
    }

    public static NetworkStreamThread getDemuxThread(MediaController controller) {
        return controller.demuxThread;
    }

    public static int getMaxBitrate(MediaController controller) {
        return controller.maxBitrate;
    }

    public static void applyBitrateFor(MediaController controller) {
        controller.applyBitrate();
    }
}
