package com.dorbenia.gunmodsforminecraft.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.TextView;

import com.dorbenia.gunmodsforminecraft.R;
import com.dorbenia.gunmodsforminecraft.db.tables.items.Sound;
import com.dorbenia.gunmodsforminecraft.mediaplayer.MusicPlayer;
import com.dorbenia.gunmodsforminecraft.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and the screen that the player notification opens: shows the current track
 * and whether it plays. The string extra "sound" (a sound id) starts a new player on that sound.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {
    private MusicPlayer player;
    private TextView playerTitle;
    private TextView playerArtist;
    private TextView playerState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        playerTitle = findViewById(R.id.playerTitle);
        playerArtist = findViewById(R.id.playerArtist);
        playerState = findViewById(R.id.playerState);
        String sound = getIntent().getStringExtra("sound");
        player = MusicPlayerHelper.getMusicPlayer();
        if (player == null || sound != null) {
            // init needs an idle player, so a new sound gets a new player.
            if (player != null) {
                MusicPlayerHelper.stopMusicPlayer();
            }
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            player = MusicPlayerHelper.getMusicPlayer();
            try {
                List<Sound> sounds = new ArrayList<>();
                for (String file : getAssets().list("sounds")) {
                    sounds.add(new Sound(file, "sounds/" + file));
                }
                player.setSounds(sounds);
                if (!player.isEmpty()) {
                    player.init(sound);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        player.setMusicPlayerListener(this);
        onTrackChanged();
    }

    @Override
    public void onStateChanged(boolean paused) {
        playerState.setText(paused ? R.string.paused : R.string.playing);
    }

    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = player.getMediaMetadataRetriever();
        if (mmr != null) {
            playerTitle.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            playerArtist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        }
        // Also shows the state when the screen opens.
        onStateChanged(!player.isPlaying());
    }
}
