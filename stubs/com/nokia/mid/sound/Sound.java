package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API, which no registry serves. The tone player is a device
 * of the phone, so this one plays nothing.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void resume() {
    }
}
