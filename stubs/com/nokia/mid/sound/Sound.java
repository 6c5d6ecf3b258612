// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound): the speaker is the phone's device.
// It keeps the tune and whether it plays, and sounds nothing.
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        this.playing = this.data != null;
    }

    public void stop() {
        this.playing = false;
    }

    public void setGain(int gain) {
    }

    public void release() {
        this.playing = false;
        this.data = null;
    }
}
