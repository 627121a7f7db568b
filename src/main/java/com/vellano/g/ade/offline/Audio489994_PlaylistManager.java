/*
 * Runs playlist work for the app on the single worker thread of an IntentService, one queued
 * intent at a time. LOAD reads a playlist file, EXPAND adds tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file, with every result or error sent as a
 * local broadcast. The last loaded or expanded playlist is kept in a static field, so EXPAND and
 * SAVE act on whatever an earlier LOAD or EXPAND left there. Each step is also written to
 * SharedPreferences, so the static status helpers can read it without a service instance. A CANCEL
 * intent is acted on in onStartCommand on the calling thread while work is still running.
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
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread. Acts asynchronously on data passed to its onHandleIntent method via an
 * Intent, and reports the results through local broadcasts.
 * <p/>
 */
public class Audio489994_PlaylistManager extends android.app.IntentService
{
    /**
     * Set in onCreate; every broadcast from this service goes through it, so it reaches only
     * receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the file task for the current load, or for the current save because savePlaylist
     * reuses this field; onDestroy and onStartCommand reach it from another thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set only by a CANCEL intent in onStartCommand and read by the worker thread; it stays set
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their STATUS extra
     * from it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is what EXPAND and SAVE work on; it is
     * replaced after each successful load and each successful expansion.
     */
    private static Playlist loadedPlaylist;

    public Audio489994_PlaylistManager()
    {
        super("Audio489994_PlaylistManager");
    }

    /**
     * Loads a Playlist object from its file.
     *
     * @param filename     file name including the absolute path of the file.
     * @param maxAgeMillis the maximum acceptable age of the file, in milliseconds.
     *                     If the file exists but is too old, the Playlist will not be loaded.
     *                     A value of 0 or less accepts any age.
     * @return The loaded Playlist if it was loaded succesfully, null otherwise.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistFile();
        PlaylistManagerStatus errorStatus = PlaylistManagerStatus.UNKNOWN;

        if(loadTask != null)
        {
            try
            {
                // The time is taken before open() runs, so time spent reading the file does not
                // count toward the file's age.
                long currentTime = System.currentTimeMillis();
                loadTask.open(this, filename);
                // A cancelled or failed open returns null without setting a status; onHandleIntent
                // then sees the cancel flag, or broadcasts PLAYLIST_NOT_LOADED with the status
                // still LOADING.
                if(loadTask.isCancelled() || loadTask.hasFailed()) return null; // cancelled or failed
                long age = currentTime - loadTask.timestamp;
                // A negative age means the file's timestamp is in the future, and it counts as
                // stale too. Example: maxAgeMillis 1000 with a file written 5000 ms ago gives age
                // 5000 > 1000, so the status is STALE and nothing loads; with maxAgeMillis 0 this
                // test is skipped.
                if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation and broadcasts.
                playlist = loadTask.toPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                errorStatus = PlaylistManagerStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistManagerStatus.ERROR_LOADING;
            }
            // Reached only after one of the catches, so errorStatus is NOT_FOUND or ERROR_LOADING
            // here.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last wrote to SharedPreferences, so callers outside the
     * service can see progress; it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context)
    {
        PlaylistManagerStatus rc = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.vellano.g.ade.offline.Audio489994.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null)
        {
            if(settings.contains("STATUS"))
                rc = PlaylistManagerStatus.valueOf(settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return rc;
    }

    /**
     * Returns the same string as the preference file name, with a trailing dot added.
     */
    public static String getPrefix()
    {
        return "com.vellano.g.ade.offline.Audio489994.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audio489994_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Builds a LOAD intent aimed at this service; the 0 max age turns off the staleness test, so a
     * file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String file)
    {
        Intent intent = new Intent("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.LOAD", null, context, Audio489994_PlaylistManager.class);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Saves playlist to a file.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file, with its absolute path. If null or empty, an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist (nothing loaded yet), a null file name or an empty file name all skip
        // straight to the ERROR_SAVING path at the end.
        if((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saving reuses the loadTask field; onDestroy relies on the SAVING status to leave
            // this task alone.
            loadTask = new Playlist.PlaylistFile(playlist);
            if(loadTask == null) return;
            try
            {
                loadTask.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for invalid input and after an IOException, but not after a successful save,
        // which returns early.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the stored preference in step. commit() writes synchronously,
     * so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.vellano.g.ade.offline.Audio489994.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status; filename and playlistId are added only
     * when not null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, it works only from the stored status, so it reports what the
     * service last recorded, even if no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.LOADING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, loadTask is the save task and is left to finish; a load that is pending or
        // running is marked cancelled so it can stop.
        if((status != PlaylistManagerStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
            loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions, so tasks get executed sequentially.
     * <p/>
     * Unless cancelled, broadcasts whether the playlist was loaded, expanded or saved,
     * or an error with the current status.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, so only one of these branches is active at any moment, and
        // intents queued behind it wait.
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours;
                // intents from createLoadIntent always carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Only load when a file name was given.
                if((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation outranks any result: even a successfully loaded playlist is
                // reported as CANCELLED_LOADING and is not stored.
                if(cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                if(loadedPlaylist == null)
                {
                    Intent i = new Intent();
                    i.setAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                if(loadedPlaylist != null)
                {
                    Intent i = new Intent();
                    i.setAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // that call getLoadedPlaylist get the new one.
                    setLoadedPlaylist(loadedPlaylist);
                    i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // EXPAND works on the playlist from an earlier LOAD or EXPAND; when there is none,
                // the outer else reports ERROR_EXPANDING with no extras.
                Playlist playlist = loadedPlaylist;
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.vellano.g.ade.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFile = intent.getStringExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME");
                    // A missing file name (null) does not block saving here, because only the
                    // empty string is excluded; savePlaylist then turns a null name into an
                    // ERROR_SAVING broadcast.
                    final boolean saveAfterExpanding = !"".equals(outputFile) && intent.getBooleanExtra("com.vellano.g.ade.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist;
                    // This checks for a cancel that arrived before expansion began, so no
                    // resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if(playlist != null)
                    {
                        final Resources resources = getResources();
                        if(resources != null)
                        {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expandTask != null)
                            {
                                // The four resource ids default to 0 when their extras are
                                // missing, and each is passed to getStringArray as it is.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expander = expandTask;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;

                                // The expander carries over the source playlist's id, name,
                                // description, artwork, author and genre, and gets the new tracks
                                // from the four arrays.
                                expandedPlaylist = expander.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;

                    // Checked even after a result, because a cancel may arrive while build()
                    // runs.
                    if((expandTask != null) && expandTask.isCancelled())
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is notified before the EXPANDED broadcast and before any
                        // save, so it sees the new playlist first.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs on the same worker thread straight after expansion, so its
                        // SAVED or ERROR_SAVING broadcast follows PLAYLIST_EXPANDED.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, outputFile);
                    }
                    else
                    {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever is in the static playlist at this point, which may be the
                // result of an earlier LOAD or EXPAND.
                setStatus(PlaylistManagerStatus.SAVING);

                String outputFile = intent.getStringExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, outputFile);
            }
            else if("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles the cancel action right away, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread when the intent arrives, so a cancel reaches the
        // running task at once instead of waiting behind the intents queued ahead of it.
        if((intent != null) && ("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            // Marking the file task cancelled lets a load in progress stop; the worker thread then
            // reports CANCELLED_LOADING or CANCELLED_EXPANDING.
            if(loadTask != null) loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if(expandTask != null) expandTask.cancel();
            // stopSelf() asks the service to stop; onDestroy then cancels any task still pending
            // or running.
            stopSelf();
        }
        // The CANCEL intent is still queued through super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
