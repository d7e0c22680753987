/*
 * Plays a list of Sound asset files through a MediaPlayer subclass and mirrors playback in an
 * ongoing notification. init or loadTrack opens the current asset, reads title, artist and cover
 * art with a MediaMetadataRetriever into the shared RemoteViews, then prepares playback and starts
 * or resumes it. next, back and onCompletion move currentSound according to shuffle and repeat
 * mode and then call loadTrack. The static started flag records whether playback is running and is
 * read both by loadTrack and by the nested SwitchButtonListener, which maps notification button
 * broadcasts onto the OnButtonsClickListener calls. A MusicPlayerListener must be set before track
 * or state changes, since those paths call it without a null check.
 */
package com.dorbenia.gunmodsforminecraft.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorbenia.gunmodsforminecraft.R;
import com.dorbenia.gunmodsforminecraft.activities.MediaPlayerActivity;
import com.dorbenia.gunmodsforminecraft.db.tables.items.Sound;
import com.dorbenia.gunmodsforminecraft.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Turns each notification button action into a call on the statically stored listener; the
     * play button toggles between stopPlay and startPlay by reading the outer class's started
     * flag, and other actions are only logged.
     */
    public static class SwitchButtonListener extends BroadcastReceiver
    {
        /**
         * Static, so one listener serves every receiver instance; each MusicPlayer constructor
         * overwrites it, leaving only the newest player reachable from the buttons.
         */
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener buttonsClickListener) {
            clickListener = buttonsClickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(WIDGET_BUTTON))
            {
                if(started) {
                    if(clickListener != null) {
                        clickListener.stopPlay();
                    }
                }
                else
                {
                    if(clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            }
            else if(intent.getAction().equals(WIDGET_BUTTON_NEXT))
            {
                if(clickListener != null) {
                    clickListener.next();
                }
            }
            else if(intent.getAction().equals(WIDGET_BUTTON_BACK))
            {
                if(clickListener != null) {
                    clickListener.back();
                }
            }
            else if(intent.getAction().equals(WIDGET_BUTTON_CLOSE))
            {
                // The close button maps to pause, which also cancels the notification.
                if(clickListener != null) {
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT",intent.getAction());
        }

    }

    /**
     * Static and shared by all instances: set by start and startPlay, cleared by stop, pause,
     * stopPlay and by reaching the list end in NO_REPEATE mode; loadTrack reads it to decide
     * whether a newly loaded track starts.
     */
    private static boolean started = false;
    private NotificationManager mNotificationManager;
    private final Context context;
    public static final String WIDGET_BUTTON = "com.dorbenia.gunmodsforminecraft.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.dorbenia.gunmodsforminecraft.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.dorbenia.gunmodsforminecraft.WIDGET_BUTTON_CLOSE";
    public static final String WIDGET_BUTTON_BACK = "com.dorbenia.gunmodsforminecraft.WIDGET_BUTTON_BACK";
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    public static final int NO_REPEATE = 0;
    /**
     * Expanded notification layout; loadTrack and init write title, artist and cover into it, and
     * play-state changes swap the play/pause image before the notification is re-posted.
     */
    private RemoteViews view;
    /**
     * Index into sounds of the track to load; next, back, onCompletion and selectSound keep it
     * within 0..sounds.size()-1 for a non-empty list.
     */
    private int currentSound = 0;
    private int repeateMode = NO_REPEATE;
    private MusicPlayerListener musicPlayerListener;
    public boolean shuffleEnabled;
    private List<Sound> sounds;
    private String track;
    /**
     * Kept after loading so getMediaMetadataRetriever can expose it; loadTrack releases the
     * previous one before creating a new one.
     */
    private MediaMetadataRetriever mmr;
    private String artist;
    private String name;
    private PendingIntent resultPendingIntent;
    /**
     * Built only by addNotification16, so re-posting it in stopPlay, startPlay or onCompletion
     * relies on start having run at least once on API 16 and above.
     */
    private Notification musicNotification;
    private Random r;

    /**
     * Registers this instance as the static button listener, prepares a PendingIntent that opens
     * MediaPlayerActivity with its parent back stack, and creates the notification RemoteViews
     * once for reuse.
     */
    public MusicPlayer(Context ctx) {
        r = new Random();
        shuffleEnabled = false;
        context = ctx;
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);
        SwitchButtonListener sw = new SwitchButtonListener();
        SwitchButtonListener.setListener(this);
        ctx.registerReceiver(sw, new IntentFilter());
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        view = new RemoteViews(context.getPackageName(),
                R.layout.player_notification);
    }

    /**
     * Chooses the next track when one ends; shuffle takes precedence over REPEATE_ALL and
     * NO_REPEATE, so with shuffle on, playback never stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // single track repeat is handled by looping
        if (repeateMode == SINGLE_TRACK_REPEATE) {
            return;
        }
        if(shuffleEnabled) {
            // Random index across the whole list, so the just-finished track can be picked again;
            // with one sound it always is.
            currentSound = r.nextInt(sounds.size());
            try {
                loadTrack();
                musicPlayerListener.onTrackChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            switch (repeateMode) {
                case NO_REPEATE:
                    // For example, with 3 sounds, finishing index 1 loads index 2, and finishing
                    // index 2 falls to the else branch.
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // End of the list: rewind to the first track but clear started first, so
                        // loadTrack prepares it without starting and the player rests paused at
                        // index 0.
                        currentSound = 0;
                        started = false;
                        try {
                            loadTrack();
                            // Only API 16 and above use the expanded layout, so only there is the
                            // button image switched back to play and the notification re-posted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
                                mNotificationManager.notify(0, musicNotification);
                            }
                            // Reported as paused so the UI can show the play state.
                            musicPlayerListener.onStateChanged(true);
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REPEATE_ALL:
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // REPEATE_ALL wraps to index 0 and, since started is still true, loadTrack
                        // starts it immediately.
                        currentSound = 0;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Unknown modes with shuffle off do nothing, leaving the player idle at the
                // finished track.
                default:
                    break;
            }
        }
    }

    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty(){
        if(sounds.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Linear search for the first sound whose id equals soundId; if none matches, currentSound
     * keeps its previous value.
     */
    private void selectSound(String soundId) {
        for(int i = 0; i< sounds.size(); i++)
        {
            if(sounds.get(i).getSoundId().equals(soundId))
            {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches playback to sounds[currentSound] on a player that may already hold a track; unlike
     * init it resets the player first, and it starts the new track only when started is true, so a
     * paused player stays paused and a playing one continues.
     */
    private void loadTrack() throws IOException {
        // The Sound value is used as a path inside the app's assets; a missing file throws
        // IOException, which the callers catch and print.
        AssetFileDescriptor descriptor = context.getAssets().openFd(sounds.get(currentSound).
                getValue());
        if(mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // reset returns the player to the idle state, which MediaPlayer requires before
        // setDataSource can be called again.
        reset();
        setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        // prepare is synchronous, so the track is ready once this returns; the descriptor is
        // closed only after it.
        prepare();
        descriptor.close();
        setName();
        // Embedded cover art is decoded into the notification; without it the default disk image
        // is shown.
        byte[] artBytes = mmr.getEmbeddedPicture();
        if(artBytes!=null)
        {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover,bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        if(started) {
            start();
        }
    }

    /**
     * First-time load and start: selects the sound with the given id unless it is null or empty,
     * fills metadata and notification content, then prepares and always starts. It calls
     * setDataSource without reset, so the player must still be idle, as right after construction;
     * sounds must be non-empty or get throws.
     */
    public void init(String sound) throws IOException {
        if(!TextUtils.isEmpty(sound)) {
            selectSound(sound);
        }
        AssetFileDescriptor descriptor = context.getAssets().openFd(sounds.get(currentSound).
                getValue());
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The name must be built before start, since start puts it into the notification text.
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();
        if(artBytes!=null)
        {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover,bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        prepare();
        descriptor.close();
        setVolume(1, 1);
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Replaces empty or null metadata with placeholders before joining; e.g. artist null and track
     * Rain give Unknown artist - Rain. The placeholders are written back to the fields, so the
     * notification text views show them too.
     */
    public void setName() {
        if(TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if(TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        this.name = artist + " - " + track;
    }

    /**
     * onStateChanged(true) is sent on pause and on stopping at the list end, false when playback
     * resumes; onTrackChanged follows each track switch.
     */
    public interface MusicPlayerListener {
        void onStateChanged(boolean paused);
        void onTrackChanged();
    }

    /**
     * Only SINGLE_TRACK_REPEATE turns MediaPlayer looping on; every other value, including unknown
     * ones, disables it.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    public void enableShuffleRepeate(boolean shuffleEnabled) {
        this.shuffleEnabled = shuffleEnabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Every start, including each one from loadTrack, rebuilds and re-posts the notification under
     * id 0, replacing the previous one so it shows the new track's name.
     */
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    /**
     * Expanded notification with play, next, close and back buttons. Each PendingIntent uses
     * request code 0, yet they stay distinct because their Intent actions differ. The play button
     * image is set to pause because this runs only from start.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        Intent buttonIntent = new Intent(WIDGET_BUTTON);
        PendingIntent btnPendingIntent = PendingIntent.getBroadcast(context, 0,buttonIntent,0);
        view.setOnClickPendingIntent(R.id.notificationPlay,btnPendingIntent);

        buttonIntent = new Intent(WIDGET_BUTTON_NEXT);
        btnPendingIntent = PendingIntent.getBroadcast(context, 0,buttonIntent,0);
        view.setOnClickPendingIntent(R.id.notificationNext,btnPendingIntent);

        buttonIntent = new Intent(WIDGET_BUTTON_CLOSE);
        btnPendingIntent = PendingIntent.getBroadcast(context, 0,buttonIntent,0);
        view.setOnClickPendingIntent(R.id.notificationClose,btnPendingIntent);

        buttonIntent = new Intent(WIDGET_BUTTON_BACK);
        btnPendingIntent = PendingIntent.getBroadcast(context, 0,buttonIntent,0);
        view.setOnClickPendingIntent(R.id.notificationBack,btnPendingIntent);

        musicNotification = new NotificationCompat.Builder(
                context).setSmallIcon(R.drawable.player).setContentTitle("Now playing:"
                ).setTicker(name).setContentText(name).setContentIntent(resultPendingIntent).setOngoing(true).build();
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Pre-16 variant: a plain ongoing notification with only the track name and the tap action,
     * and no buttons.
     */
    private void addNotification() {
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Removes this app's notifications before stopping; a stopped MediaPlayer must be prepared
     * again before it can play.
     */
    @Override
    public void stop() {
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Full pause used by the close button: removes the notification entirely, unlike stopPlay,
     * which keeps it visible with a play icon.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Moves forward with wrap-around, e.g. with 3 sounds index 2 goes to 0, or to a random index
     * when shuffle is on; loadTrack keeps the current play state. sounds must be non-empty, as
     * nextInt(0) throws.
     */
    @Override
    public void next() {
        if(shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if(currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Mirror of next: index 0 wraps to the last sound, e.g. to index 2 of 3.
     */
    @Override
    public void back() {
        if(shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if(currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Calls super.start rather than the overridden start, so the existing notification only gets
     * the pause image instead of being rebuilt.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Pauses via super.pause to skip the override's cancelAll, keeping the notification posted
     * with its play image so playback can be resumed from it.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }
}
