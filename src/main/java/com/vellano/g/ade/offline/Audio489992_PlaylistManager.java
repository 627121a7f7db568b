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
 * The service which manages the data playlists.
 *
 * This service allows playlists to be loaded, expanded or saved to
 * the file system.
 *
 */

public class Audio489992_PlaylistManager extends IntentService {

    /**
     * Loads a local playlist from the file system.
     *
     * @param context The parent context creating the intent.
     * @param name The playlist file name.
     * @return An IntentService intent.
     */
    static Intent createLoadIntent(Context context, String name) {
        Intent intent = new Intent(context, Audio489992_PlaylistManager.class);
        intent.setAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.LOAD");
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", name);
        // The long cast matters because getLongExtra only finds a value stored as a long; an int
        // extra would be ignored and the one-day default used. A max age of 0 turns off the
        // staleness check.
        intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

 
    /**
     * Static accessor to the current playlist.
     * This allows quick access to the playlist from other objects
     * in this package.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return Audio489992_PlaylistManager.currentPlaylist;
    }

    /**
     * Replaces the current playlist.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio489992_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the current status of the playlist manager as a PlaylistManagerStatus.
     * This is cached into shared prefs as well for access to callers which
     * cannot access this object such as Activities.
     *
     * @return A value from the PlaylistManagerStatus enum
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
    	// UNKNOWN is returned when setStatus has never written a status. The stored string must be
    	// an exact enum constant name, since valueOf throws for anything else; setStatus always
    	// writes name().
    	PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    	String statusKey = "STATUS";
    	SharedPreferences prefs =
    		contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	if (prefs != null &&
    		prefs.contains(statusKey)) {
    		status = PlaylistManagerStatus.valueOf(prefs.getString(statusKey, PlaylistManagerStatus.UNKNOWN.name()));
    	}
   		return status;
    }
    
    /**
     * Returns true if the current playlist is being expanded.
     *
     * @return true if the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return PlaylistManagerStatus.EXPANDING == readStatus(contextWrapper);
    }
    
    /**
     * Returns true if a playlist is currently being loaded.
     *
     * @return true if a playlist is currently being loaded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistManagerStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	return PlaylistManagerStatus.LOADING == status || 
    			PlaylistManagerStatus.EXPANDING == status;
    }

    /**
     * Returns true if a playlist is currently being saved.
     *
     * @return true if a playlist is currently being saved.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistManagerStatus status = readStatus(contextWrapper);
    	return PlaylistManagerStatus.SAVING == status || 
    			PlaylistManagerStatus.EXPANDING == status;
    }

    /**
     * The file loader.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set to true if the request to close has been received.
     */
    private volatile boolean cancelled;
    
    /**
     * Constructs an instance with the name of this class.
     */
    public Audio489992_PlaylistManager() {
        super(Audio489992_PlaylistManager.class.getSimpleName());
        // status must never be null, because the PLAYLIST_NOT_LOADED and error broadcasts call
        // status.name().
        status = PlaylistManagerStatus.UNKNOWN;
    }
    
    /**
     * Returns a prefix to be used for all action related maintenance.
     *
     * @return A prefix to be used for all action related maintenance.
     */
    public static String getActionPrefix() {
    	return "com.vellano.g.ade.offline.Audio489992.PlaylistManager.";
    }

    /**
     * SharedPreferences file for this object.
     */
    private static final String PREFS_FILE =
    		"com.vellano.g.ade.offline.Audio489992.PlaylistManager";
    
    /**
     * Current status.
     */
    private volatile PlaylistManagerStatus status;
    
    /**
     * Overridden onCreate override.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Overridden onDestroy override.
     */
    @Override
    public void onDestroy() {
    	//
    	// Only cancel the loader if we are not saving a file.
    	//
    	if ((status != PlaylistManagerStatus.SAVING) &&
    		loader != null &&
    		(loader.isRunning() || 
    		loader.isPending())) {
    		// This is the same direct state write that the CANCEL path in onStartCommand uses.
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isRunning() ||
    		expander.isPending())) {
    		expander.cancel();
    	}
    	// The loader and expander are signalled before super.onDestroy stops the worker.
    	super.onDestroy();
    }
    
    /**
     * Handles <code>Intent</code> based communication
     * to this <code>Service</code>.
     *
     * @param intent The <code>Intent</code> which kicked off this
     * 				 instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	//
    	// Do nothing if we have been asked to do nothing.
    	//
    	if (null == intent) {
    		// This returns without calling setStatus, so the persisted status keeps its earlier
    		// value.
    		return;
    	}
    	
    	final String action = intent.getAction();
        if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.LOAD".equals(action)) {
        	// LOADING is persisted first, so readStatus callers see a load in progress while the
        	// file is being read.
        	setStatus(PlaylistManagerStatus.LOADING);
        	//
        	//	Pick up the playlist name and max age. If the max age
        	// is greater than zero, then the playlist will be ignored
        	// if it is older than the specified milliseconds ago.
        	//
            final String playlistFilename =
            	intent.getStringExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME");
            // The default is one day (24*60*60*1000 = 86,400,000 ms) and applies only when the
            // extra is missing. An explicit 0 or a negative value disables the age check.
            final long maxAge =
                intent.getLongExtra("com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                24*60*60*1000);
            
            Playlist newPlaylist = null;
            if (playlistFilename != null &&
            	!"".equals(playlistFilename)) {
                newPlaylist = loadPlaylist(playlistFilename, maxAge);
        	}
            else {
        		// A null or empty name gives ERROR_LOADING. A null name is then left out of the
        		// error broadcast.
        		setStatus(PlaylistManagerStatus.ERROR_LOADING);
	    		broadcastError(playlistFilename, null);
	    		return;
            }
            
            //
            // If we were told to stop, we might as well do so now as this
            // will work out to be done eventually.
            //
    		if (cancelled ||
            	(loader != null && loader.isCancelled()) ||
            	(expander != null && expander.isCancelled())) {
        		// Cancellation wins even if loadPlaylist already recorded FRESH; currentPlaylist
        		// keeps its old value.
        		setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
	    		broadcastError(playlistFilename, null);
            	return;
            }
            
            if (newPlaylist != null) {
                if (null != newPlaylist) {
	            	Intent i = new Intent();
	        		i.setAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                // currentPlaylist is replaced before the broadcast is sent, so receivers that
	                // call getCurrentPlaylist get the new one.
	                currentPlaylist = newPlaylist;
	                i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME",
	                	playlistFilename);
	                i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.PLAYLIST_ID",
	                	newPlaylist.id);
	                broadcastManager.sendBroadcast(i);
                }
            }
            else {
                //
                // The playlist is missing or not fresh.
                //
                // We signal this by broadcasting a PLAYLIST_NOT_LOADED
                // intent. Any receiver best examines the status to
                // extract the reason why a playlist was not found.
                //
                Intent i = new Intent();
	        	i.setAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
	            // At this point status is whatever loadPlaylist left: STALE, NOT_FOUND or
	            // ERROR_LOADING. It is still LOADING when the loader reported failure without
	            // throwing.
	            i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.STATUS",
	                status.name());
	            i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME",
	                playlistFilename);
	            broadcastManager.sendBroadcast(i);
            }
         }
         else if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistManagerStatus.EXPANDING);
            //
            // Without a current playlist there is nothing to expand.
            //
        	final Playlist originalPlaylist = currentPlaylist;
        	if (null == originalPlaylist) {
	            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
        	}
        	// The id is taken from the snapshot because currentPlaylist is replaced later in this
        	// branch.
        	final String playlistId = originalPlaylist.id;
        	// Callers must supply all four array IDs. 0 is not a valid resource ID, and
        	// getStringArray throws Resources.NotFoundException for it.
        	final int resIdFiles = intent.getIntExtra(
                 "com.vellano.g.ade.offline.PlaylistManager.extra.FILES_RES_ID", 0);
        	final int resIdTitles = intent.getIntExtra(
                "com.vellano.g.ade.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
        	final int resIdDescriptions =
                intent.getIntExtra(
                "com.vellano.g.ade.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	final int resIdTrackTypes =
                intent.getIntExtra(
                "com.vellano.g.ade.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	final String saveFilename =
                intent.getStringExtra(
                "com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME");

        	//
       		// saveAfterExpanding should be set to 'true' if the
       		// expanded file should be saved to a file.
       		//
            final boolean saveAfterExpanding =
                ("".equals(saveFilename) ? false :
                	intent.getBooleanExtra(
                   	"com.vellano.g.ade.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist expandedPlaylist = null;
	    	// This only covers a cancel that arrived before expansion began.
	    	if (cancelled) {
        		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, originalPlaylist.id);
	    		return;
	    	}
    		else if (originalPlaylist != null) {
	    		final Resources resources = getResources();
	    		if (resources != null) {
	    			// The expander is stored in the field before expand runs, so a CANCEL in
	    			// onStartCommand or onDestroy can reach it while this worker thread is busy.
	    			expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	    			if (expander != null) {
	    				final String[] filenames = resources.getStringArray(resIdFiles);
                    	final String[] titles = resources.getStringArray(resIdTitles);
                    	final String[] descs = resources.getStringArray(resIdDescriptions);
                    	final String[] types = resources.getStringArray(resIdTrackTypes);
	
                    	// The expander is built from only the id and title, so the remaining
                    	// metadata is copied over by hand.
                    	expander.description = originalPlaylist.description;
                    	expander.genre = originalPlaylist.genre;
                    	expander.author = originalPlaylist.author;
    	            	expander.artwork = originalPlaylist.artwork;
    	
    	            	// The four arrays are passed in the order filenames, titles, descriptions,
    	            	// types.
    	            	expandedPlaylist = expander.addTracks(filenames, titles, descs, types).build();
	    			}
	    		}
	    	}
            //
            // If we were told to stop, we might as well do so now as this
            // will work out to be done eventually.
            //
    		if (null != expander && expander.isCancelled()) {
        		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
            	return;
            }
	        if (null != expandedPlaylist) {
        		setStatus(PlaylistManagerStatus.EXPANDED);
	        	// AudioService receives the expanded playlist, before currentPlaylist is replaced
	        	// below.
	        	AudioService.onPlaylistExpanded(expandedPlaylist);
		        
	        	if (null != expandedPlaylist) {
	            	Intent i = new Intent();
	        		i.setAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                currentPlaylist = expandedPlaylist;
	                i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.PLAYLIST_ID",
	                	expandedPlaylist.id);
	                broadcastManager.sendBroadcast(i);
	            }
	        	
	        	// Saving comes after the EXPANDED broadcast. The persisted status therefore ends
	        	// as SAVED or ERROR_SAVING, not EXPANDED.
	        	if (null != expandedPlaylist && saveAfterExpanding) {
	        		savePlaylist(expandedPlaylist, saveFilename);
	        	}
            }
            else {
	            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
            }
         }
         else if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistManagerStatus.SAVING);
        	//
        	//	Pick up the playlist name and save it.
            final String saveFilename =
        		intent.getStringExtra(
           		"com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME");
        	// This saves whatever currentPlaylist holds at this moment. If it is null, the result
        	// is ERROR_SAVING.
        	savePlaylist(currentPlaylist, saveFilename);
         }
         else if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancellation is handled in onStartCommand.
         }
    }
    
    /**
     * Overridden onStartCommand override.
     *
     * @param intent The intent which started this service.
     * @param flags The special flags associated with this start.
     * @param startId The unique start ID associated with this start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread while onHandleIntent runs on the worker. Handling
    	// CANCEL here lets it reach a running load or expansion instead of waiting in the queue
    	// behind it.
    	if (null != intent) {
    		String action = intent.getAction();
            if ("com.vellano.g.ade.offline.Audio489992.PlaylistManager.action.CANCEL".equals(action)) {
            	//
            	//	To cancel this operation, we need to cancel the
            	// internal loader and the expander.
            	//
		    	cancelled = true;
		    	if (null != loader) {
		    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		    	}
		    	if (null != expander) {
		    		expander.cancel();
		    	}
		    	stopSelf();
            }
    	}
    	// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads the playlist from the file system into the object.
     *
     * @param filename The filename of the playlist to load.
     * @param maxAge If this value is greater than zero, then the
     * 				 playlist is ignored if it is older than
     *				 <code>maxAge</code> milliseconds ago.
     * @return A <code>Playlist</code> instance if one was loaded,
     * 		   <code>null</code> otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The field is assigned before open so that a CANCEL arriving during open can mark this
        // loader.
        loader = new Playlist.PlaylistFile();

        if (null != loader) {
            try {
                // The time is read before open, so time spent opening does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                //
                // Nothing is returned if the loader was cancelled or
                // has failed.
                //
                if (loader.isCancelled() ||
                	loader.hasFailed()) {
                	return null;
                }

                //
                // If the playlist is older than the maximum age, do
                // nothing but signal staleness.
                //
                long age = (now - loader.timestamp);
                // A timestamp in the future counts as stale. For example, with maxAge 86,400,000
                // and a timestamp 90,000,000 ms before now, age exceeds maxAge and the status
                // becomes STALE.
                if (maxAge > 0 &&
                	(age < 0 || age > maxAge)) {
            		setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }

                // Set the returned playlist instance.
                playlist = loader.toPlaylist(this);
        		setStatus(PlaylistManagerStatus.FRESH);
                // FRESH and this notification happen before onHandleIntent checks for
                // cancellation, so a load cancelled afterwards has still been reported here.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
            	// This catch must stay before the IOException one, because FileNotFoundException
            	// is a subclass of it.
            	setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
            	ioe.printStackTrace();
          		setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the  argument <code>playlist</code> to a file with the specified
     * file name <code>saveFilename</code>. To save the current
     * playlist, use <code>Audio489992_PlaylistManager.currentPlaylist</code> as
     * the argument.
     *
     * @param playlist The playlist to save.
     * @param saveFilename The file name to use for saving.
     * @return Nothing.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
    	//
    	// Do nothing if we have been given busted data.
    	//
    	if (null == playlist ||
    		null == saveFilename ||
    		"".equals(saveFilename)) {
    		// A null saveFilename is left out of the error broadcast.
    		setStatus(PlaylistManagerStatus.ERROR_SAVING);
	    	broadcastError(saveFilename, null);
	    	return;
    	}
	    	
        // SAVING is set again because the EXPAND path arrives here with status EXPANDED.
        setStatus(PlaylistManagerStatus.SAVING);
        // Reusing the loader field means onDestroy sees SAVING and does not cancel this save.
        loader = new Playlist.PlaylistFile(playlist);
        if (null == loader)
    		return;

        try {
            loader.save(this, saveFilename);
	        setStatus(PlaylistManagerStatus.SAVED);
        	
            Intent i = new Intent();
            i.setAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME",
            	saveFilename);
            broadcastManager.sendBroadcast(i);
    	}
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
    		broadcastError(saveFilename, null);
        }
    }
    
    /**
     * Sets the status of this object to <code>newStatus</code>
     * and stores it in the shared preferences.
     *
     * @param newStatus The new status.
     * @return Nothing.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
    	//
    	// Set the status with the passed value.
    	//
    	status = newStatus;
    	SharedPreferences prefs =
            this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (null != prefs) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus in other components sees the value
                // once setStatus returns.
                editor.commit();
        	}
        }
    }

    /**
     * Broadcasts a local state.
     *
	 * @param filename The file name related to the error.
	 * @param playlistId The playlist id related to the error.
     * @return Nothing.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent i = new Intent();
        i.setAction("com.vellano.g.ade.offline.Audio489992.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.STATUS",
        	status.name());
        if (null != filename) {
        	i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
        	i.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
