/*
 * Shows an audio playlist with a transport bar and plays it through a bound AudioService, while a
 * bound AudioCacheService tracks each row's download state. The list is either built from four
 * parallel resource arrays or, when expandable, requested from Audio489992_PlaylistManager by
 * intent; that manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap in a new list and
 * hand it to the service. The UI and the service share one Playlist object whenever both hold the
 * same playlist, so the cursor and modes stay in step. onStart binds the services and registers
 * receivers, and onStop saves, unbinds and unregisters. Context-menu actions set system sounds
 * after permission checks, share tracks, manage cached files or show track details.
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
 * Hands itself to the AudioListAdapter in refreshTrackList, so row taps arrive in onTrackClick and
 * long presses in onCreateTrackContextMenu, and it serves as the click listener that onCreate sets
 * on every transport button.
 */
public class Audio489992 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable returns
     * its isReachable answer for this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends the suffix, so the result is "audio_event"; it is called next
     * to getActivityTitleForAnalytics after user actions such as play, refresh, download and row
     * taps.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    // Instance state variables
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshTrackList can
     * scroll back to the saved "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The running track-info lookup (a MetadataTask, AssetLoadTask or TrackLoadTask started in
     * onPrepareDialog). It is held so that cancelling the progress dialog or onDestroy can cancel
     * it, and it is set back to null when showTrackInfo or endTrackInfoLookup ends the lookup.
     */
    LoadTask infoTask;

    /**
     * The stream URL that isDifferentFromLastBad checks against, saved in the bundle under
     * LAST_BAD_HTML; a live stream with this URL gets an info dialog with empty stream metadata
     * and no new lookup. volatile makes a write from another thread visible to the main thread
     * without a lock.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources allow the playlist manager to expand the list; it selects the
     * load-or-build path in onCreate, the reload check in onRestart and the save in onStop, and it
     * survives recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh-spinner request made while no refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once refreshItem is found, and hideRefreshProgress
     * clears the flag.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; when false the item is removed
     * and refreshItem stays null, so showRefreshProgress can then only record the request.
     */
    private boolean refreshNeeded;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio489992_activity_title);
    }

    // Preference keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the getActivityPrefs file. The values are enum names written with name() and read
     * back with valueOf, so renaming an enum constant makes an older stored value throw
     * IllegalArgumentException when read.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Bundle keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the parcelable pendingTrack; onCreate restores it, and a non-null value there also
     * lowers the playlist reload age to 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadUrl.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Key for refreshSpinning, so a spinner requested before recreation is started again once
     * onCreateOptionsMenu finds the refresh item.
     */
    private static final String START_PROGRESS_BAR = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; any other id is
     * passed to the base activity.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Dialog state
    boolean showingTrackInfo;
    /**
     * Track-info fields written by updateTrackInfo and shown by onPrepareDialog; they are saved to
     * the bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, read from the view in onSaveInstanceState and
     * applied by a posted scrollTo; showTrackInfo and resetTrackInfoScroll set it to 0 so new info
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched. onContextItemSelected sets it before
     * showDialog(DIALOG_GETTING_TRACK_INFO), onPrepareDialog reads it to choose the lookup, and it
     * is cleared when the lookup ends, fails to start, is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrack;
    /**
     * Content view of the info dialog, kept from onCreateDialog so onPrepareDialog can fill it;
     * null until that dialog is first created.
     */
    private View trackInfoView;

    // Unique request codes for permission requests
    private final static int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    /**
     * These values are also passed as the runtime permission request codes, so
     * onRequestPermissionsResult maps the answer back to the ringtone, notification or alarm sound
     * type.
     */
    private final static int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_WRITE_ALARM_PERMISSION = 3;

    // Model data
    private boolean reloadOnResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is recreated for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The list shown by the adapter. When the service holds the same playlist, this field is
     * pointed at the service's own object, so cursor moves and mode changes made here affect both.
     */
    private Playlist playlist;
    /**
     * Bound cache service, or null before its connection arrives; the download and delete menu
     * actions fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and by the connection callbacks, and checked
     * in onStop before unbinding.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheHandle;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The most recently started sync task, cancelled in onStop; startCacheSync replaces it each
     * time it runs.
     */
    private CacheSyncTask cacheSyncTask;

    // Used to show the spinning refresh indicator on the action bar
    private MenuItem refreshItem;

    // Used to pass a playlist index from a notification to the service connection
    private int autoPlayIndex = -1;

    // Request code for permissions requests.
    private int pendingPermissionRequest = -1;
    /**
     * With pendingPermissionRequest, remembers a set-as-sound request across the settings screen
     * or the permission prompt. -1 in either means nothing is pending, and both are reset to -1 on
     * refusal, cancel or completion.
     */
    private int pendingPermissionTrack = -1;

    /**
     * True while the player connection is live; onServiceDisconnected and onStop clear it.
     */
    private boolean playerBound = false;
    /**
     * True from a bindService call until onStop (onServiceConnected does not clear it). It lets
     * onStart skip a second bind while the first connection is still on its way, and makes onStop
     * unbind even if onServiceConnected has not run yet.
     */
    private boolean bindingPending = false;

    // Local media player
    private AudioService audioService;
    /**
     * Runs when AudioService is bound. It stores the service, redraws the transport bar, starts
     * the pause blink if this list is paused, then decides whether the UI adopts the service's
     * list or the service adopts the UI's, and only then handles a pending autoplay. Reconciling
     * first matters because playTrack hands playlist to the service and reads the adapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceBinder exposes the service through serviceRef; the cast assumes the binder
            // came from AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio489992.this.playerBound = true;
            Audio489992.this.refreshPlaybackUi();
            refreshFromCast();
            if (audioService != null && Audio489992.this.isPlayingThisList()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The current playlist is paused, so make the time blink
                Audio489992.this.startTimeBlink();
            }

            if (playlist != null && audioService != null) {

                // Check whether we need to replace the UI playlist
                // with the service's playlist instead of the other way around
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist as the UI list wins, so the UI
                // and the service share one object and one cursor. If the service holds a different
                // non-empty list, neither side is changed.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Player type 0 is the value this class sends in every PLAYER_TYPE extra;
                        // isCastPlaying returns false, so setAutoResume receives false.
                        audioService.playerType = 0;
                        audioService.setAutoResume(isCastPlaying());
                        isCastPlaying();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it takes the UI list, and from
                    // here on both fields refer to this one object.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(isCastPlaying());
                }
                isCastPlaying();

                // A track index from the launching Intent takes precedence over reloadOnResume;
                // both are cleared afterwards so a rebind in a later onStart does not replay the
                // track. Example: AutoPlayTrack 2 plays index 2 and resets autoPlayIndex to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    reloadOnResume = false;
                } else if (reloadOnResume) {
                    playTrack(0);
                    reloadOnResume = false;
                }
            }

            // Shuffle and repeat icons are read from preferences, so they show the saved modes
            // even when no playlist is set yet.
            Audio489992.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio489992.this.playerBound = false;
        }
    };

    // Local audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service, points it at its cache file, loads this screen's cache file if
        // needed, then starts a CacheSyncTask so the rows reflect download states. The sync reads
        // playlist and audioService, so PlaylistManagerReceiver starts it again when a new list
        // arrives.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio489992.this.cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio489992_cache.dat");
            isCastPlaying();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio489992.this.cacheBound = false;
            Audio489992.this.cacheHandle = null;
            isCastPlaying();
        }
    };

    // Context menu group ids
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group and takes the track
     * index from the item id; the metadata group is checked before that switch.
     */
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int METADATA_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_MENU_GROUP_ID = 14;
    private static final int RESUME_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int RESET_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;

    // Enabled context menu and action features
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches for the context menu and the share action. onCreateTrackContextMenu adds an
     * entry only when its switch is on, onContextItemSelected checks the same switch again, and
     * shareActionEnabled decides whether the options-menu share item is kept.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // Colors associated with the current toolbar swatch
    private int activeColor = -536870913;
    /**
     * Replaced in onCreate by applyToolbarColor, which derives inactiveColor from activeColor and
     * the toolbar theme; the shuffle and repeat icons use the inactive color for their off state.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the controls bar, set only when onToolbarSwatchReady receives a base color
     * other than -1.
     */
    private int toolbarColor;

    // Media player UI
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the pause blink: each blinker tick shows the time when true, hides it when false,
     * then flips the phase.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so its posted runnables run on the thread that built the
     * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text put in the title line by setTrackTitle. It is saved in the bundle and compared
     * with the no_track string to tell "no track" apart from a real title.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one already
     * shown instead of queuing another toast.
     */
    private Toast toast = null;

    // The resource id of the fallback title used for sharing
    int fallbackTitleRes = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // Track rotation changes of the display
    private int displayRotation = -1;

    // Makes the current time blink while the player is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // One blink step. With no time view looked up yet the step does nothing, not even flipping
        // the phase; BlinkTimer decides how often it runs.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Delay between seek bar updates
    private static final int PROGRESS_UPDATE_DELAY = 1000;

    // Updates the seek bar's current progress
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, moves the seek bar and time text, and reposts itself after
        // PROGRESS_UPDATE_DELAY only while the service reports playing, so updates stop by
        // themselves after a pause or stop. A position of -1 shows "0:00". Without a seek bar,
        // which onStop clears, nothing is drawn and nothing is rescheduled.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playerPosition = audioService.getCurrentPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime(formatTime(playerPosition));
                    } else {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime("0:00");
                    }

                    // Schedule next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                    }
                    return;
                }
                refreshFromCast();
            }
        }
    };

    private static boolean isLocalPlayback() {
        return true;
    }

    private static boolean refreshFromCast() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * These four helpers return fixed values; because isCastPlaying is false, each
     * setAutoResume(isCastPlaying()) call passes false.
     */
    private static boolean isCastPlaying() {
        return false;
    }

    /**
     * Used by the progress updater, by user seeks and by POSITION_CHANGED broadcasts;
     * refreshPlaybackUi calls TimeFormatter.format directly.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * The gate for controlling the service from this screen: false while unbound or when the
     * service holds a different playlist. Previous and next, seeking, the play/pause button choice
     * and AudioServiceReceiver all check it.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for a null URL and for the URL recorded in lastBadUrl; while lastBadUrl is null every
     * non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Requires the cache service to be bound and a non-empty path that exists on storage;
     * CacheSyncTask uses it to decide whether a downloaded entry is really available.
     */
    private boolean isCachedFileExisting(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(key).exists();
    }

    /**
     * From Android M on, changing system settings needs a per-app grant that
     * Settings.System.canWrite reports; earlier versions have no such runtime check here, so the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, explains why the permission is needed, and on OK opens this app's
     * write-settings page with request code 50. onActivityResult picks up the return and resubmits
     * the request; Cancel, any other button or dismissing the dialog drops it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        // Save pending request so we can re-submit it later,
        // once the user has granted permission
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        // Inform the user as to why we need the WRITE_SETTINGS permission
        String message = this.getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // The user tapped OK; launch Settings so the
                        // WRITE_SETTINGS permission can be granted.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio489992.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. The grant is rechecked
     * with canWriteSettings rather than read from resultCode, and if granted the saved request
     * goes through requestSetAsSound, which still needs the storage permission. Example: a
     * ringtone request for track 4 resumes as requestSetAsSound(1, 4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the request to the write settings screen
        if (requestCode == 50) {
            // Check whether we have the permission we need.
            if (canWriteSettings()) {
                // Re-submit the pending request
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestSetAsSound(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Pass on to parent
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decides whether the ringtone entry is offered in the track context menu and whether
     * setAsSound accepts a ringtone request.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);

        // Without a TelephonyManager, assume telephony; otherwise
        // the phone type must not be PHONE_TYPE_NONE.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The order matters: the control panel is inflated before the transport buttons are looked up,
     * the recycler and layout manager exist before refreshTrackList can run, and the saved bundle
     * is read before the playlist decision because showingTrackInfo and needUpdatePlaylist change
     * the reload age. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager for this app
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio489992_activity_title);

        // Inflate and attach the layout for the playlist buttons
        ViewStub controlPanelStub =
                (ViewStub) this.findViewById(R.id.music_controls);
        if (controlPanelStub != null) {
            controlPanelStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlPanelStub.setInflatedId(ViewStub.NO_ID);

            // Perform the inflation
            View controlPanel = controlPanelStub.inflate();
            if (controlPanel == null) {
                controlPanelStub.setVisibility(View.GONE);
            }
        }

        // Set up the click handler for the transport buttons
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Create the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content, so RecyclerView need not re-measure
        // itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Save the fallback title
        if (fallbackTitleRes == -1) {
            // Done once per instance; the resource id names the fallback used in share text
            // through AudioTypes.nameOf.
            fallbackTitleRes = AudioTypes.defaultId(this);
        }

        // Set when the saved state has the info dialog open or an unfinished lookup; it lowers the
        // reload age to 0 below, so any saved copy of the list counts as stale.
        boolean needUpdatePlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            needUpdatePlaylist = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                needUpdatePlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored before the options menu is built, so onCreateOptionsMenu can start the
            // spinner on the new menu.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_BAR);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Check for an autoplay request from an incoming Intent
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {

            // Check whether the Intent launching us has an index set (a recreated screen has
            // played it already)
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Check whether the intent is from a notification
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadOnResume = false;

        // Load or create the playlist
        if (!Audio489992_PlaylistManager.isLoading(this)) {

            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio489992_track_types,
                    R.array.Audio489992_track_files);

            // Use a one-day maximum age on a fresh start,
            // and always reload when restoring track info.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a plain start passes 86400000 ms, so a saved list younger than that is
                // kept; a restore with the info dialog open or a lookup pending passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !needUpdatePlaylist ? 86400000L : 0L);

            } else {
                // Static path: the list is built here from the parallel file, title, description
                // and type arrays with the saved shuffle and repeat modes, using the same key and
                // owner class name as expandPlaylist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio489992/playlist_911139_647135_489992";
                builder = builder.withTracks(this, R.array.Audio489992_track_files,
                        R.array.Audio489992_track_titles,
                        R.array.Audio489992_track_descriptions,
                        R.array.Audio489992_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // The player service is bound later, in onStart, so at this point refreshTrackList
                // only attaches the adapter and restores the scroll position; autoplay is left to
                // the player connection.
                refreshTrackList();
            }

        } else {

            // The manager is already loading, so its broadcast will deliver the list; on a fresh
            // start the expandable flag is computed here because no bundle supplies it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio489992_track_types,
                        R.array.Audio489992_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If PlaylistManager is expanding, display the refresh indicator
            if (Audio489992_PlaylistManager.isExpanding(this)) {
                // Opening while the manager is expanding shows the spinner.
                showRefreshProgress();
            }
        }

        // Set audio volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ads
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch color yet, so applyToolbarColor takes the color from the toolbar
        // theme; onToolbarSwatchReady may apply a real color later.
        applyToolbarColor(-1);
    }

    /**
     * The framework calls this once per id until removeDialog. The info dialog keeps its content
     * view in trackInfoView, and both of its exits, OK and cancel, clear showingTrackInfo so the
     * dialog is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Save view, so we can fill in the data in onPrepareDialog
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog takes it as its view.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears pendingTrack
                // and removes the dialog so the next request builds it again. With no running task
                // the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                // Let base class handle creating the dialog.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. The info case copies the stored fields into
     * the views; the progress case starts a background lookup for pendingTrack, so every
     * showDialog(DIALOG_GETTING_TRACK_INFO) begins a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing to fill if the dialog is not meant to be open or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Display the title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }

                // Add in the ID3 tags
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional field shows its heading, divider line and text only when
                // non-empty; otherwise all three are GONE. updateTrackInfo sets artist, album and
                // year to empty strings, so after a lookup made here those sections stay hidden.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Add in the shoutcast info, if present
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Add in the description, if present
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the current layout pass, once the
                        // description text has been given its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio489992.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem track = pendingTrack;
                // Without a pending track, for example after a restore that had none saved,
                // TrackInfoErrorRunnable is posted instead of starting a task.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                // If this is a live stream, get the stream's metadata
                if (track.source.isLiveStream()) {
                    // A URL whose metadata lookup already failed (lastBadUrl) is not fetched
                    // again. A null URL also counts as not different, so no lookup is started for
                    // it.
                    if (isDifferentFromLastBad(track.url)) {
                        pendingTrack = track;
                        // The task is kept in infoTask so cancelling the dialog can stop the
                        // stream lookup; the stream URL is its only parameter.
                        TrackLoadCallback callback = new TrackLoadCallback(this, track);
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{track.url});

                    } else {
                        // The metadata lookup already failed for this URL
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                    break;
                }

                // Get track info on a background thread
                pendingTrack = track;
                // Non-stream tracks read their details in the background: bundled assets through a
                // file descriptor, anything else by URL. Both task kinds report to the same
                // TrackInfoCallback.
                TrackInfoCallback callback = new TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(callback);
                    infoTask = task;
                    try {
                        String filename = track.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins folder and file with "/" when a folder is set. For
                        // example, folder "audio" and file "a.mp3" give "audio/a.mp3". An empty or
                        // null folder (or no playlist yet, on a restore) uses the file name as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                    } catch (IOException ex) {
                        // The asset could not be opened: the lookup state is cleared and
                        // ResetAndShowRunnable is posted with the track.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new ResetAndShowRunnable(this, track));
                        }
                    }

                } else {
                    TrackLoadTask task = new TrackLoadTask(callback);
                    infoTask = task;
                    task.execute(new String[]{track.url});
                }

                break;
            }
        }
    }

    // Add an options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from an XML file
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share
        if (shareActionEnabled) {
            // The share item is forced into the toolbar with its share icon; with the share action
            // off the item is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh
        if (refreshNeeded) {
            // refreshItem is kept only while the item stays in the menu, and a spinner requested
            // before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflated menu goes to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The content ad is loaded once in onCreate and again here when the base activity reports a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add content-type ad at bottom of this activity.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled;
        // Any case that leaves itemHandled false also hands the item to the base activity after
        // the switch.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.refresh:
                // Save the current playback state
                savePlaybackState();

                // Expand the playlist
                this.expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            // Repeat choices need a playlist; without one the item goes to the base activity.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // With a prepared player the text comes from the service: the listening_to string
                // with the now-playing title, unless that title is empty or the no_track text,
                // then a space and the URL if the current item may be shared.
                if (audioService != null && audioService.isPrepared()) {

                    // Get the title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }

                    // Add the URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared player, the UI list's current item is described through
                    // buildNowPlayingText, provided the list has a current index.
                    nowPlaying = this.buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to the app title
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to,
                            AudioTypes.nameOf(this, fallbackTitleRes));
                }

                // Create the sharing Intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(intent);
                itemHandled = true;
                break;
            }
            // The shuffle choice is applied here; itemHandled stays false, so the base activity
            // also receives the item.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.stop:
                // Stopping is sent as an intent to the service class; without a bound service
                // nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }

        if (!itemHandled) {
            // Let base class handle it
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds a space and the URL for
     * shareable items, and uses the bare URL when there is no title. Example: title "T", artist
     * "A", no album and year "1999" give "T (A, 1999)"; no title with URL u gives u. The text is
     * then formatted into listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean haveArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                boolean haveAlbum = (album != null && album.length() > 0);
                String year = item.year;
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year
                // exists, so a title with none of them stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                text = title;
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // A null item, or one with neither title nor URL, formats listening_to with an empty
        // string.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground, so
     * refreshTrackList can restore the position next time.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position and current track for next startup
        this.savePlaybackState();

        configChanging = false;
    }

    /**
     * The lookup task is cancelled so it does not keep working for a destroyed activity;
     * pendingTrack is cleared even when no task is running.
     */
    @Override
    protected void onDestroy() {

        // Make sure the track info task isn't running in the background
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        // The reference is dropped here; the binding itself was released in onStop.
        audioService = null;

        // Pass on to parent
        super.onDestroy();
    }

    /**
     * Writes the dialog state, the pending lookup track, lastBadUrl, the spinner and refresh flags
     * and the title text, all read back in onCreate. The scroll offset is taken from the live view
     * only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        // Pass on to parent
        super.onSaveInstanceState(savedState);

        if (pendingTrack != null) {
            savedState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        savedState.putString(LAST_BAD_HTML, lastBadUrl);

        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedState.putBoolean(START_PROGRESS_BAR, refreshSpinning);
        savedState.putBoolean(NEED_REFRESH, refreshNeeded);
        savedState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    // Playlist mode
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins, defaulting to SEQUENTIAL when unset. The UI list, the service
        // and SEQUENTIAL are consulted, in that order, only when no preferences object is
        // returned. An unknown stored name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getActivityPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the
     * drawable and uses the active tint. SRC_IN colors only the icon's own pixels.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)
                this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the UI list and to the service's list, shuffling each when turning
     * shuffle on, then updates the icon, saves the mode and shows the message. The service list is
     * not shuffled when it has the same tracks as the UI list, so a shared list is shuffled once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes the change to storage before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                this.getActivityPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF gets the
     * inactive tint and the other two the active tint, applied with SRC_IN after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)
                this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the UI list and the icon take the new mode before it is saved, so a later
     * getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads both modes through the preference-first getters, so the icons show what the user last
     * chose.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A named file separate from getPreferences, which savePlaybackState and refreshTrackList use
     * for the list position and playback state.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.vellano.g.ade.offline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created on first use with an empty text; later calls only change the text and show
            // it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Fill in the track info fields from the item and the stream metadata
    private void updateTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Rebuilds the displayed info from the item and optional stream metadata. Example: item
        // title "Radio" with song "Tune" gives "Radio", two line separators, then "Tune". Artist,
        // album and year are set to empty strings, and the description comes from the item.
        String shoutcastText;
        // The empty-info object is compared by identity, so only the instance returned by
        // ShoutcastInfo.empty() counts as having no metadata.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stats block lists, one per line: online or offline by serverStatus (non-zero
            // means online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Display the track info dialog
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clears the lookup state at once, then posts the UI work through the handler. The posted
        // step removes the progress dialog, fills the fields, resets the scroll, marks the info
        // dialog open and shows it.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Audio489992.DIALOG_GETTING_TRACK_INFO);
                    updateTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    // Ends the track info lookup
    void endTrackInfoLookup() {
        infoTask = null;
        pendingTrack = null;
    }

    // Makes showDialog build the track info dialog afresh from the fields
    void refreshTrackInfoViews() {
        // Removing the managed dialog makes the next showDialog call onCreateDialog again, which
        // inflates a new view.
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Opens the next track info at its top
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Routes the transport buttons. Previous and next go to the service only when it plays this
     * list; otherwise they move the UI list's cursor and redraw the rows without playing. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            Intent serviceIntent;
            switch (buttonId) {

                case R.id.play:
                    if (audioService != null) {
                        // The UI list is handed to the service first so the play intent's
                        // TRACK_INDEX refers to this list; the index is the list's cursor, or 0
                        // without a list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        serviceIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        serviceIntent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);
                        this.startService(serviceIntent);

                        getEventAction();
                        this.getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisList()) {
                        serviceIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        this.startService(serviceIntent);

                    } else if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisList()) {
                        serviceIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        this.startService(serviceIntent);

                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle the shuffle mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycle the repeat mode.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off));
                            break;
                        // An unexpected mode leaves everything unchanged and skips the message.
                        default:
                            return;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON list if it is older than maxAge; the outcome
     * arrives later as a PlaylistManager broadcast, so nothing here changes playlist.
     */
    private void loadPlaylistIfStale(long maxAge) {

        // Load a new track list if it's more than maxAge old
        Intent serviceIntent = new Intent(
                "com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.LOAD", null, this,
                Audio489992_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME",
                "Audio489992_playlist.json");
        serviceIntent.putExtra(
                "com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(serviceIntent);
    }

    /**
     * When a stopped screen comes back, an expandable list is checked against the manager's saved
     * status: EXPANDED starts a new expansion, SAVED asks for a load with a one-day age, and any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check for a newer version of the playlist
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistManagerStatus status = Audio489992_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the playback mode, binds both services, registers three receivers and redraws the bar;
     * onStop undoes each step. Receivers are created only when their field is null, so they are
     * not registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the playback mode
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Start the local AudioService and hold a binding
        if (!playerBound && !bindingPending) {
            // Marked before binding, so a second onStart before the connection arrives does not
            // bind again.
            bindingPending = true;
            Intent serviceIntent = new Intent(
                    "com.vellano.g.ade.offline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind the local AudioCacheService
        if (!cacheBound) {
            // A failed bind returns false and leaves cacheBound false, so the next onStart tries
            // again.
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register to receive media status broadcasts
        if (audioServiceReceiver == null) {
            // Local broadcasts from AudioService about state changes, now-playing text, position,
            // track changes and errors, all handled by AudioServiceReceiver.
            IntentFilter filter =
                    new IntentFilter("com.vellano.g.ade.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellano.g.ade.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.vellano.g.ade.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Match the UI to the current media player
        this.refreshPlaybackUi();
    }

    private void refreshPlaybackUi() {

        // Looked up on each refresh because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service, or while it plays another list, the bar is reset to idle and
            // the rows are redrawn; nothing else runs.
            if (audioService == null || !isPlayingThisList()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service when the title view was cleared since the
                // last lookup, when no title is stored, or when it shows no_track; otherwise a
                // title set by a NOW_PLAYING_TEXT_CHANGED broadcast stays.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(this.getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the current playback position from the player
                int playerPosition = audioService.getCurrentPosition();
                String currentTime;
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    currentTime = TimeFormatter.format(playerPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                // Get the total time from the player
                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ?
                        TimeFormatter.format(duration) : "0:00");

                // Start the seek bar updates while playing
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater, which stops rescheduling itself once
                    // playback stops.
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only moves made by the user seek the player,
            // and only while this list is playing; the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisList()) {
                            audioService.seekTo(progress);
                        }

                        // Update the timer display
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBarChanged) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBarChanged) {
                }
            });

            // Update the UI
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Looks the bar up again if onStop cleared it, then returns it and the time to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The view is cached after the first lookup; onStop does not clear it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Saves the expandable list through the manager unless it is already saving, cancels the cache
     * sync, unbinds both services, unregisters the receivers and clears cached views; onStart
     * rebuilds all of this.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless PlaylistManager is already doing so
        if (playlistExpandable && !Audio489992_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // If the cache sync task is still running, stop it
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService so it can stop itself when the
        // playback is finished
        if (playerBound || bindingPending) {
            this.unbindService(playerConnection);
            playerBound = false;
            bindingPending = false;
        }

        // Unbind from AudioCacheService
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for media status broadcasts.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for SetRingtoneService broadcasts.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for PlaylistManager broadcasts.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the UI fields; we can look them up if we need them
        titleView = null;
        // setTrackTitle and refreshPlaybackUi look these views up again when next needed.
        seekBar = null;

        // hideRefreshProgress also clears refreshSpinning, so a later menu build does not restart
        // the spinner.
        hideRefreshProgress();
        resetTimeBlink();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores in the activity's own preferences the first fully visible row as "listIndex" and,
     * with a playlist, its playback state name and current index. Nothing is saved before onCreate
     * has created the layout manager.
     */
    private void savePlaybackState() {

        // Save the current list position and the playback state
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list, position 0 is saved.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A base color of -1 leaves the controls bar unchanged; the link color, -1 or not, is passed
     * to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int linkColor) {

        // Set the persistent controls bar background
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(linkColor);
    }

    /**
     * -1 asks for the toolbar theme's color; without a toolbar theme attribute activeColor keeps
     * its value. inactiveColor starts equal to activeColor and is replaced by
     * ThemeUtils.getInactiveColor when the theme exists. Play, pause, skip, title and time take
     * the active color; shuffle and repeat take the inactive one until updateModeIcons retints
     * them.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Derive the inactive color from the toolbar theme
        inactiveColor = activeColor;
        int themeId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Update the controls to match
        ImageView playIcon = (ImageView)
                this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)
                this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)
                this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView)
                this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView skipBackIcon = (ImageView)
                this.findViewById(R.id.prev);
        if (skipBackIcon != null) {
            skipBackIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipForwardIcon = (ImageView)
                this.findViewById(R.id.next);
        if (skipForwardIcon != null) {
            skipForwardIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)
                this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)
                this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)
                this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs after the settings grant. Without storage write permission, a rationale dialog or the
     * system prompt is shown with permissionRequest as request code, and
     * onRequestPermissionsResult finishes the job. With it, the code maps to a RingtoneManager
     * type, the sound is set now, and the pending state is cleared.
     */
    private void requestSetAsSound(int permissionRequest, int trackIndex) {

        // Save pending request so we can re-submit it later,
        // once the user has granted permission
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Inform the user as to why we need the WRITE_EXTERNAL_STORAGE permission
                String message = this.getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds the code stored above, so the result
                                // arrives under the same code.
                                ActivityCompat.requestPermissions(Audio489992.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio489992.this.pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                this.showConfirmDialog(message, listener, cancelListener);
                return;
            }

            // No rationale is needed, so the system prompt is shown directly; the pending fields
            // stay set for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            return;
        }

        // Permission has already been granted
        switch (permissionRequest) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM_PERMISSION:
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Each known code sets the sound only if the first result is a grant; an empty results array,
     * which Android delivers when the request is interrupted, counts as a refusal. The pending
     * fields are cleared whatever the outcome, including codes handed to the base activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The permission request has been handled
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks the submenu item matching each current mode as read from preferences; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem selectedItem = shuffleModeSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatModeSubMenu.findItem(modeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the index has no item, when
     * the item is a live stream, or when a ringtone is requested on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            String error = this.getString(R.string.unable_to_set_no_external_storage,
                    this.getTypeLabel(type));
            Toast.makeText(this, error,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {

            // Get the item to apply as the sound
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, this.getString(
                                    R.string.unable_to_set_live_stream, this.getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Don't set ringtone on Wifi-only device
                if (!this.hasTelephony() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the SetRingtoneService
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                serviceIntent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(serviceIntent);

            } else {
                // We couldn't get the item for some reason
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            // The playlist isn't available for some reason
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id carries the track index, because onCreateTrackContextMenu adds each entry with
     * the row position as its id, and the group picks the action. An action that cannot run breaks
     * out of the switch and still returns true; only id -1 and unknown groups go to the base
     * activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the selected item's index in the list
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // The info entry is handled before the switch and returns true even when no item exists at
        // the index.
        if (groupId == METADATA_MENU_GROUP_ID) {
            // Show the track info for this item
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    // Setting pendingTrack before showDialog lets onPrepareDialog start the lookup
                    // for this item.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    // The write-settings grant is obtained first; requestSetAsSound then handles
                    // the storage permission.
                    if (this.canWriteSettings()) {
                        this.requestSetAsSound(REQUEST_WRITE_RINGTONE_PERMISSION, track);
                    } else {
                        this.requestWriteSettings(REQUEST_WRITE_RINGTONE_PERMISSION, track);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetAsSound(REQUEST_WRITE_NOTIFICATION_PERMISSION, track);
                    } else {
                        this.requestWriteSettings(REQUEST_WRITE_NOTIFICATION_PERMISSION, track);
                    }
                    return true;
                }
                break;
            case ALARM_MENU_GROUP_ID:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetAsSound(REQUEST_WRITE_ALARM_PERMISSION, track);
                    } else {
                        this.requestWriteSettings(REQUEST_WRITE_ALARM_PERMISSION, track);
                    }
                    return true;
                }
                break;
            case SHARE_MENU_GROUP_ID:
                if (shareEnabled) {

                    // Share audio
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // Fall back to the app title
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to,
                                        AudioTypes.nameOf(this, fallbackTitleRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // Downloading and playing needs a cacheable item that is not a live stream;
                    // other items fall through and return true.
                    if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                        // This code goes to the autoplay intent. A second call to
                        // NotificationIds.next() below gives the load intent a different code.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.vellano.g.ade.offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio489992_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.vellano.g.ade.offline.extra.TITLE", title);
                        }
                        // The manager's load intent for this screen's playlist file is attached to
                        // the play intent as a PendingIntent extra.
                        Intent loadIntent = Audio489992_PlaylistManager.createLoadIntent(this,
                                "Audio489992_playlist.json");
                        playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        // The play intent and the load intent each get their own code from
                        // NotificationIds.next(). PendingIntents whose intents match and whose
                        // request codes are equal resolve to one shared instance, so distinct
                        // codes keep each download's autoplay request separate.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download starts directly with the
                        // autoplay intent; otherwise the same request goes out as a DOWNLOAD
                        // intent carrying the URL, the autoplay flag and the pending intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, pendingPlayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            this.startService(serviceIntent);
                        }
                        getEventAction();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                        // The same two routes as above, without autoplay.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
                        serviceIntent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;

            // Needs the bound cache service; there is no intent route for cancelling.
            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Play and resume both go through playTrack with the row's index.
            case PLAY_MENU_GROUP_ID:
            case RESUME_MENU_GROUP_ID:
                this.playTrack(track);
                getEventAction();
                this.getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the track the service is playing from this list, and
            // switch auto-resume off before sending the intent.
            case PAUSE_MENU_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    this.startService(serviceIntent);
                    return true;
                }
                break;

            case STOP_MENU_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    this.startService(serviceIntent);
                    return true;
                }
                break;

            // For the service's current track in this list, the player seeks to 0 and the saved
            // position is cleared; for any other track only the saved position is cleared, which
            // needs the cache service. Rows are redrawn when something was reset.
            case RESET_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {

                        // Restart the current track from the beginning
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(track), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(track), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case DELETE_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the long-press menu for a valid row, giving each entry the row position as its item
     * id for onContextItemSelected. The ringtone entry also needs telephony. Only the info,
     * ringtone, notification, alarm and share entries are added here.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(METADATA_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Play the selected track in the AudioService
    private void playTrack(int nextTrack) {
        // The cursor moves first so the service receives a list already pointing at the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(nextTrack);
        }

        // Verify that the item is still accessible
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter must have an item at the index and the service must be bound; otherwise only
        // the cursor moves.
        if ((adapter != null ? (AudioItem) adapter.getItem(nextTrack) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX", nextTrack);
            this.startService(serviceIntent);

            // Makes setTrackTitle and refreshPlaybackUi look the title view up again, which lets
            // refreshPlaybackUi take the new title from the service.
            titleView = null;

            // Not bound yet: bind with the same intent and leave the UI refresh to
            // onServiceConnected.
            if (!playerBound) {
                bindingPending = true;
                this.bindService(serviceIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Show the play or pause button depending on whether this list is playing
    private void updatePlayPauseVisibility(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this list.
        boolean showPause = playing && isPlayingThisList();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so it is still saved and compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)
                    this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a blink halted in its hidden phase does not leave
     * the time blank; without the view nothing is done.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Bring the service's playlist in line with the newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service, carrying over the service's current track and
        // playback state when it plays this playlist from another object.
        if (audioService != null && newPlaylist != null) {
            Playlist previousList = audioService.getPlaylist();
            if (previousList != null) {
                // When the service already holds the UI's own list object, there is no cursor to
                // carry over. When it holds a list that is not the same playlist as the new one, it is
                // playing something else, and this returns without touching it.
                if (!previousList.matches(playlist)) {
                    if (!previousList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track in the new playlist
                    int index = previousList.getCurrentIndex();
                    // The stored index is trusted only if the new list's item at that index matches
                    // the service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by URL. -1 means it was not found, and then
                    // the new list's cursor is left unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Example: the service list's cursor is 3, but the new list holds a
                        // different item at 3; the current item is found at 5, so the new list's
                        // cursor becomes 5.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the service already held this object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list; it then just takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.vellano.g.ade.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles manager results. LOADED and EXPANDED swap in the new list, carry the current
         * modes over, sync it with the service and redraw; NOT_LOADED starts an expansion; ERROR
         * with ERROR_EXPANDING stops the spinner. PLAYLIST_SAVED changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // updateCurrentTrack must be computed before playlist is replaced, because
            // isSamePlaylist compares the service's list against the old UI list. The shuffle and repeat modes
            // are read first too, so the loaded list takes on the user's current modes.
            if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Update the service's playlist if it is playing this list
                boolean updateCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current playlist's mode state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the swap so the new list takes on the user's choices.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Display the updated playlist
                Playlist loadedList = Audio489992_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the current one in place.
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();

                    // If the service was playing the old list, or had none, it now holds the new
                    // object; syncServicePlaylist has already carried over its position.
                    if (updateCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // New rows need their cache states checked.
                    startCacheSync();

                    isLocalPlayback();
                    refreshPlaybackUi();
                    refreshFromCast();

                    // Blink the time if this list is paused
                    if (audioService != null && isPlayingThisList()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCastPlaying();
                }
                return;
            }

            if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The saved playlist is unavailable, so expand it again
                expandPlaylist();
                return;
            }

            // The same steps as a load without saving, since expandPlaylist asked the manager to
            // save after expanding; the spinner stops even if no list came back.
            if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedList = Audio489992_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (updateCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    startCacheSync();
                    isCastPlaying();
                }

                // Stop the progress indicator
                hideRefreshProgress();
                return;
            }

            // PLAYLIST_SAVED is excluded first, so only ERROR reaches the status parsing.
            if (!"com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is an enum name; an unknown name makes valueOf throw.
                String error = intent.getStringExtra("com.vellano.g.ade.offline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // If expanding the playlist failed, stop the progress indicator
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCastPlaying();
        }
    }

    /**
     * Receives broadcasts from the local AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service is playing this list, then updates the bar by
         * action: state changes, position, now-playing text and errors. TRACK_CHANGED has no
         * branch of its own.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only listen for events if this is our current playlist
            if (!isPlayingThisList()) {
                return;
            }

            if ("com.vellano.g.ade.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.vellano.g.ade.offline.extra.STATE");
                intent.getIntExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets time and position for
                    // the new track.
                    case Preparing:
                        if (Audio489992.this.audioService != null) {
                            Audio489992.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio489992.this.updatePlayPauseVisibility(true);
                        Audio489992.this.resetTimeBlink();
                        if (Audio489992.this.seekBar != null) {
                            Audio489992.this.seekBar.setProgress(0);
                        }
                        Audio489992.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio489992.this.resetSeekBar();
                        Audio489992.this.updatePlayPauseVisibility(false);
                        Audio489992.this.resetTimeBlink();
                        // After a stop a real title is blanked, while the no_track text stays.
                        if (Audio489992.this.statusText != null && !Audio489992.this.statusText.equals(
                                Audio489992.this.getString(R.string.no_track))) {
                            Audio489992.this.setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration, position and title from the service and restarts
                    // the progress updates.
                    case Playing:
                        isLocalPlayback();
                        Audio489992.this.refreshPlaybackUi();
                        Audio489992.this.updatePlayPauseVisibility(true);
                        Audio489992.this.resetTimeBlink();
                        break;
                    // Paused keeps the position and blinks the time.
                    case Paused:
                        Audio489992.this.updatePlayPauseVisibility(false);
                        Audio489992.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter =
                        Audio489992.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Without a seek bar, between onStop and the next refresh, the position is dropped.
            if ("com.vellano.g.ade.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio489992.this.seekBar != null) {
                    int playerPosition = intent.getIntExtra(
                            "com.vellano.g.ade.offline.extra.SEEK_POSITION", 0);
                    Audio489992.this.seekBar.setProgress(playerPosition);
                    Audio489992.this.setCurrentTime(formatTime(playerPosition));
                    return;
                }
                refreshFromCast();
                return;
            }

            if ("com.vellano.g.ade.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra(
                        "com.vellano.g.ade.offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while the service is
                // stopped and a title is shown becomes blank, matching the Stopped handling.
                if (title != null && title.length() != 0) {
                    if (Audio489992.this.audioService != null
                            && Audio489992.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio489992.this.statusText != null
                            && !Audio489992.this.statusText.equals(Audio489992.this.getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Audio489992.this.getString(R.string.no_track);
                }
                Audio489992.this.setTrackTitle(title);
                return;
            }

            // TRACK_CHANGED is excluded, so only ERROR puts its message in the title line; a
            // missing message leaves the title unchanged.
            if (!"com.vellano.g.ade.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.vellano.g.ade.offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.vellano.g.ade.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio489992.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with
     * the player and the files on storage.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose fields the task reads; startCacheSync sets it before execute.
         */
        Audio489992 owner;

        /**
         * Runs on a background thread and reads owner.playlist, cacheService and audioService
         * directly. It returns whether any cache entry changed, so onPostExecute redraws only
         * then.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = owner.playlist;
            boolean changed = false;
            if (list != null && owner.cacheService != null) {
                // Read once per run; a change during the run takes effect on the next sync.
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another list plays, AudioItem.empty() is compared instead; isCurrent
                    // counts only together with playingThisList.
                    AudioItem currentItem = playingThisList
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // Cancellation is checked between items, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // An available entry whose file is gone, or with caching off, is
                                // marked unavailable. A DOWNLOADED entry not marked available
                                // becomes available if its file exists, otherwise it drops back to
                                // NONE.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && owner.isCachedFileExisting(cacheItem.path))) {
                                        owner.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileExisting(cacheItem.path)) {
                                        owner.cacheService.setAvailable(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued cacheable item that is not a
                                // live stream starts downloading; a PLAYING or STREAMING entry
                                // that is not the current track of this list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.canCache() && !audioItem.source.isLiveStream()) {
                                        owner.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // alone.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the availability pass runs.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (cacheEnabled && owner.isCachedFileExisting(cacheItem.path)) {
                                        continue;
                                    }
                                    owner.cacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileExisting(cacheItem.path)) {
                                        owner.cacheService.setAvailable(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Labels only the three RingtoneManager types that setAsSound receives; any other value
     * throws.
     */
    private String getTypeLabel(int type) {
        int resIdLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resIdLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resIdLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resIdLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resIdLabel);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Create and show the dialog
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Without a menu item yet, the request is stored in refreshSpinning for onCreateOptionsMenu;
     * with one, its action view is expanded and the flag is false. Example: an expansion started
     * from onRestart before the menu exists sets refreshSpinning true.
     */
    private void showRefreshProgress() {
        refreshSpinning = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Places in the manager a list built from this screen's key, modes and owner only, then asks
     * it to build the tracks from the resource arrays and save the result. The spinner runs until
     * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {

        // Expand the playlist
        Intent serviceIntent = new Intent(
                "com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio489992_PlaylistManager.class);

        // Specify the playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        // This key and ownerClassName match the static list built in onCreate, so the manager
        // expands the same list.
        builder.key = "Audio489992/playlist_911139_647135_489992";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio489992_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the track resources
        serviceIntent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio489992_track_files);
        serviceIntent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio489992_track_titles);
        serviceIntent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio489992_track_descriptions);
        serviceIntent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio489992_track_types);

        // Save the expanded playlist
        serviceIntent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME",
                "Audio489992_playlist.json");
        serviceIntent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(serviceIntent);

        // Show the progress indicator
        showRefreshProgress();
    }

    private void savePlaylist() {

        // Save the current playlist state
        Intent serviceIntent = new Intent(
                "com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.SAVE", null, this,
                Audio489992_PlaylistManager.class);
        serviceIntent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME",
                "Audio489992_playlist.json");
        // The UI list is placed in the manager before the SAVE intent is sent.
        Audio489992_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(serviceIntent);
    }

    // Bring the rows in line with the cache and the files on storage
    private void startCacheSync() {
        // Each call starts a new task; only the latest is kept in cacheSyncTask for onStop to
        // cancel.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then handles autoplay
     * or reloadOnResume when the service is bound. Example: with autoPlayIndex 3 and the service
     * paused on another list, track 3 plays; paused on this list, nothing plays but the index is
     * still cleared.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio489992));
        } else {

            // Update the playlist
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If necessary, start playing a track
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another list; a service that is playing is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;

            } else {
                // With neither an autoplay index nor a reload request there is nothing more to do.
                if (!reloadOnResume) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            reloadOnResume = false;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, plays nothing.
        if (index < 0) {
            return;
        }

        // Play the selected track
        this.playTrack(index);

        getEventAction();
        this.getActivityTitleForAnalytics();
    }
}
