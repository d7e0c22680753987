/*
 * Runs the app on the host JVM and prints what the screen and notification show. host() reads each
 * sound from disk with jaudiotagger and registers its length and tags with the media shadows,
 * under a key built from the asset's start offset that the shadows rebuild when the app opens the
 * same asset. launch() starts MediaPlayerActivity through Robolectric, and text() reads views back
 * from the screen or an inflated notification; MusicPlayerTest reuses all three.
 */
package com.dorbenia.gunmodsforminecraft;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbenia.gunmodsforminecraft.activities.MediaPlayerActivity;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=StartApp [-Dsound=FILE]`.
 * Robolectric decodes no media, so host() tells its media shadows each shipped sound's length
 * and the tags that the file holds; then the app runs as it is and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Held in a static field because java.util.logging keeps loggers only weakly, so the level set
     * in host() could otherwise be lost with the logger.
     */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    /** Does the host's part for every sound under src/main/assets/sounds. */
    public static void host() throws Exception {
        TAGGER_LOG.setLevel(Level.OFF);
        Context ctx = RuntimeEnvironment.getApplication();
        // The key ignores the file descriptor and keeps only the offset, so the descriptor the app
        // opens later and the one opened here map to the same DataSource for one asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The path is relative to the working directory, so this must run from the module root;
        // listFiles() returns null when the folder is missing, and the loop then throws.
        for (File file : new File("src/main/assets/sounds").listFiles()) {
            AssetFileDescriptor afd = ctx.getAssets().openFd("sounds/" + file.getName());
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            afd.close();
            AudioFile audio = AudioFileIO.read(file);
            // jaudiotagger gives the length in seconds as a double; 2.0 s, for example, becomes
            // 2000 ms.
            int lengthMs = (int) Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            // The second argument is the preparation delay, here none.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
            String title = audio.getTag().getFirst(FieldKey.TITLE);
            String artist = audio.getTag().getFirst(FieldKey.ARTIST);
            // An empty field is left unregistered, so the retriever has no value for that key
            // rather than an empty string.
            if (!title.isEmpty()) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            }
            if (!artist.isEmpty()) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            }
        }
    }

    /** The text of the view with this id. */
    public static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** Launches MediaPlayerActivity, with the sound extra unless it is null; returns its screen. */
    public static View launch(String sound) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class);
        if (sound != null) {
            intent.putExtra("sound", sound);
        }
        // setup() takes the activity through create, start and resume so its views exist; the
        // decor view lets findViewById reach every view of the window.
        return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get()
                .getWindow().getDecorView();
    }

    @Test
    public void start() throws Exception {
        host();
        Context ctx = RuntimeEnvironment.getApplication();
        // Without -Dsound the property is null and the activity starts with no extra.
        View screen = launch(System.getProperty("sound"));
        System.out.println("Screen: " + text(screen, R.id.playerTitle) + " | "
                + text(screen, R.id.playerArtist) + " | " + text(screen, R.id.playerState));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // bigContentView is a RemoteViews; applying it inflates the expanded layout into real
            // views so its title and artist can be read.
            View expanded = n.bigContentView.apply(ctx, new FrameLayout(ctx));
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | expanded: "
                    + text(expanded, R.id.notificationTitle) + " | " + text(expanded, R.id.notificationArtist));
        }
    }
}
