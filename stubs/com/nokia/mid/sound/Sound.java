/*
 * Stand-in for the phone maker's tone player, which no registry serves: the speaker is a device,
 * so this one keeps the tone data and stays silent.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}
