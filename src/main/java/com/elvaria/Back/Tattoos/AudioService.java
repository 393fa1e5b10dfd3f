package com.elvaria.Back.Tattoos;

/**
 * The messages an audio service broadcasts; nothing in this app plays audio.
 */
public final class AudioService {
    public enum Command {
        Paused
    }

    private AudioService() {
    }
}
