/*
 * Runs playlist work on one background IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from the loaded one plus four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each step records a PlaylistManagerStatus both in a field
 * and in private shared preferences, so the static is* helpers can report progress from any
 * ContextWrapper. Each step also ends with a local broadcast carrying the filename, playlist id or
 * status. Results pass between intents only through the static loadedPlaylist, so EXPAND and SAVE
 * depend on an earlier successful LOAD or a setLoadedPlaylist call. CANCEL is acted on in
 * onStartCommand, ahead of the queue.
 */
package com.vellano.g.ade.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents are handled one at a time on the worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields carry state between the two.
 */
public class Audio480385_PlaylistManager extends IntentService {
    public static final String PREFIX_PLAYLISTMANAGER = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.";
    private static final String PREFS_PLAYLISTMANAGER = "com.vellano.g.ade.offline.Audio480385.PlaylistManager";
    public static final String ACTION_PLAYLISTMANAGER_LOAD = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLISTMANAGER_EXPAND = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLISTMANAGER_SAVE = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLISTMANAGER_CANCEL = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLISTMANAGER_ERROR = "com.vellano.g.ade.offline.Audio480385.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLISTMANAGER_STATUS = "com.vellano.g.ade.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLISTMANAGER_FILENAME = "com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLISTMANAGER_ID = "com.vellano.g.ade.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLISTMANAGER_FILES_RESID = "com.vellano.g.ade.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLISTMANAGER_TITLES_RESID = "com.vellano.g.ade.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RESID = "com.vellano.g.ade.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RESID = "com.vellano.g.ade.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING = "com.vellano.g.ade.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS = "com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key under which setStatus stores the status enum name in the PREFS_PLAYLISTMANAGER
     * preferences; readStatus parses it back with valueOf.
     */
    public static final String PREF_PLAYLISTMANAGER_STATUS = "STATUS";
    /**
     * Shared by every instance of the service and by callers of getLoadedPlaylist and
     * setLoadedPlaylist; LOAD and EXPAND overwrite it on success, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread;
     * volatile makes the newest expander visible there so it can be cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast report it by
     * name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    
    public Audio480385_PlaylistManager() {
        super("Audio480385_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX_PLAYLISTMANAGER;
    }

    static Playlist getLoadedPlaylist() {
        return Audio480385_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio480385_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads; an
     * intent without the extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_PLAYLISTMANAGER_LOAD, null, context, Audio480385_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio480385_PlaylistManager.readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller sees the service as
     * busy through the whole expand step.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus currentStatus = Audio480385_PlaylistManager.readStatus(contextWrapper);
        return currentStatus == PlaylistManagerStatus.LOADING || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus currentStatus = Audio480385_PlaylistManager.readStatus(contextWrapper);
        return currentStatus == PlaylistManagerStatus.SAVING || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Receivers learn what failed from the STATUS extra; the filename and id extras are added only
     * when known, so they may be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLISTMANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLISTMANAGER_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file opened, was neither cancelled nor failed, and passed
     * the age check; status is then FRESH and AudioService is told before the caller broadcasts.
     * On cancel or failure it returns null without changing status, which stays LOADING, and the
     * caller handles cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // The time is taken before open, so the time spent reading does not count towards
                // the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                if (!this.playlistFile.isCancelled()) {
                    if (!this.playlistFile.hasFailed()) {
                        // Example: with maxAgeMillis 86,400,000 and a file written 90,000,000 ms
                        // before now, age exceeds the limit and status becomes STALE; with
                        // maxAgeMillis 0, any age passes.
                        final long age = currentTimeMillis - this.playlistFile.timestamp;
                        // a positive maximum age rejects files that are too old or dated in the future
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                            this.setStatus(PlaylistManagerStatus.STALE);
                        } else {
                            playlist = this.playlistFile.toPlaylist(this);
                            this.setStatus(PlaylistManagerStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise status goes to SAVING. It then becomes SAVED with a PLAYLIST_SAVED
     * broadcast naming the file, or ERROR_SAVING with an error broadcast if writing throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistManagerStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, filename);
            this.setStatus(PlaylistManagerStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Returns the status last written through setStatus, or UNKNOWN when nothing is stored.
     * valueOf throws IllegalArgumentException for a name that is not a constant, and setStatus
     * stores only status.name().
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_PLAYLISTMANAGER_STATUS)) {
            return PlaylistManagerStatus.valueOf(sharedPreferences.getString(PREF_PLAYLISTMANAGER_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * Updates the field first, then persists the name with commit. commit writes synchronously on
     * the calling worker thread, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLISTMANAGER_STATUS, status.name());
                edit.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager needs the service context, which is attached by the time onCreate
        // runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A file load that is still running or pending is marked CANCELLED when the service is
        // destroyed, but not while status is SAVING, so a save in progress is left alone. A
        // running or pending expansion is always cancelled.
        if (this.status != PlaylistManagerStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches by action; a null intent or an unknown action does nothing. Every branch sets a
     * status first, so callers polling readStatus see the work begin before it finishes.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLISTMANAGER_LOAD.equals(action)) {
                this.setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                // Without the extra, files older than 86,400,000 ms (24 hours) are treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename is rejected before any file access.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result: even a playlist that loaded is dropped if a
                // CANCEL arrived meanwhile, and CANCELLED_LOADING is broadcast as an error.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Null here means NOT_FOUND, STALE, ERROR_LOADING, or a failed open that left
                // status at LOADING; receivers tell these apart by the STATUS extra.
                if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getLoadedPlaylist see
                    // the new playlist.
                    Audio480385_PlaylistManager.loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                if (ACTION_PLAYLISTMANAGER_EXPAND.equals(action)) {
                    this.setStatus(PlaylistManagerStatus.EXPANDING);
                    // Expansion starts from whatever LOAD or an earlier EXPAND left in the static
                    // field; without one it fails at once.
                    final Playlist loadedPlaylist = Audio480385_PlaylistManager.loadedPlaylist;
                    if (loadedPlaylist == null) {
                        this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    final String playlistId = loadedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TITLES_RESID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RESID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                    // Saving after expansion needs the flag and a non-empty filename; a missing
                    // filename still passes this test and then ends in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Only a CANCEL received before this point is seen here; a cancel during
                    // addTracks or build is caught by the expander check below.
                    if (this.cancelled) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.playlistExpander != null) {
                                // The four ids, which default to 0 when absent, must name
                                // string-array resources; getStringArray throws
                                // Resources.NotFoundException for an id it cannot find.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                // The expanded playlist keeps the id, name, author, version,
                                // description and website of the loaded one; only the tracks come
                                // from the arrays.
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.version = loadedPlaylist.version;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.website = loadedPlaylist.website;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // AudioService hears of the new playlist before the broadcast, and
                        // loadedPlaylist is replaced so that a later SAVE writes the expanded
                        // version.
                        this.setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio480385_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLISTMANAGER_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving here moves status on from EXPANDED to SAVING, then to SAVED
                            // or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (ACTION_PLAYLISTMANAGER_SAVE.equals(action)) {
                    // SAVE writes whatever loadedPlaylist holds, which may be the expanded
                    // playlist; savePlaylist sets SAVING again and handles a null playlist or
                    // filename.
                    this.setStatus(PlaylistManagerStatus.SAVING);
                    this.savePlaylist(Audio480385_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME));
                }
                else {
                    // cancelling is handled in onStartCommand
                    ACTION_PLAYLISTMANAGER_CANCEL.equals(action); 
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the CANCEL intent arrives, not after the queued work,
        // so it can stop a load or expansion the worker is busy with. The intent is still handed
        // to super, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_PLAYLISTMANAGER_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
