package com.vellano.g.ade.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's one player, shared by the playlist screens. Screens bind to it and hand it their
 * playlist, send it start intents (play, pause, stop, next, previous) and follow it through local
 * broadcasts. It plays a track from the bundled assets, from its downloaded copy in the offline
 * cache, or from its url, and stays in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PLAY = "com.vellano.g.ade.offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.vellano.g.ade.offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.vellano.g.ade.offline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.vellano.g.ade.offline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.vellano.g.ade.offline.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.vellano.g.ade.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.vellano.g.ade.offline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.vellano.g.ade.offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.vellano.g.ade.offline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.vellano.g.ade.offline.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.vellano.g.ade.offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.vellano.g.ade.offline.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.vellano.g.ade.offline.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.vellano.g.ade.offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.vellano.g.ade.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.vellano.g.ade.offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.vellano.g.ade.offline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.broadcast.ERROR";
    /**
     * The cache file every screen makes current in AudioCacheService; its map is registered under
     * this name.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running instance, for the playlist managers' static calls; null while none runs.
     */
    private static AudioService runningService;

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public int playerType;
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean autoResume;
    /**
     * Pause was asked for while the track was preparing: onPrepared leaves it paused.
     */
    private boolean pauseWhenPrepared;
    /**
     * A download-and-play request for a playlist this service does not hold: the track is played
     * once the playlist manager has loaded that playlist.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * The manager's load intent of the pending playlist, kept to be sent once more.
     */
    private PendingIntent pendingLoadIntent;

    /**
     * Called by a playlist manager, on its worker thread, after it loaded a playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager after an expansion, with the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((runningService != null) && (playlist != null)) {
                    runningService.takeOver(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                moveToNext();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    playCurrentOrStop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A play intent naming a playlist this service does not hold (a download finished after its
     * screen went away) has the manager load that playlist first; takeOver then plays the track.
     */
    private void onPlayIntent(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((this.playlist == null) || !playlistId.equals(this.playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    this.pendingPlaylistId = playlistId;
                    this.pendingIndex = index;
                    this.pendingLoadIntent = loadIntent;
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        play(index);
    }

    /**
     * A newly loaded or expanded playlist replaces the one held when it is the same playlist and
     * still holds the track in play, which keeps playing; a playlist without that track is not
     * taken. Nor is one without the pending track: the load is sent once more, and the manager,
     * which saves an expansion before it takes its next intent, then loads the expanded playlist.
     */
    private void takeOver(final Playlist loaded) {
        if ((this.pendingPlaylistId != null) && this.pendingPlaylistId.equals(loaded.id)) {
            if (!loaded.isValidIndex(this.pendingIndex)) {
                try {
                    if (this.pendingLoadIntent != null) {
                        this.pendingLoadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                this.pendingLoadIntent = null;
                return;
            }
            this.pendingPlaylistId = null;
            setPlaylist(loaded);
            play(this.pendingIndex);
            return;
        }
        if ((this.playlist == null) || !this.playlist.isSamePlaylist(loaded) || (this.currentItem == null)) {
            return;
        }
        final int index = loaded.indexOfUrl(this.currentItem.url);
        if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
            setPlaylist(loaded);
        }
    }

    /**
     * Resumes when the track at the index is the one paused; otherwise starts it. An index outside
     * the playlist plays its first track.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            index = 0;
        }
        if (!this.playlist.isValidIndex(index)) {
            return;
        }
        this.playlist.setCurrentIndex(index);
        final AudioItem item = this.playlist.getItem(index);
        if ((this.state == PlaybackState.Paused) && item.matches(this.currentItem)) {
            this.player.start();
            setState(PlaybackState.Playing);
        } else {
            start(item);
        }
    }

    private void playCurrentOrStop() {
        if ((this.playlist != null) && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
            start(this.playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Prepares the track asynchronously; onPrepared starts it, unless pause was asked for meanwhile.
     */
    private void start(final AudioItem item) {
        releasePlayer();
        this.currentItem = item;
        this.pauseWhenPrepared = false;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                this.streaming = false;
                final AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + item.url);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                final String path = getCachedPath(item.url);
                this.streaming = (path == null);
                this.player.setDataSource(this.streaming ? item.url : path);
            }
            this.player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    /**
     * The downloaded copy's path when the offline cache holds a usable one, else null.
     */
    private static String getCachedPath(final String url) {
        final AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        return ((map != null) && map.isReady(url)) ? map.getFilePath(url) : null;
    }

    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Preparing) {
            this.pauseWhenPrepared = true;
        }
    }

    /**
     * Ends playback; the service ends too once no screen is bound to it.
     */
    private void stop() {
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.streaming = false;
    }

    /**
     * Reports the failed track: the screens show the message as the title.
     */
    private void fail() {
        final String title = this.currentItem.title;
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, title)));
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (this.pauseWhenPrepared) {
            setState(PlaybackState.Paused);
            return;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Repeat ONE_TRACK plays the track again; otherwise the playlist moves on (in its shuffled
     * order when shuffled; after the last track it wraps under ALL_TRACKS and stops under OFF).
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mediaPlayer.start();
            return;
        }
        moveToNext();
    }

    /**
     * A screen may have handed over no playlist (null) while a track was playing; playback then
     * stops.
     */
    private void moveToNext() {
        if (this.playlist != null) {
            this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        }
        playCurrentOrStop();
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail();
        return true;
    }

    /**
     * Keeps the playlist's state in step, tells the screens, and keeps the service in the
     * foreground with its notification while it plays.
     */
    private void setState(final PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        send(intent);
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Paused) {
            stopForeground(false);
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private void send(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Names the track; a tap reopens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText());
        if ((this.playlist != null) && (this.playlist.ownerClassName != null)) {
            final Intent intent = new Intent().setClassName(this, this.playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * With auto-resume on, a playlist handed to a stopped player starts at its current track.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = this.state;
            if (this.autoResume && isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * True once the track is loaded (playing or paused), until it stops.
     */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /**
     * True while the track plays from its url rather than from a bundled or downloaded file.
     */
    public boolean isStreaming() {
        return this.streaming;
    }

    /**
     * In milliseconds; -1 while no track is loaded.
     */
    public int getCurrentPosition() {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while no track is loaded.
     */
    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    public void seekTo(final int millis) {
        if (isPrepared()) {
            this.player.seekTo(millis);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    /**
     * The title of the track in play, or "" when there is none.
     */
    public String getNowPlayingText() {
        return (this.currentItem != null) ? this.currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }
}
