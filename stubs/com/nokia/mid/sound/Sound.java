package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API, which no registry serves. The tone player is a device
 * of the phone, so this one keeps the tune and plays nothing.
 */
public class Sound {

    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void resume() {
    }
}
