/*
 * Runs named tasks on a single Timer for a StreamPlayer. One-shot tasks call player.runEncoded
 * with their own name, repeating tasks are supplied by the caller, and start adds a repeating
 * backlight refresh. Tasks are kept in a Hashtable keyed by name, so scheduling a name again
 * cancels the earlier task. start must come before scheduling because it creates the Timer, and
 * stop cancels every task and the Timer. While paused, task bodies sleep in one-second steps
 * before acting.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer + a light scheduler
 */
public final class PlaybackScheduler {

    private Timer timer;
    private final StreamPlayer player;
    private Hashtable tasks = new Hashtable();
    /**
     * Set by pause and cleared by resume; each task body polls it before doing its work.
     */
    public boolean paused = false;

    public PlaybackScheduler(StreamPlayer streamPlayer) {
        this.player = streamPlayer;
    }

    /**
     * Sets the backlight to level 100 now and registers "BackLight" to repeat that every 10000 ms,
     * first after 10000 ms; nothing happens when BACKLIGHT::ON is false (default true).
     */
    private void keepBacklightOn() {
        boolean enabled = Config.getBoolean("BACKLIGHT::ON", true);
        if (enabled) {
            try {
                DeviceControl.setLights(0, 100);

                // With VIDEO::BACKLIGHT::SETTWICE, the lights are switched off and on again after
                // the first set.
                if (Config.getBoolean("VIDEO::BACKLIGHT::SETTWICE", false)) {
                    DeviceControl.setLights(0, 0);
                    DeviceControl.setLights(0, 100);
                }

                this.scheduleRepeating("BackLight", 10000, 10000, new TimerTask() {

                    public final void run() {
                        // An interrupt during the pause wait ends this run without touching the
                        // lights.
                        while (paused) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        DeviceControl.setLights(0, 100);

                        if (Config.getBoolean("VIDEO::BACKLIGHT::SETTWICE", false)) {
                            DeviceControl.setLights(0, 0);
                            DeviceControl.setLights(0, 100);
                        }
                    }
                });
            } catch (Exception e) {
                // If a light call throws before scheduling, the refresh loop is never registered.
                e.printStackTrace();
            }
        }
    }

    /**
     * After delay ms the task waits out any pause, runs the name through the player, ignores any
     * Throwable, then drops its own table entry.
     */
    public final void scheduleOnce(final String name, long delay) {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                while (paused) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                try {
                    player.runEncoded(name);
                } catch (Throwable ignored) {
                }
                tasks.remove(name);
                this.cancel();
            }
        };

        synchronized (this) {
            // Before start or after stop there is no Timer, so the call does nothing.
            if (timer != null) {
                // Hashtable.put returns the task previously held under this name; cancelling it
                // keeps one pending task per name.
                TimerTask previous = (TimerTask) tasks.put(name, timerTask);
                if (previous != null) {
                    previous.cancel();
                }
                timer.schedule(timerTask, delay);
            }
        }
    }

    public final synchronized void scheduleRepeating(String name, long delay, long period, TimerTask task) {
        cancelTask(name);
        tasks.put(name, task);
        timer.scheduleAtFixedRate(task, delay, period);
    }

    private synchronized void cancelTaskQuietly(String name) {
        cancelTask(name);
    }

    /**
     * Unknown names are a no-op; a known name is removed, the player epoch is advanced, and then
     * the task is cancelled.
     */
    public final synchronized void cancelTask(String name) {
        if (tasks.containsKey(name)) {
            TimerTask timerTask = (TimerTask) tasks.get(name);
            tasks.remove(name);
            player.advanceEpoch();
            timerTask.cancel();
        }
    }

    private synchronized void cancelAllTasks() {
        Enumeration enumeration = tasks.keys();
        while (enumeration.hasMoreElements()) {
            cancelTaskQuietly((String) enumeration.nextElement());
        }
    }

    /**
     * stop runs first so a restart never leaves an old Timer running; the backlight loop is
     * scheduled only once the new Timer exists.
     */
    public final void start() {
        synchronized (this) {
            stop();
            this.timer = new Timer();
        }

        keepBacklightOn();
    }

    public final void stop() {
        cancelAllTasks();
        synchronized (this) {
            if (timer != null) {
                try {
                    timer.cancel();
                } catch (Exception e) {
                } finally {
                    timer = null;
                }
            }
        }
        // The epoch is advanced even when no Timer existed.
        player.advanceEpoch();
    }

    public final synchronized void pause() {
        paused = true;
        cancelAllTasks();
    }

    /**
     * Only clears the flag; tasks cancelled by pause, including BackLight, are not re-registered.
     */
    public final synchronized void resume() {
        paused = false;
    }
}
