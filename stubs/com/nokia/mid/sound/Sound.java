// Stand-in for the Nokia UI API's Sound, which no registry serves. A device: it plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    /**
     * Gain is ignored here; the Nokia API sets playback volume with it.
     */
    public void setGain(int gain) {
    }
}
