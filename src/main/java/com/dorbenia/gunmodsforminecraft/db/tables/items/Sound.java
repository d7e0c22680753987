package com.dorbenia.gunmodsforminecraft.db.tables.items;

/**
 * A sound that MusicPlayer plays: its id and the asset path that it opens.
 */
public class Sound {
    private String soundId;
    private String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
