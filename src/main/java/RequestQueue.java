/*
 * Keeps a stack of pending buffers and a pool of idle ones for reuse, guarded by the object's
 * monitor. poll hands out a pooled buffer, or a new one from the ActionFactory, while fewer than
 * QUEUE::MAX are pending; push adds to pending and notifies listeners; take removes the oldest
 * pending entry; offer releases a buffer and pools it unless PVR::ENABLED is set. shutdown marks
 * the queue closed, releases every pending buffer and empties the pool, after which poll and take
 * return null and push ignores its argument.
 */
import java.util.Stack;
import java.util.Vector;

public final class RequestQueue {
    private static String pvrEnabledKey;
    private Stack pending;
    private Stack idle;
    private final ActionFactory source;
    private boolean closed;
    private final Vector listeners;
    private final Vector hooks;

    static {
        RequestQueue.pvrEnabledKey = "PVR::ENABLED";
    }

    public RequestQueue(final ActionFactory source) {
        this.pending = new Stack();
        this.idle = new Stack();
        this.closed = false;
        this.listeners = new Vector();
        this.hooks = new Vector();
        this.source = source;
    }

    public final int size() {
        return this.pending.size();
    }

    /**
     * Returns null while closed or once pending reaches QUEUE::MAX (default 1); the factory is
     * called outside the lock.
     */
    public final Object poll() {
        if (this.closed) {
            return null;
        }
        synchronized (this) {
            if (this.pending.size() >= Config.getInt("QUEUE::MAX", 1)) {
                return null;
            }
            if (!this.idle.isEmpty()) {
                return this.idle.pop();
            }
        }
        return this.source.createBuffer();
    }

    public final void offer(final Buffer buffer) {
        if (buffer == null) {
            return;
        }
        // The buffer is released even when the queue is closed; only the pooling is skipped.
        buffer.release();
        if (this.closed) {
            return;
        }
        synchronized (this) {
            // With PVR::ENABLED set, released buffers are not pooled, so later polls create new
            // ones from the factory.
            if (!Config.getBoolean(RequestQueue.pvrEnabledKey, false)) {
                this.idle.push(buffer);
            }
        }
        this.notifyHooks();
    }

    /**
     * Pops from the top, so pending buffers are offered newest first; the monitor is reentrant, so
     * offer's nested synchronized block does not block.
     */
    public final void drain() {
        synchronized (this) {
            while (!this.pending.isEmpty()) {
                this.offer((Buffer)this.pending.pop());
            }
        }
        this.notifyHooks();
    }

    public final void push(final Object buffer) {
        if (buffer == null) {
            return;
        }
        if (this.closed) {
            return;
        }
        synchronized (this) {
            this.pending.push(buffer);
            // Publishes the new pending count to Config under sys.read.sizeQueue.
            Config.setString("sys.read.sizeQueue", new Integer(this.pending.size()).toString());
        }
        this.notifyListeners();
    }

    public final Object take() {
        if (this.closed) {
            return null;
        }
        Buffer result = null;
        synchronized (this) {
            if (this.pending.size() > 0) {
                // Removing index 0, the earliest pushed element, makes take first-in first-out
                // even though pending is a Stack.
                result = (Buffer)this.pending.elementAt(0);
                this.pending.removeElementAt(0);
            }
        }
        if (result != null) {
            this.notifyHooks();
        }
        return result;
    }

    /**
     * Returns null rather than an empty Vector when nothing is pending.
     */
    public final Vector snapshot() {
        synchronized (this) {
            if (this.pending.isEmpty()) {
                return null;
            }
            final int size = this.pending.size();
            final Vector copy = new Vector(size + 1);
            for (int i = 0; i < size; ++i) {
                copy.addElement(this.pending.elementAt(i));
            }
            return copy;
        }
    }

    public final void shutdown() {
        // Set before draining, so the offers made by drain only release buffers and never return
        // them to the pool.
        this.closed = true;
        synchronized (this) {
            this.drain();
            this.idle.removeAllElements();
        }
        this.notifyHooks();
    }

    public final void addListener(final QueueListener listener) {
        this.listeners.addElement(listener);
    }

    public final void removeListener(final QueueListener listener) {
        this.listeners.removeElement(listener);
    }

    private void notifyListeners() {
        for (int size = this.listeners.size(), i = 0; i < size; ++i) {
            ((QueueListener)this.listeners.elementAt(i)).onChange();
        }
    }

    private void notifyHooks() {
        for (int size = this.hooks.size(), i = 0; i < size; ++i) {
            this.hooks.elementAt(i);
        }
    }

    public final String toCsv() {
        return this.join(",");
    }

    /**
     * A null separator becomes one space; two pending buffers described as "a" and "b" give "a,b"
     * from toCsv.
     */
    private String join(String separator) {
        if (separator == null) {
            separator = " ";
        }
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < this.pending.size(); ++i) {
            final Buffer buffer = (Buffer)this.pending.elementAt(i);
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(buffer.describe());
        }
        return result.toString();
    }

    public final boolean hasItems() {
        if (this.pending.size() > 0) {
            return true;
        }
        return false;
    }
}
