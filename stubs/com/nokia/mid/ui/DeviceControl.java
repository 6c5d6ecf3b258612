// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl): the lights and the vibrator
// are the phone's devices; here they do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
