/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a player bar with play, pause,
 * previous, next, shuffle and repeat controls, and per-row context menus for ringtones, sharing,
 * track info, caching and playback. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers. onStop saves an expandable playlist, cancels the cache sync and
 * undoes each binding and registration. The playlist is either built at once from string-array
 * resources in onCreate or loaded or expanded by Audio480385_PlaylistManager; that manager's
 * broadcasts replace the `playlist` field, hand it to the service and restart CacheSyncTask.
 * Playback commands go to the service as startService intents, and state, position and text
 * changes come back as broadcasts that redraw the bar only while the service holds this screen's
 * playlist.
 */
package com.vellano.g.ade.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player bar buttons and as the adapter's row-click and
 * context-menu callback, so the adapter created in refreshTrackList reports taps and builds row
 * menus through this activity.
 */
public class Audio480385 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean legacyLayout = true;
    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from AudioTypes.defaultId; both share paths pass it to
     * AudioTypes.nameOf for the fallback text when no track text is available.
     */
    int appLabelRes = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both service references are taken from the binder in their ServiceConnection and stay null
     * until that bind completes, so the code that uses them tests for null first.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * The screen's own playlist. It is replaced when the playlist manager reports a load or an
     * expansion, and onServiceConnected swaps in the service's instance when both are the same
     * playlist; comparisons with the service go through isSamePlaylist.
     */
    private Playlist playlist;
    private AudioCacheApi pendingLoad;
    /**
     * The running CacheSyncTask, if any; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop's unbind; together with
     * serviceBinding it keeps onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast assumes the binder is a ServiceBinder; audioService is still tested for
            // null in the steps below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The bar is redrawn as soon as the service is known, before the playlist handoff,
            // because updatePlayerUi relies on isPlayingThisPlaylist and that needs audioService
            // set.
            updatePlayerUi();

            // Restores the paused look on bind: the elapsed time blinks, as it does after a Paused
            // state broadcast in AudioServiceReceiver.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                // If the service already holds a non-empty list that is the same playlist, the
                // screen adopts the service's instance so both work on one object, and the adapter
                // is pointed at it. A different non-empty list in the service is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // With no list, or an empty one, in the service, this screen's playlist is
                    // handed over so later play commands have tracks to index.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // A track asked for by the launch intent plays once here, then both auto-play
                // markers are cleared so refreshTrackList does not start it again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are drawn from the saved preferences, which win over the
            // modes stored in either playlist.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * True when the track resources need the playlist manager to build the list, as
     * Playlist.isExpandable reports; then onStop saves the list and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps its refresh item; set for expandable playlists and
     * carried across recreation in the bundle.
     */
    private boolean needRefresh;
    /**
     * Asks for track 0 to play once service and playlist both exist, when no specific track was
     * requested; refreshTrackList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Names the cache's working file, loads this screen's cache index when it is not yet
            // loaded, then starts a sync so rows show the current download state.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set here as well as from bindService's return value in onStart, so it is true once
            // the connection is live.
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio480385_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The pending load reference is dropped along with the binding flag, since it belongs
            // to the lost connection.
            cacheBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Refresh action from the options menu; null until the menu is built, which is why
     * startRefreshAnimation defers through progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for before refreshItem existed;
     * onCreateOptionsMenu starts it then, and the bundle carries it across recreation.
     */
    private boolean progressPending;
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be open. It is saved in the bundle; a restored
     * true makes onCreate load the playlist file with max age 0, and onPrepareDialog fills dialog
     * 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The ringtone request waiting on a permission: the code is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingTrack is the row. Both return to -1 once the request is
     * carried out, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private int swatchColor;
    /**
     * One toast reused by showToast, so each new hint updates the same toast rather than creating
     * another.
     */
    private Toast toast = null;
    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These track info fields are set by fillTrackInfo, saved by onSaveInstanceState and read back
     * in onCreate, so dialog 2 can be refilled after the screen is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 shows; it is saved as a
     * Parcelable, and a restored value makes onCreate load the playlist file with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The lookup task started in onPrepareDialog; the progress dialog's cancel and onDestroy both
     * cancel it.
     */
    LoadTask infoTask;
    /**
     * Compared in isNewUrl: a live stream whose url equals it skips the metadata fetch and shows
     * empty info. It is saved and restored under the "LastBad7Html" key; volatile because lookups
     * work with it across threads.
     */
    volatile String lastBadUrl;
    /**
     * Tints for active controls and inactive indicators; both start as the same white with alpha
     * 0xDF until applyThemeColors resolves them from the theme or the toolbar swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * These views are looked up lazily by their setters and by updatePlayPauseButtons; onStop
     * clears titleView and seekBar so the next lookup finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private boolean cacheBound;
    /**
     * Set when a bindService call is made and cleared only in onStop; with serviceBound it stops
     * onStart from binding again while a bind is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches that all start enabled. The first four are checked both when a row menu is
     * built and when its entry is chosen; shareMenuEnabled decides whether the toolbar share
     * action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The last text given to setTrackTitle, saved across recreation; it is compared with
     * R.string.no_track to tell whether a real title is showing.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. stopTimeBlink forces
     * it visible, so it never stays hidden after a stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so with the initial false the first tick
                // hides the label and the next shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * UI thread and may change dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays: each run copies the position to the seek bar
     * and elapsed label and reposts itself only if the service is still playing, so polling ends
     * on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means unknown; the bar gets the raw value while the label
                    // shows 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The display rotation read in onCreate, -1 until then.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Lower-cases the type prefix and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Wraps TimeFormatter.format so the listeners and the poller format positions the same way as
     * updatePlayerUi.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for the error toasts. Any type other
     * than ringtone, notification or alarm throws IllegalArgumentException, so callers must pass
     * one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int type = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", followed by a space and the url when the item is
     * shareable. An item with no title falls back to its url alone, and the result is always
     * wrapped in R.string.listening_to.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of album, artist and year is present,
                // and commas separate only the parts that are present; album "A" with year "2001"
                // gives " (A, 2001)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    nowPlaying += " (";
                    if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveArtist)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        nowPlaying += artist;
                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // A shareable item adds its url, so the recipient gets the address as well as the
                // title.
                if (item.isShareable())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            }
            else
            {
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Parks the request in the pending fields so it survives the permission round trip, then asks
     * for external storage write access (explaining first when Android wants a rationale) or, when
     * access is already granted, sets the sound at once. After a request,
     * onRequestPermissionsResult finishes the work with pendingTrack.
     */
    private void setRingtoneWithPermission(int permissionCode, int trackIndex)
    {
        pendingRequestCode = permissionCode;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write the file
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The listener runs after this method has returned, so it reads
                                // the request code from the field rather than the argument.
                                ActivityCompat.requestPermissions(Audio480385.this,
                                        permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio480385.this,
                        permissions, permissionCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (permissionCode)
            {
                case 1:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after the direct path too, so a later onActivityResult or permission result
            // does not repeat the request.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge is in
     * milliseconds, so 86400000 allows a file up to one day old and 0 comes from a restore with
     * track info pending. Its broadcasts are handled in PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.vellano.g.ade.offline.Audio480385.PlaylistManager.action.LOAD",
                null, this, Audio480385_PlaylistManager.class);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", "Audio480385_playlist.json");
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * False for a null url or for one equal to lastBadUrl; a live stream gets a metadata fetch
     * only when this is true.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list position and
     * playback state go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.vellano.g.ade.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, so refreshTrackList
     * can scroll back to it, plus the playlist's playback state and current index. commit writes
     * synchronously; this runs from onPause and before a refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the shuffle mode name from getPrefs, defaulting to SEQUENTIAL when nothing is stored.
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant. The playlist, service and SEQUENTIAL fallbacks below apply only while result is
     * still null, which only a null prefs object leaves.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * icon, stores the choice and shows the hint. The order is reshuffled only on entering
     * SHUFFLE; switching to SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String hint)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when there is no screen playlist
                // or its tracks differ from the one just shuffled above; a list with the same
                // tracks is left in its current order.
                if ((playlist == null) || !audioPlaylist.hasSameTracks(playlist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((hint != null) && (hint.length() > 0))
        {
            showToast(hint);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressPending is set
     * so onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the player bar from the service, looking the seek bar up again each time. While the
     * service holds this playlist, seeking is enabled and, once prepared, position, duration and
     * the one-second poll start; otherwise the bar resets to 0:00 with the no-track title, stops
     * the blink and redraws the rows.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached,
                    // nothing was shown yet, or the no-track text is showing; playTrackAt and
                    // onStop clear titleView to force this refresh.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int progress = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown and is shown as 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Controller touch listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. The service seeks only while it holds this
                        // playlist, and the elapsed label follows the thumb whenever the service
                        // is bound.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }
                });

                // The listener is installed on every redraw, replacing the previous one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    // This must be called on the UI thread
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item and that item is not a live stream, then passes the item, the playlist folder and the
     * type to SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType)
    {
        boolean can = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            can = true;
        }

        if (can)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (!item.source.isLiveStream())
                    {
                        // A device without telephony can still get notification and alarm sounds;
                        // only TYPE_RINGTONE is refused there.
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                    else
                    {
                        String type = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService()
    {
        boolean has = false;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
        {
            has = true; // Just guess.
        }
        else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            has = true;
        }

        return has;
    }

    /**
     * From Android 6.0 (API 23) WRITE_SETTINGS is granted on a system settings screen and checked
     * with Settings.System.canWrite; on earlier versions this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean can = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        else
        {
            can = true;
        }

        return can;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the `which` argument;
     * cancelListener covers a dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Explains the need, then on OK opens the system screen where the user grants WRITE_SETTINGS
     * to this package. The answer returns to onActivityResult with request code 50, which rechecks
     * canWriteSettings and resumes the parked request.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex)
    {
        pendingRequestCode = permissionCode;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the Android permissions settings screen
                                String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                                Intent intent = new Intent(action);
                                // The package: URI selects this app's own entry on the settings
                                // screen.
                                Uri uri = Uri.parse("package:com.vellano.g.ade.offline");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textTint of -1 means no colour was supplied: the active tint then comes from the toolbar
     * theme attribute, or keeps its current value when the theme lacks one. Buttons, title and
     * times get the active tint; shuffle and repeat indicators get the inactive one.
     */
    private void applyThemeColors(int textTint)
    {
        int attr;

        if (textTint == -1)
        {
            attr = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                textTint = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, attr));
                activeTint = textTint;
            }
        }
        else
        {
            activeTint = textTint;
        }

        // The inactive tint starts equal to the active one and is derived from it through the
        // toolbar theme when that attribute exists.
        inactiveTint = activeTint;
        attr = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon with the active tint applied after the switch.
     * Any other value sets the plain inactive icon and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            int color = 0;

            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;

                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String hint)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((hint != null) && (hint.length() > 0))
        {
            showToast(hint);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive tint; SHUFFLE keeps whatever drawable is
     * set and applies only the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            int color = 0;

            switch (mode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;

                case SHUFFLE:
                    color = activeTint;
                    break;

                default:
                    ib.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both icons follow the saved preferences rather than either playlist's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Fills the dialog fields. With real Shoutcast data the title gets the current song after a
     * blank line (title "Radio" and song "News" give "Radio", an empty line, then "News") and a
     * block lists server status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared here, so dialog 2 hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup: the task state is cleared at once and the dialog work is posted to the
     * main-thread handler, so the dialogs change on the UI thread whatever thread called this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Drops progress dialog 3, fills the fields, opens at the top, marks the info as
            // showing, then shows dialog 2, which onPrepareDialog fills from those fields.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup, so no task or pending item is left behind.
     */
    void endTrackInfoLookup()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the info dialog, so the next showDialog(2) builds it afresh from the trackInfo fields.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(2);
    }

    /**
     * The next info dialog opens at its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Needs the cache service bound and a non-empty path before it asks the file system;
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(path).exists();
    }

    /**
     * Sets the index on this screen's playlist, hands the playlist to the service and sends the
     * play action with that index. The item is looked up only through the adapter, so nothing is
     * sent before refreshTrackList has set an adapter, when getItem returns null or before the
     * service is bound.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updatePlayerUi take the title from the service.
            titleView = null;

            // When no binding exists yet, binding with the same intent delivers the connection
            // later and onServiceConnected redraws the bar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Looks the label up on first use and caches it; when the view is missing the text is simply
     * dropped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void startTimeBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Forces the label visible after stopping, whatever phase the blink was in; nothing happens
     * while the label has not been looked up.
     */
    private void stopTimeBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action and item ids carry the row, which onContextItemSelected reads
     * back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid row or missing
     * playlist gives an empty menu, the info entry needs an item, and the ringtone entry also
     * needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int rowIndex)
    {
        if ((playlist == null) || !playlist.isValidIndex(rowIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(rowIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio480385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission now holds
     * and a request is parked, it resumes through setRingtoneWithPermission, which may still ask
     * for storage access; if not, the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrack != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id. Play, pause and stop go to the service as
     * intents; previous and next go to the service only while it holds this playlist, and
     * otherwise just move this playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands over this screen's playlist and plays its current index, or 0 without a
        // playlist; nothing happens before the service is bound.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX", index);
                intent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingThisPlaylist is true only with audioService non-null, so the service calls
            // in this branch need no extra check.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes, and the saved preference rather than the
            // playlist field decides which mode is current.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            Playlist.RepeatMode mode = getSavedRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row and the group id the action, as set in onCreateTrackContextMenu;
     * a -1 row and unknown groups go to the superclass. Each known group returns true, even when a
     * guard stops its action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int rowIndex = item.getItemId();
        if (rowIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Groups 1 to 3 share one path: without WRITE_SETTINGS the request is parked and the
            // settings screen is offered, otherwise storage permission is checked next.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, rowIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, rowIndex);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, rowIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, rowIndex);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, rowIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, rowIndex);
                    }
                }
                return true;

            // Shares describeNowPlaying's text, or the app-type fallback when it is empty, as a
            // plain-text ACTION_SEND intent; a missing playlist or item shows an error toast
            // instead.
            case 4:
                if (shareEnabled)
                {
                    String text = "";
                    int messageId = 0;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null)
                        {
                            text = describeNowPlaying(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AudioTypes.nameOf(this, appLabelRes));
                            }
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                    }

                    if (messageId != 0)
                    {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(intent);
                    }
                }
                return true;

            // Both branches park the row's item and open progress dialog 3; onPrepareDialog then
            // starts the lookup that fits a live stream or a stored track.
            case 6: // Track Info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null)
                    {
                        if (!audioItem.source.isLiveStream())
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                        else
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                return true;

            // Download with auto-play: an intent that plays this row, carrying the playlist id,
            // manager prefix, title and a pending playlist-load intent, is wrapped in a
            // PendingIntent and given to the cache service, directly when bound or through a
            // DOWNLOAD intent otherwise.
            case 11: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    // Do not download live streams
                    if ((audioItem != null) && audioItem.canCache() && !audioItem.source.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so the play and load intents of different
                        // downloads stay distinct instead of replacing one another.
                        int notificationId = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.vellano.g.ade.offline.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio480385_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.vellano.g.ade.offline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio480385_PlaylistManager.createLoadIntent(this, "Audio480385_playlist.json");
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId,
                                playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY", true);
                            intent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Quick download makes the same checks but passes no auto-play intent; the fallback
            // intent sends AUTOPLAY false.
            case 12: // Quick Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    // Do not download live streams
                    if ((audioItem != null) && audioItem.canCache() && !audioItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: // Cancel Download
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            // Play and Resume both go through playTrackAt with the row index.
            case 14:  // Play
            case 15:  // Resume
                playTrackAt(rowIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and Stop act only when the service holds this playlist and the row is its
            // current track, so a menu opened on another row does not touch what is playing.
            case 16: // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Mark Played rewinds: when the row is the service's current track, playback seeks to
            // 0, and the cache's stored progress for the row's url is set to 0 when the cache is
            // bound. Rows redraw if either step ran.
            case 18: // Mark Played
                if ((audioService != null) && (playlist != null))
                {
                    boolean redraw = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.urlAt(rowIndex), 0);
                        }
                        redraw = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.urlAt(rowIndex), 0);
                        redraw = true;
                    }

                    if (redraw)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Removes the cached file for the row's url, directly when the cache is bound or
            // through a DELETE intent otherwise.
            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the player bar and the list, restores state from the bundle, then obtains the
     * playlist: built at once from resources when it needs no expansion, or requested from the
     * playlist manager otherwise. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480385_activity_title);

        // The controls stub is inflated in place; with NO_ID as the inflated id, the inflated
        // layout keeps the id from its own root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each bar button reports to onClick, which dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            appLabelRes = AudioTypes.defaultId(this);
        }

        boolean delayTrackList = false;

        // Track info state is restored first. An open info dialog or a pending lookup sets
        // delayTrackList, which in the expandable branch below loads the playlist file with max
        // age 0.
        if (savedInstanceState != null)
        {
            delayTrackList = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = delayTrackList;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                delayTrackList = true;
            }

            // Track Info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before any service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            // -1 means the launch did not ask for a track, or the screen is being recreated.
            // onServiceConnected or refreshTrackList plays it once the service and playlist both
            // exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new request is sent; the running load's
        // broadcasts are awaited instead.
        if (!Audio480385_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480385_track_types, R.array.Audio480385_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is one day, the maximum age of the saved playlist file accepted on a
                // normal start.
                long invalidationTime = 86400000L;
                if (showingTrackInfo || delayTrackList)
                {
                    invalidationTime = 0;
                }
                loadPlaylistFile(invalidationTime);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key and ownerClassName appear in expandPlaylist, so both routes give the
                // playlist the same identity fields.
                builder.key = "Audio480385/playlist_911139_647135_480385";
                Playlist.Builder tracks = builder.withTracks(this, R.array.Audio480385_track_files,
                        R.array.Audio480385_track_titles, R.array.Audio480385_track_descriptions,
                        R.array.Audio480385_track_types);
                // Modes come from saved preferences, so a rebuilt list keeps the user's shuffle
                // and repeat choice.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // audioService is always null during onCreate, so refreshTrackList only sets the
                // adapter and scroll position; auto-play waits for onServiceConnected.
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh launch during a load, the expandable flag and refresh item are decided
            // here; a restore keeps the values read from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480385_track_types,
                        R.array.Audio480385_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio480385_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // With -1, colours come from the toolbar theme until onToolbarSwatchReady supplies a text
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in trackInfoView and dialog 3 is an indeterminate progress dialog
     * during a lookup. The activity caches managed dialogs after the first showDialog, which is
     * why removeDialog is used elsewhere to force a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // Track Info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: // Getting Track Info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog interrupts the lookup and drops the
                        // dialog, but only while a task is recorded.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar with its icon when enabled, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefresh is set, and an animation asked for before
        // the menu existed starts now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    /**
     * Cancels a running info lookup, interrupting it, and drops the service reference; the service
     * bindings themselves are released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A false `handled` sends the item on to the superclass as well; shuffle items always pass
     * through after applying the mode, and repeat items only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case (R.id.shuffle_mode_on):
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case (R.id.shuffle_mode_off):
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case (R.id.repeat_mode_off):
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case (R.id.repeat_mode_single):
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case (R.id.repeat_mode_all):
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case (R.id.refresh):
            {
                // Refresh saves the list position first, then asks the manager to rebuild the
                // playlist from resources.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case (R.id.goto_current_track):
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            }

            // Prefers what the service is playing: its now-playing text, unless empty or the
            // no-track text, plus the current item's url when shareable. Without a prepared
            // service the playlist's current item is described instead, and an empty result falls
            // back to the app-type name.
            case (R.id.share):
            {
                String text = "";

                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && current.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += current.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            AudioTypes.nameOf(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case (R.id.stop):
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // When the superclass handles the item, true is returned; otherwise the local `handled`
        // value is.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return handled;
    }

    /**
     * The visible row is saved on every pause, so a later refreshTrackList scrolls back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills every section and hides the
     * heading, rule and text of each empty one; for 3 it starts the lookup that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track Info
            {
                // Filled only while showingTrackInfo is set and the dialog view exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    String s;

                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        s = trackInfoTitle;
                        if ((s == null) || (s.length() == 0))
                        {
                            s = getString(R.string.track_has_no_title);
                        }
                        title.setText(s);
                    }

                    // Artist, album and year follow the same pattern; fillTrackInfo clears these
                    // three, so they show only when restored state holds text for them.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null)
                        {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHeadingLine != null)
                        {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null)
                        {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHeadingLine != null)
                        {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null)
                        {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHeadingLine != null)
                        {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The Shoutcast block is non-empty only when fillTrackInfo received real
                    // Shoutcast data for a live stream.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeadingLine != null)
                        {
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastHeadingLine != null)
                        {
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHeadingLine != null)
                        {
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The saved scroll is applied by posting to the scroll view, so it
                                // runs after layout has given the content a height to scroll
                                // within.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionHeadingLine != null)
                        {
                            descriptionHeadingLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: // Getting Track Info
            {
                // The lookup depends on the item: a live stream fetches Shoutcast metadata unless
                // its url equals lastBadUrl, an asset opens a file descriptor inside the app
                // package, and any other track loads from its url. Each task gets a listener
                // holding this activity and the item, and infoTask records it for cancelling.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        if (isNewUrl(item.url))
                        {
                            pendingItem = item;

                            TrackListeners.DownloadListener callback = new ShoutcastInfoListener(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else
                        {
                            // A url matching lastBadUrl skips the fetch; the dialog opens with
                            // only the item's title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        InfoListener callback = new TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetLoadTask task = new AssetLoadTask(callback);
                            infoTask = task;
                            try
                            {
                                String url = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = url;
                                // The asset path joins folder and file name. Example: folder
                                // "tracks" and url "a.mp3" give "tracks/a.mp3". A null or empty
                                // folder (or no playlist yet, on a restore) leaves the url as is.
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    path = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the lookup is abandoned and
                                // ShowTrackInfoRunnable is posted to the handler instead.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            TrackLoadTask task = new TrackLoadTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // Without a pending item no lookup starts; NoTrackInfoRunnable is posted to
                    // the handler instead.
                    if (handler != null)
                    {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared, so the marks follow toolbar taps as well as menu choices.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int submenuItemId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    submenuItemId = R.id.shuffle_mode_off;
                }
                else
                {
                    submenuItemId = R.id.shuffle_mode_on;
                }

                MenuItem subitem = submenu.findItem(submenuItemId);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatsubmenu = repeatItem.getSubMenu();
            if (repeatsubmenu != null)
            {
                Playlist.RepeatMode repeat = getSavedRepeatMode();

                int submenuItemId = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subitem = repeatsubmenu.findItem(submenuItemId);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission results arrive with the request code 1, 2 or 3 passed in
     * setRingtoneWithPermission; a grant sets the matching sound for pendingTrack. The pending
     * fields are cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromPlaylist(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromPlaylist(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromPlaylist(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist checks the manager's status: an
     * EXPANDED list is expanded again and a SAVED one is reloaded with a one-day max age, while
     * other statuses change nothing. AdHelper.reset runs first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistManagerStatus status = Audio480385_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set when the activity is about to be recreated for a configuration change; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the track info fields, the refresh flags and the title text under
     * the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the live dialog only while it shows; otherwise no
        // value is written and onCreate restores the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View track = trackInfoView.findViewById(R.id.scrollview);
            if (track != null)
            {
                trackInfoScrollY = track.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache once, registers the three receivers once, then refreshes the
     * bar. onStop undoes each of these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The playback mode preference is read again on every start.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service when
        // it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.vellano.g.ade.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a bind that fails is tried again at
            // the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // The service's state, text, position, track and error broadcasts arrive through
            // LocalBroadcastManager, so only senders inside this app reach the receiver.
            IntentFilter filter = new IntentFilter("com.vellano.g.ade.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.vellano.g.ade.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters all three receivers and forgets the cached seek bar and
     * title view. Because no broadcasts arrive while stopped, onStart calls updatePlayerUi to
     * catch up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio480385_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopTimeBlink();
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone; the text colour always goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to build the playlist from the four string-array resources and to save it
     * to the JSON file once expanded. A playlist built here without the track arrays, but with the
     * same key, modes and owner, is registered first, and the refresh animation starts at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.vellano.g.ade.offline.Audio480385.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio480385_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio480385/playlist_911139_647135_480385";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager keeps the playlist in a static slot; PlaylistManagerReceiver reads the
        // result back through getLoadedPlaylist.
        Audio480385_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio480385_track_files);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio480385_track_titles);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio480385_track_descriptions);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio480385_track_types);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", "Audio480385_playlist.json");
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reconciles the current playlist's rows with the cache in the background; onStop cancels it.
     */
    private void startCacheSync()
    {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on the first call, otherwise points it at the current playlist, then
     * scrolls to the saved row. With both playlist and service present it plays the launch track,
     * or track 0 when autoPlayPending is set, and the request is consumed even when the service
     * state blocks it.
     */
    private void refreshTrackList()
    {
        if (recycler == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null)
        {
            recycler.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio480385));
        }
        else
        {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play goes ahead only while the service is stopped or is paused on a
                // different playlist. It never interrupts current playback.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * the check covers playlist identity only.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the service's playing position into a freshly loaded playlist before the service is
     * handed that playlist. If the service's list is neither equal to the field playlist nor the
     * same playlist as `newPlaylist`, this returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's list matches the screen's current playlist, the index
                // transfer is skipped and only the playback state carries over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index can be stale. Example: the index is 4, but
                    // `newPlaylist` holds another item at 4 than the one the service plays. In that
                    // case the item is found in `newPlaylist` by identity first, then by url. A
                    // result of -1 fails isValidIndex, and `newPlaylist` keeps its own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.vellano.g.ade.offline.Audio480385.PlaylistManager.action.SAVE",
                null, this, Audio480385_PlaylistManager.class);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", "Audio480385_playlist.json");

        Audio480385_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the player service's broadcasts. Any broadcast arriving while the service holds
     * another playlist, or none, is ignored, so playback started elsewhere does not change this
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.vellano.g.ade.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.vellano.g.ade.offline.extra.STATE");
                intent.getIntExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name and is parsed with valueOf.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the pause button and zeroes the position before the duration
                    // is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and blanks a real title, while the no-track text
                    // stays as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopTimeBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole bar, which also restarts the one-second poll.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so their play marks follow the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    // This must be called on the UI thread
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.vellano.g.ade.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.vellano.g.ade.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if ("com.vellano.g.ade.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track text. Text arriving while the service is stopped
                // and a real title shows is blanked, matching what the Stopped state does.
                String text = intent.getStringExtra("com.vellano.g.ade.offline.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.vellano.g.ade.offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.vellano.g.ade.offline.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.vellano.g.ade.offline.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the file system and the player on a
     * background thread: vanished files are marked unavailable, downloaded records are marked
     * available again or reset to NONE, queued items may start downloading, and the current item
     * gets PLAYING, STREAMING or PAUSED. It reads the activity's fields from the worker thread and
     * returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task keeps this reference until it finishes or
         * is cancelled.
         */
        Audio480385 activity;

        @Override
        protected final Object doInBackground(Object[] noparams)
        {
            // A missing playlist or unbound cache makes the pass change nothing and return false.
            Playlist currentList = activity.playlist;
            boolean changed = false;

            if ((currentList != null) && (activity.cacheService != null))
            {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // isCurrentItem only counts together with isCurrentPlaylist below; when the
                    // service holds another playlist, rows are compared with AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int counter = 0; (counter < size) && !isCancelled(); counter++)
                    {
                        AudioItem item = activity.playlist.getItem(counter);
                        if (item == null)
                        {
                            continue;
                        }

                        String playlistUrl = item.url;
                        boolean isCurrentItem = item.matches(current);

                        // Only rows with a downloaded record are reconciled here; any row can
                        // still get a play status further down.
                        if (activity.cacheService.isDownloaded(playlistUrl))
                        {
                            CacheItem cache = activity.cacheService.getCacheItem(playlistUrl);
                            // An available record keeps that mark only while caching is on and the
                            // cached file exists. Otherwise it is marked unavailable.
                            if (cache.available)
                            {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cache.path)))
                                {
                                    // File has been deleted, update cache item.
                                    activity.cacheService.setAvailable(playlistUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // User may have deleted the file.
                                if (cacheEnabled && activity.isCachedFilePresent(cache.path))
                                {
                                    activity.cacheService.setAvailable(playlistUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(playlistUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cache.state;
                            // Queued items start downloading only with auto-download on, and never
                            // for live streams or items that cannot be cached.
                            if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (item.canCache() && !item.source.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                activity.cacheService.setStatus(playlistUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player leaves the record as it
                        // is.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(playlistUrl, newStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the player bound, only file availability is reconciled; play marks
                    // are left untouched.
                    int size = activity.playlist.size();
                    for (int counter = 0; (counter < size) && !isCancelled(); counter++)
                    {
                        AudioItem item = activity.playlist.getItem(counter);
                        if (item == null)
                        {
                            continue;
                        }

                        String playlistUrl = item.url;
                        if (activity.cacheService.isDownloaded(playlistUrl))
                        {
                            CacheItem cache = activity.cacheService.getCacheItem(playlistUrl);
                            if (cache.available)
                            {
                                if (cacheEnabled && activity.isCachedFilePresent(cache.path))
                                {
                                    continue;
                                }
                                // File was deleted after the cache index was loaded.
                                activity.cacheService.setAvailable(playlistUrl, false);
                            }
                            else
                            {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                // User may have deleted the file.
                                if (cacheEnabled && activity.isCachedFilePresent(cache.path))
                                {
                                    activity.cacheService.setAvailable(playlistUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(playlistUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // True means the list needs notifyDataSetChanged on the UI thread
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; a true result redraws all rows unless the task was cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.vellano.g.ade.offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A load or expansion replaces the screen's playlist with the
     * manager's loaded one, applies the saved modes, moves the service's position into it, redraws
     * the list and icons and restarts the cache sync. A failed load falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service holds no list or
                // the old playlist, so the new one is handed over below.
                boolean isPlayingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio480385_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A load writes the list back through savePlaylist; the expansion branch does
                    // not, because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    startCacheSync();

                    updatePlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio480385_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    startCacheSync();
                }
                // The refresh animation stops after an expansion whether or not a playlist came
                // back.
                stopRefreshAnimation();
            }
            else if ("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Status names are parsed with valueOf; only an expansion error stops the refresh
                // animation.
                String statusString = intent.getStringExtra("com.vellano.g.ade.offline.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}
