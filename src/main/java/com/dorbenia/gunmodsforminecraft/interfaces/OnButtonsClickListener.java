/*
 * Playback control callbacks; MusicPlayer implements them and its notification receiver invokes
 * them.
 */
package com.dorbenia.gunmodsforminecraft.interfaces;

public interface OnButtonsClickListener {
    void back();
    void next();
    void pause();
    void startPlay();
    void stopPlay();
}
