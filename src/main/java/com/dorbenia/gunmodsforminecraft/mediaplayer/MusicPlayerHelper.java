/*
 * Holds one app-wide MusicPlayer in a static field; initMusicPlayer must run before get or stop,
 * and each call replaces the instance.
 */
package com.dorbenia.gunmodsforminecraft.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {
    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);

    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }
}
