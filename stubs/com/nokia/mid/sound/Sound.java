/*
 * Stand-in for the phone maker's tone player, which no registry serves: the speaker is a device,
 * so this one takes the tone data and stays silent.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
