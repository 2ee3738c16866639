// Stand-in for Nokia's Sound device (tones and AMR clips); it makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    /** Data handed to the device (null for a tone). */
    public byte[] data;
    private int gain = 255;
    private int state = SOUND_STOPPED;

    public Sound(int freq, long duration) {
    }

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getGain() {
        return gain;
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
