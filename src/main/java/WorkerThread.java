/**
 * Runs a loop on its own thread that calls onStart once, then calls doWork repeatedly until
 * stopped is set, sleeping in idleWait instead while paused. An exception from onStart or doWork
 * goes to the owning MediaController's onUncaughtError, if there is an owner, followed by a
 * one-second sleep before the loop goes on. halt sets stopped and wakes the thread; resumeWork
 * clears paused, starts the thread if it is not alive and wakes it. wakeUp and idleWait share the
 * signaled flag, so a wake-up sent before the wait begins is not lost.
 */
public abstract class WorkerThread extends Thread {
    private String label;
    public volatile boolean paused;
    public volatile boolean stopped;
    public MediaController owner;
    private boolean signaled;

    public WorkerThread() {
        this.paused = false;
        this.stopped = false;
        this.owner = null;
        this.signaled = false;
        this.label = super.toString();
    }

    public void onStart() {
    }

    public abstract void doWork() throws Exception;

    public void onStop() {
        this.wakeUp();
    }

    public WorkerThread(final MediaController owner) {
        this.paused = false;
        this.stopped = false;
        this.owner = null;
        this.signaled = false;
        this.label = super.toString();
        this.owner = owner;
    }

    public final String toString() {
        return this.label;
    }

    public final void halt() {
        this.stopped = true;
        this.onStop();
        this.wakeUp();
    }

    public final void resumeWork() {
        this.paused = false;
        if (!this.isAlive()) {
            this.start();
        }
        this.wakeUp();
    }

    public final void run() {
        try {
            this.onStart();
        }
        catch (Exception ex) {
            this.reportError(ex);
        }
        while (!this.stopped) {
            try {
                if (this.paused) {
                    this.idleWait();
                }
                else {
                    this.doWork();
                }
            }
            catch (Throwable ex) {
                this.reportError(ex);
            }
        }
    }

    public final void wakeUp() {
        synchronized (this) {
            this.signaled = true;
            this.notifyAll();
        }
    }

    /**
     * Waits at most one second, so the loop rechecks stopped and paused at least that often;
     * signaled is cleared whether or not a wake-up arrived.
     */
    public void idleWait() {
        try {
            synchronized (this) {
                if (!this.signaled) {
                    this.wait(1000L);
                }
                this.signaled = false;
            }
        }
        catch (Exception ex) {
            this.reportError(ex);
        }
    }

    private void reportError(final Throwable t) {
        if (this.owner != null) {
            this.owner.onUncaughtError(this, t);
        }
        try {
            Thread.sleep(1000L);
        }
        catch (Exception ex) {}
    }
}
