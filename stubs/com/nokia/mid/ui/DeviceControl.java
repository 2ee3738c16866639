// Stand-in for Nokia's DeviceControl: the phone's backlight.
package com.nokia.mid.ui;

public class DeviceControl {
    /** Last backlight level set (0 = off, 100 = full). */
    public static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
