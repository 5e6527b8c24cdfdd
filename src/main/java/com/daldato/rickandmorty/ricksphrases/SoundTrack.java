package com.daldato.rickandmorty.ricksphrases;

/**
 * A phrase of the list: its name and the raw resource id of its clip.
 */
class SoundTrack {

    private final String name;
    private final int soundId;

    SoundTrack(String name, int soundId) {
        this.name = name;
        this.soundId = soundId;
    }

    String getName() {
        return name;
    }

    int getSoundId() {
        return soundId;
    }
}
