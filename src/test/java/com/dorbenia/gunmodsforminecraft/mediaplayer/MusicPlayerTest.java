/*
 * Checks the player end to end through the running app: setUp registers the shipped sounds with
 * the media shadows, each test opens MediaPlayerActivity through StartApp and takes the player
 * MusicPlayerHelper then holds, and drives it by pressing the expanded notification's buttons or
 * advancing the main looper's clock. Assertions compare the screen, the notification text and the
 * play button's drawable. The tests rely on the sounds being ordered bell, chime, hum, with hum
 * untagged, as the wrap-around of next and back shows.
 */
package com.dorbenia.gunmodsforminecraft.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorbenia.gunmodsforminecraft.R;
import com.dorbenia.gunmodsforminecraft.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private Context ctx;
    private View screen;

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * The activity keeps its player in MusicPlayerHelper, so this returns the object the screen
     * and notification follow; screen is kept for assertShows.
     */
    private MusicPlayer launch(String sound) {
        screen = StartApp.launch(sound);
        return MusicPlayerHelper.getMusicPlayer();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The expanded notification, inflated. */
    private View expanded() {
        // Takes the first notification; the tests expect exactly one while the player runs.
        return notifications().get(0).bigContentView.apply(ctx, new FrameLayout(ctx));
    }

    /** The expanded notification's title and artist. */
    private String expandedTrack() {
        View view = expanded();
        return StartApp.text(view, R.id.notificationTitle) + "|" + StartApp.text(view, R.id.notificationArtist);
    }

    /** Presses a notification button through its own PendingIntent. */
    private void press(int button) {
        // performClick fires the button's PendingIntent; idling the main looper then delivers it,
        // so the player has reacted before the assertions run.
        expanded().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(MusicPlayer player) {
        // Advancing the clock by the current track's length lets the media shadow reach its end
        // and fire completion, so each call ends one track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration()));
    }

    /** Screen and expanded notification both show this track and state. */
    private void assertShows(String title, String artist, boolean playing) {
        assertEquals(title + "|" + artist + "|" + (playing ? "Playing" : "Paused"),
                StartApp.text(screen, R.id.playerTitle) + "|" + StartApp.text(screen, R.id.playerArtist)
                        + "|" + StartApp.text(screen, R.id.playerState));
        assertEquals(title + "|" + artist, expandedTrack());
        // The button shows the pause drawable while playing and the play drawable while paused.
        assertEquals(playing ? R.drawable.pause_button_bg : R.drawable.play_button_bg, shadowOf(
                ((ImageView) expanded().findViewById(R.id.notificationPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void launchingWithASoundPlaysIt() {
        MusicPlayer player = launch("chime.ogg");
        assertTrue(player.isPlaying());
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Now playing:", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Sine Trio - Chime", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertShows("Chime", "Sine Trio", true);
    }

    @Test
    public void reopeningWithoutASoundKeepsThePlayer() {
        MusicPlayer player = launch("chime.ogg");
        assertSame(player, launch(null));
        assertTrue(player.isPlaying());
        assertShows("Chime", "Sine Trio", true);
    }

    @Test
    public void untaggedFirstSoundShowsDefaults() {
        launch("hum.ogg");
        assertEquals("Unknown track|Unknown artist", expandedTrack());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        MusicPlayer player = launch("chime.ogg");
        playFor(player);
        assertTrue(player.isPlaying());
        // After chime ends the player plays hum, the last sound, 2000 ms long; with no repeat mode
        // set, ending it stops playback and the screen shows bell, the first sound, paused.
        assertEquals(2000, player.getDuration());
        playFor(player);
        assertFalse(player.isPlaying());
        assertEquals("Bell", StartApp.text(screen, R.id.playerTitle));
        assertEquals("Paused", StartApp.text(screen, R.id.playerState));

        player = launch("hum.ogg");
        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        playFor(player);
        assertTrue(player.isPlaying());
        assertShows("Bell", "Sine Trio", true);

        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        assertTrue(player.isLooping());
        playFor(player);
        assertTrue(player.isPlaying());
        assertShows("Bell", "Sine Trio", true);

        // On the last sound, NO_REPEATE alone would stop; shuffle picks a sound and plays on.
        player = launch("hum.ogg");
        player.enableShuffleRepeate(true);
        playFor(player);
        assertTrue(player.isPlaying());
        // The empty string stands for hum: the screen shows its missing title as empty text, while
        // the notification falls back to Unknown track.
        assertTrue(List.of("Bell", "Chime", "").contains(StartApp.text(screen, R.id.playerTitle)));
    }

    @Test
    public void stopMusicPlayerStopsAndRemovesTheNotification() {
        MusicPlayer player = launch("bell.ogg");
        MusicPlayerHelper.stopMusicPlayer();
        assertFalse(player.isPlaying());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void playButtonTogglesPlaying() {
        MusicPlayer player = launch("bell.ogg");
        press(R.id.notificationPlay);
        assertFalse(player.isPlaying());
        assertShows("Bell", "Sine Trio", false);
        press(R.id.notificationPlay);
        assertTrue(player.isPlaying());
        assertShows("Bell", "Sine Trio", true);
    }

    @Test
    public void nextAndBackWrapAroundAndKeepThePlayState() {
        MusicPlayer player = launch("hum.ogg");
        press(R.id.notificationNext);
        assertTrue(player.isPlaying());
        assertShows("Bell", "Sine Trio", true);
        press(R.id.notificationPlay);
        // Back from bell wraps to hum while paused, so the untagged defaults show and playing
        // stays off.
        press(R.id.notificationBack);
        assertFalse(player.isPlaying());
        assertEquals("Unknown track|Unknown artist", expandedTrack());
        press(R.id.notificationBack);
        assertShows("Chime", "Sine Trio", false);
    }

    @Test
    public void closePausesAndRemovesTheNotification() {
        MusicPlayer player = launch("bell.ogg");
        press(R.id.notificationClose);
        assertFalse(player.isPlaying());
        assertTrue(notifications().isEmpty());
        assertEquals("Paused", StartApp.text(screen, R.id.playerState));
    }
}
