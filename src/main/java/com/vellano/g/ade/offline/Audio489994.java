/*
 * Lists the tracks of one playlist and drives a bound playback service and a bound cache service
 * from them. onStart binds both services and registers three local broadcast receivers. onStop
 * saves an expandable playlist, cancels the cache sync task, unbinds both services and unregisters
 * the receivers. The playlist is either built at once from resource arrays in onCreate, or loaded
 * and expanded by a separate playlist manager service; its broadcasts hand the result to
 * PlaylistManagerReceiver, which pushes it into the playback service and starts CacheSyncTask.
 * Shuffle and repeat choices persist in shared preferences. Ringtone, notification and alarm
 * actions go through write-settings and storage permission steps before a ringtone service is
 * started.
 */
package com.vellano.g.ade.offline;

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

public class Audio489994 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Name of the shared preferences file that holds PREF_PLAYLIST_MODE and PREF_REPEAT_MODE. Both
	 * values are stored as enum constant names with name() and read back with valueOf, so renaming
	 * an enum constant breaks the stored value.
	 */
	static final String PREF_NAME = "com.vellano.g.ade.offline.AudioActivity";
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Ids for the managed dialog API. DIALOG_GETTING_TRACK_INFO is a spinner that onPrepareDialog
	 * uses to start a loader; DIALOG_TRACK_INFO shows the trackInfo* fields once the loader
	 * reports back.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Passed to startActivityForResult when opening the system write-settings screen;
	 * onActivityResult matches on it to go on to the storage permission step.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS_WRITE = 50;
	/**
	 * Actions broadcast locally by the playback service; onStart registers AudioServiceReceiver
	 * for all five of them.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.vellano.g.ade.offline.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.vellano.g.ade.offline.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.vellano.g.ade.offline.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.broadcast.ERROR";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.vellano.g.ade.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private int appLabelRes = -1;
	// Pending permission requests
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this carries a ringtone request across permission dialogs
	 * and the settings activity: code 1 is ringtone, 2 notification sound, 3 alarm sound, and this
	 * field is the track index. The value -1 in both means nothing is pending; the dialog, result
	 * and callback paths reset both to -1 once they finish or give up.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tints; applyThemeColors replaces both from the toolbar theme or swatch before
	 * the controls are tinted.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set once onServiceConnected runs; serviceBinding is set as soon as
	 * bindService is called, so onStop still unbinds a connection that has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set from the return value of bindService in onStart, so true means the bind was accepted,
	 * not that onServiceConnected has run.
	 */
	private boolean cacheBound;
	/**
	 * Each flag both adds its entry in onCreateTrackContextMenu and gates the matching branch in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shuffleMenuEnabled = true;
	/**
	 * Flipped by timeBlinker on each tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. Other methods compare
	 * it with the no_track string to decide whether a title may be overwritten, and it is saved in
	 * the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper;
	 * showTrackInfo uses it to move dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	// Device rotation
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. Whichever of
	 * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
	 * it and sets it back to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
	 * dialog's scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog. These fields are saved and restored with the instance
	 * state so the dialog can be rebuilt after recreation without loading again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The track-info menu action sets it before showDialog so
	 * onPrepareDialog knows what to load; it is cleared when the lookup ends, fails or is
	 * cancelled, and parcelled into the saved state while set.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	LoadTask trackInfoTask;
	/**
	 * Compared by isNewUrl to skip a metadata fetch for a live stream URL equal to it; volatile,
	 * so a write from any thread is seen by the thread that reads it.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; onCreate
	 * starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Refresh action item from the options menu, or null while the menu does not exist or the
	 * refresh action is not needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Indicates whether the track info dialog is showing.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private Playlist playlist;
	private AudioCacheApi mediaCache;
	protected LinearLayoutManager layoutManager;
	/**
	 * Connection to the playback service; once connected it reconciles the service's playlist with
	 * this screen's and runs any pending auto-play.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName component,IBinder service) {
			Playlist servicePlaylist;

			// The binder carries a reference to the service; its get() result is checked for null
			// below before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Draws the player from the service's current state before any playlist is swapped, so
			// the seek bar and title match what is already playing.
			refreshPlayerUi();
			// Reopening the screen while this playlist is paused starts the blinking time, as a
			// Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist, this screen adopts the
				// service's instance only when it is the same playlist, so both share one current
				// index and state. If the service holds none, the service is given this screen's
				// playlist instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						AudioListAdapter audioListAdapter;
						if ((audioListAdapter=(AudioListAdapter)recyclerView.getAdapter()) != null) {
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// An explicit auto-play index takes precedence over the pending flag, which plays
				// track 0. Both are cleared so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, not from the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName component) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service; once connected it loads cache data and starts a cache sync.
	 */
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName component,IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache file is chosen and loaded before startCacheSync so the sync task reads
			// loaded cache state.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNeeded("Audio489994_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName component) {
			// Dropping mediaCache here means nothing keeps cache data from the lost connection.
			cacheBound = false;
			mediaCache = null;
		}
	};
	/**
	 * Each tick toggles the current-time label, so a paused track's time flashes until
	 * stopTimeBlink is called.
	 */
	private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends on its own after a pause or stop. A position of -1 is shown as
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			int progress;

			if (audioService != null) {
				if (seekBar != null) {
					progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns a description of the given AudioItem.
	 */
	private String describeTrack(final AudioItem audioItem) {
		// Builds "title (album, artist, year)" from whichever parts are non-empty, then appends
		// the URL for shareable items. Example: title "Song", no album, artist "Band", year "1999"
		// gives "Song (Band, 1999)". With only a year, "Song (" plus "1999" plus ")" gives "Song
		// (1999)".
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		String album;
		String artist;
		String year;
		String title;
		StringBuilder stringBuilder;
		String description;

		description = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				album = audioItem.album;
				artist = audioItem.artist;
				year = audioItem.year;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title+" (";
					if (hasAlbum) {
						title = title+album;
						if (hasArtist) {
							title = title+", "+artist;
						}
						if (hasYear) {
							stringBuilder = new StringBuilder();
							title = stringBuilder.append(title).append(", ").append(year).toString();
						}
					} else if (hasArtist) {
						title = title+artist;
						if (hasYear) {
							stringBuilder = new StringBuilder();
							title = stringBuilder.append(title).append(", ").append(year).toString();
						}
					} else if (hasYear) {
						stringBuilder = new StringBuilder();
						title = stringBuilder.append(title).append(year).toString();
					}
					title = title+")";
				}
				// Shareable items get their URL after a space, so the shared text can be opened by
				// the recipient.
				if (audioItem.isShareable()) {
					if (title.length() > 0) {
						title = title+" ";
					}
					description = title+audioItem.url;
				} else {
					description = title;
				}
			} else if (audioItem.url != null && audioItem.url.length() > 0) {
				description = audioItem.url;
			}
		}
		// The text, even an empty one, is always substituted into the listening_to format, so the
		// caller's empty check only succeeds if that format yields an empty string.
		description = getString(R.string.listening_to, new Object[] {description});
		return (description);
	}

	/**
	 * Requests a needed permission.
	 */
	private void requestStoragePermission(int requestCode,int trackIndex) {

		// The request is recorded before anything else because the grant arrives later in
		// onRequestPermissionsResult, which reads these two fields to know which action and track
		// to run.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, a confirm dialog asks first; OK requests
			// the permission with the stored code, while Cancel, any other button or dismissal
			// clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio489994.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
			return;
		}
		// Already granted: run the action at once. Codes 1, 2 and 3 map to the ringtone,
		// notification and alarm types; any other code does nothing, and the pending request is
		// then cleared.
		switch (requestCode)
		{
		case 1:
			setAsRingtone(trackIndex,RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex,RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void refreshPlaylist(long maxAgeMillisecs) {
		Intent intent;

		// Asks the playlist manager service to load the playlist from its JSON file, passing the
		// maximum age; onCreate passes 0 while track info is shown, otherwise 86400000 ms, that is
		// 24 × 60 × 60 × 1000, one day. The result comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		intent = new Intent("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.LOAD",null,this,Audio489994_PlaylistManager.class);
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", "Audio489994_playlist.json");
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills in the track info of the given item and shows the track info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem,final ShoutcastInfo info) {

		// The lookup is over, so the task and item are cleared before the dialog work is posted; a
		// cancel after this point has nothing to stop.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The dialog work is posted to handler so it runs on that looper, whichever thread
			// calls this method.
			handler.post(new Runnable() {

				@Override
				public void run() {
					String eol;
					String additional;

					removeDialog(Audio489994.DIALOG_GETTING_TRACK_INFO);
					// No metadata, or the shared empty instance, shows only the track title.
					// Otherwise the song title is added below a blank line: title "Radio" and song
					// "Tune" give "Radio", an empty line, then "Tune".
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title+eol+eol+info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Builds the server status block line by line: online or offline from
						// serverStatus, then current and unique listeners, peak, maximum and
						// bitrate.
						additional = getString( info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
						additional = additional+eol+getString(R.string.metadata_current_listeners, new Object[] {info.currentListeners,info.uniqueListeners});
						additional = additional+eol+getString( R.string.metadata_peak_listeners, new Object[] { info.peakListeners });
						additional = additional+eol+getString( R.string.metadata_max_listeners, new Object[] { info.maxListeners });
						additional = additional+eol+getString( R.string.metadata_bitrate, new Object[] { info.bitrate });
						trackInfoShoutcast = additional;
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Each new info opens scrolled to the top, and showingTrackInfo tells
					// onPrepareDialog to fill the views.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio489994.DIALOG_TRACK_INFO);
					Audio489994.this.isNewUrl(audioItem.url);
				}
			});
		}
	}

	/**
	 * Called by the track info helpers: end the info request, rebuild the info dialog on the next
	 * showDialog, and open the new info at its top.
	 */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews() {
		// Dropping the managed dialog makes the next showDialog call onCreateDialog again, which
		// inflates a fresh trackInfoView.
		removeDialog(DIALOG_TRACK_INFO);
	}

	void resetTrackInfoScroll() {
		// The next onPrepareDialog scrolls the description to this offset, so 0 opens it at the
		// top.
		trackInfoScrollY = 0;
	}

	/**
	 * Updates the shuffle indicator.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps whatever drawable is set and tints it with the active color; SEQUENTIAL
		// and any other value reset the shuffle drawable and tint it inactive.
		ImageButton shuffleIndicator;
		int color;

		if ((shuffleIndicator=(ImageButton)findViewById(R.id.indicator_shuffle)) != null) {
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the playlist mode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist servicePlaylist;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		// Turning shuffle on reshuffles this screen's playlist right away; turning it off only
		// changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's playlist gets the same mode. It is shuffled as well unless it holds the
		// same tracks as this screen's playlist, in which case only the local one is shuffled.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameTracks(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		preferences = getPrefs();
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				// Stored by constant name so getShuffleMode can read it back with valueOf; commit
				// writes synchronously before the toast is shown.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
		// drawable and differ only in tint, active versus inactive.
		ImageView repeatIndicator;

		if ((repeatIndicator=(ImageView)findViewById(R.id.indicator_repeat))!=null){
			switch (repeatMode)
			{

				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service, to this screen's playlist and to the indicator, then
		// persists it by name under PREF_REPEAT_MODE.
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		preferences = getPrefs();
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a confirmation dialog.
	 */
	private void showConfirmDialog(String msg,DialogInterface.OnClickListener clickListener,DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or an outside touch goes to the cancel listener instead.
		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel,clickListener).setOnCancelListener(cancelListener).create();
		alertDialog.show();
	}

	/**
	 * Updates the play-pause buttons.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only while playing is true and the service holds this screen's
		// playlist, otherwise the play button; exactly one of the two is visible once both views
		// are found. Views are looked up lazily because onCreate may run before the controls
		// exist.
		boolean thisPlaylistPlaying;

		thisPlaylistPlaying = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!thisPlaylistPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Indicates whether the cached file with the given name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		// True only while the cache service is bound and the non-empty name exists as a path on
		// the file system; the name is used as a full path.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
	}

	private boolean isNewUrl(final String url) {
		// True for any non-null URL that differs from lastBadUrl; a null URL gives false.
		boolean isNewUrl;

		isNewUrl = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				isNewUrl = true;
			}
		}
		return (isNewUrl);
	}

	/**
	 * Requests permission to write system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode,int trackIndex) {

		// The pending request is stored first; OK opens the system write-settings screen for this
		// package, and the result returns to onActivityResult under REQUEST_SYSTEM_SETTINGS_WRITE,
		// which continues with requestStoragePermission using the stored values.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which) {
				Intent intent;

				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.vellano.g.ade.offline"));
					startActivityForResult(intent,REQUEST_SYSTEM_SETTINGS_WRITE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Makes the service use the loaded playlist, keeping the current track where possible.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands the freshly loaded playlist to the service. If the service holds a different
		// playlist, that is neither matching this screen's playlist nor the same as the loaded
		// one, the method returns without touching the service.
		Playlist servicePlaylist;
		AudioItem currentItem;
		int trackIndex;

		if (audioService != null && loadedPlaylist != null) {
			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Start from the service's own current index. It is only kept if, in the loaded
					// list, it still points at the item the service is actually playing.
					trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service plays item X at index 3, but in the loaded list index 3
					// holds another item. The loaded list is searched for X, first by item and
					// then by URL; if X is now at 5, index 5 becomes current there. If X is not
					// found, the loaded list's own index is left as it is.
					if (trackIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded playlist inherits the service's playback state so the UI does not
				// show a paused or playing list as stopped. A service with no playlist simply
				// receives the loaded one.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Shows a toast message.
	 */
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the visible one instead of queueing
		// behind it.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the theme colors from the given swatch.
	 */
	private void applyThemeColors(int swatch) {
		// A swatch of -1 means derive the color from the toolbar theme; if the theme has no
		// toolbar_theme attribute, activeColor keeps its previous value. inactiveColor starts
		// equal to activeColor and is then derived from it through the same theme.
		int toolbarTheme;
		ImageView imageView;
		TextView textView;

		if (swatch == -1) {
			toolbarTheme = ThemeUtils.findAttr(this,R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatch = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this,toolbarTheme));
				activeColor = swatch;
			}
		} else {
			activeColor = swatch;
		}
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.findAttr(this,R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,toolbarTheme),activeColor);
		}
		// Transport buttons, title and times get the active color; shuffle and repeat start with
		// the inactive tint until the update indicator methods recolor them.
		if ((imageView=(ImageView)findViewById(R.id.play))!=null){
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView=(ImageView)findViewById(R.id.pause))!=null){
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((textView=(TextView)findViewById(R.id.track_title))!=null){
			textView.setTextColor(activeColor);
		}
		if ((textView=(TextView)findViewById(R.id.time_current))!=null){
			textView.setTextColor(activeColor);
		}
		if ((imageView=(ImageView)findViewById(R.id.prev))!=null){
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView=(ImageView)findViewById(R.id.next))!=null){
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView=(ImageView)findViewById(R.id.indicator_shuffle))!=null){
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView=(ImageView)findViewById(R.id.indicator_repeat))!=null){
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if ((textView=(TextView)findViewById(R.id.time_total))!=null){
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets a track as ringtone, notification sound or alarm sound.
	 */
	private void setAsRingtone(int trackIndex,int mode) {
		// Checks run in order: external storage mounted, playlist present, index valid, item not a
		// live stream, and for ringtones a device with a phone. Each failure shows a long toast
		// and stops; on success SetRingtoneService is started with the item, folder and type, and
		// the receiver registered in onStart listens for its RINGTONE_SET and ERROR actions.
		AudioItem audioItem;
		Intent intent;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream, new Object[] { getTypeLabel(mode)}),Toast.LENGTH_LONG).show();
						return;
					}
					if (!isGsmPhone() && mode == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						return;
					}
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_TYPE", mode);
					startService(intent);
				} else {
					Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,new Object[] { getTypeLabel(mode)}), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {

		// The view is looked up lazily and cached, since the controls may be inflated after this
		// field is first needed.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrack(final int index) {
		Intent intent;
		AudioItem audioItem;
		AudioListAdapter audioListAdapter;

		// The index is set on the playlist first, but the item is taken from the adapter, so with
		// no adapter or no item at that index nothing plays. Nothing happens while the service is
		// unbound either.
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		if ( ( audioListAdapter =(AudioListAdapter)recyclerView.getAdapter() )!=null )
		{
			audioItem = (AudioItem)audioListAdapter.getItem(index);
		} else {
			audioItem = null;
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				// The play action is sent with startService so playback continues after this
				// screen unbinds in onStop.
				intent = new Intent(audioService.getPlayAction(),null,this, audioService.getClass());
				intent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX",index);
				startService(intent);
				// Clearing titleView makes the next refreshPlayerUi take the title from the
				// service, since it overwrites the title whenever titleView is null.
				titleView = null;
				// If the connection was lost, the service is bound again with the same intent, and
				// onServiceConnected then redraws the UI.
				if (!serviceBound ) {
					serviceBinding = true;
					bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static final String getEventName() {
		String name;

		// Returns "audio_event": the lowercased type name plus the suffix.
		name = "Audio".toLowerCase();
		name = name+"_event";
		return ( name );
	}

	/**
	 * Returns the label for the given ringtone type.
	 *
	 * @param mode the ringtone type.
	 * @return the label.
	 */
	private String getTypeLabel(int mode) {
		int resId;

		// Only the three RingtoneManager types have labels; any other value throws, so callers
		// pass only those.
		resId = 0;
		switch (mode)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + mode);
		}
		return (getString(resId));
	}

	private void setTrackTitle(String title) {

		// statusText is stored even if the view is not found yet, so saved state and the no_track
		// comparisons still see the text.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Requests expansion of the playlist.
	 */
	private void expandPlaylist() {
		// Seeds the manager with an empty playlist carrying the key, current modes and owner
		// class, then sends the resource array ids for files, titles, descriptions and types, and
		// asks it to save to the JSON file after expanding. The result arrives as
		// PLAYLIST_EXPANDED or an ERROR broadcast, either of which hides the refresh progress
		// shown here.
		Intent intent;
		Playlist.Builder builder;

		intent = new Intent("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio489994_PlaylistManager.class);
		builder = new Playlist.Builder(this);
		builder.key = "Audio489994/playlist_911139_647135_489994";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio489994_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio489994_track_files);
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio489994_track_titles);
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio489994_track_descriptions);
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio489994_track_types);
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", "Audio489994_playlist.json");
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Reconciles the current playlist's rows with the cache in the background; onStop cancels it.
	 */
	private void startCacheSync() {
		// The task reads activity fields from its background thread, so the activity reference is
		// set before execute; onStop keeps only the latest task in cacheTask.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void refreshPlaylistView() {
		int listIndex;
		SharedPreferences preferences;
		AudioListAdapter audioListAdapter;
		boolean sameAsService;

		// Does nothing until onCreate has found the list view.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as both click and context menu
		// listener; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio489994));

		} else  {
			if ( ( audioListAdapter =(AudioListAdapter)recyclerView.getAdapter() )!=null ){
				audioListAdapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position saved by savePlaylistState under "listIndex" in this
		// activity's own preferences, a different file from PREF_NAME.
		preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, since && binds tighter than ||. A service already playing, or paused on
			// this playlist, is left alone, and the request is consumed in both cases.
			if (autoPlayTrackIndex >= 0) {
				sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without an explicit index or a pending flag there is nothing to start, so the
				// method returns here.
				if (!autoPlayPending) {
					return;
				}
				sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns the activity's preferences.
	 */
	private SharedPreferences getPrefs() {
		// A shared, named file used by every instance of this screen, unlike the per-activity
		// getPreferences file that holds the list position.
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the preferred repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored name and defaults to OFF when none is stored; valueOf throws
		// IllegalArgumentException for a string that names no constant. The playlist, then the
		// service, then OFF are used only when no preferences object is returned.
		SharedPreferences preferences;
		Playlist.RepeatMode repeatMode;

		repeatMode = null;
		preferences = getPrefs();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
		return (repeatMode);
	}

	/**
	 * Returns the preferred shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
		SharedPreferences preferences;
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = null;
		preferences = getPrefs();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
		return (shuffleMode);
	}

	private void savePlaylistState() {
		int listIndex;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			// Stores the first fully visible row, using 0 when no row is fully visible (-1), plus
			// the playlist's playback state name and current index.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Indicates whether we are playing the playlist displayed in this activity.
	 */
	private boolean isPlayingThisPlaylist() {

		// True whenever the service holds the same playlist as this screen, whatever its playback
		// state; the receivers and buttons use it to decide whether service events concern this
		// screen.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Indicates whether we can write system settings.
	 *
	 * @return true if allowed or false otherwise.
	 */
	private boolean canWriteSettings() {
		// Before API 23 no runtime grant exists for writing system settings, so true is returned
		// without asking.
		boolean canWrite;

		canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return (canWrite);
	}

	/**
	 * Indicates whether the device is a phone.
	 *
	 * @return true unless the device reports no phone type.
	 */
	private boolean isGsmPhone() {
		// Returns true when no TelephonyManager is available; only a device that reports
		// PHONE_TYPE_NONE counts as not a phone.
		TelephonyManager telephonyManager;
		boolean isGsm;

		isGsm = true;
		telephonyManager = (TelephonyManager)getSystemService("phone");
		if (telephonyManager != null) {
			isGsm = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return (isGsm);
	}

	/**
	 * Shows/starts the refresh action.
	 * If the action has not been created yet, it is started once it is.
	 */
	private void showRefreshAction() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides/stops the refresh action.
	 * The progress bar will not be stopped if the action has not been created,
	 * but we must clear the start when ready flag.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the UI.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up again on every call because onStop clears the field.
		String label;
		int progress;
		int duration;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this playlist; otherwise the
			// branch below shows "0:00" times, the no_track title and stops the blinking.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position are read only after the service is prepared; -1 from
				// either is shown as "0:00".
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or it is still
					// the no_track placeholder, so a message set by a broadcast is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						label = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						label = "0:00";
					}
					setCurrentTimeText(label);
					duration = audioService.getDuration();
					if (duration != -1) {
						label = TimeFormatter.format(duration);
					} else {
						label = "0:00";
					}
					setTotalTimeText(label);
					// Starts the once-a-second progressUpdater loop, which stops when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only user drags seek the service, and
				// only while this playlist is playing; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {

						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format( progress ));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				// The list is redrawn so rows drop any playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the playlist to a file.
	 */
	private void savePlaylist() {
		Intent intent;

		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is sent, since the intent carries only the file name.
		intent = new Intent("com.vellano.g.ade.offline.Audio489994.PlaylistManager.action.SAVE", null, this, Audio489994_PlaylistManager.class);
		intent.putExtra("com.vellano.g.ade.offline.PlaylistManager.extra.FILENAME", "Audio489994_playlist.json");
		Audio489994_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void stopTimeBlink() {

		// Visibility is forced back on because the blinker may have stopped while the label was
		// hidden.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The group id selects the action and the item id carries the track index, which
	 * onContextItemSelected reads back. The ringtone entry appears only on devices with a phone;
	 * the info entry only when the item exists.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu,int menuItemIndex) {
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
			audioItem = playlist.getItem(menuItemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6,menuItemIndex,0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isGsmPhone()) {
				menu.add(1,menuItemIndex,0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2,menuItemIndex,0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3,menuItemIndex,0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4,menuItemIndex,0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative indices are ignored; others go straight to playTrack.
	 */
	@Override
	public void onTrackClick(final int index) {

		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns the title of this activity for analytics reporting.
	 * 
	 * @return the title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio489994_activity_title);
	}

	/**
	 * Returns the type of this activity for analytics reporting.
	 *
	 * @return the type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return ( false );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Receives results of activities waiting for a result.
	 */
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {

		// After the write-settings screen returns, the storage step continues only if both pending
		// values are still set; if the grant is still missing, the request is dropped.
		switch ( requestCode )
		{
		case REQUEST_SYSTEM_SETTINGS_WRITE:
			if ( canWriteSettings() ) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View aView) {
		int trackIndex;
		Intent intent;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		if (aView != null) {
			switch (aView.getId())
			{
				// Play resumes this playlist's current index, 0 without a playlist. The service's
				// playlist is set first so the index refers to this list, and player type 0 is
				// sent both on the service and in the intent.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						intent = new Intent(audioService.getPlayAction(),null,this, audioService.getClass());
						trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX",trackIndex);
						intent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE",0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
				break;

				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(),null,this, audioService.getClass());
						startService(intent);
					}
				break;

				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(),null,this, audioService.getClass());
						startService(intent);
					}
				break;

				// When the service plays this playlist, prev and next go to the service; otherwise
				// only the local selection moves and the list is redrawn, with no playback
				// started.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(),null,this, audioService.getClass());
						startService(intent);
					} else {
						if (  playlist!=null ) {
							playlist.moveToPrevious();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
						startService(intent);
					} else {
						if ( playlist!=null) {
							playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
						}
					}
				break;

				case R.id.indicator_shuffle:
					// Two-state toggle between SEQUENTIAL and SHUFFLE, with a toast for each.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
							shuffleMode = Playlist.ShuffleMode.SHUFFLE;
							setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					} else {
							shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
							setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					}
				break;

				case R.id.indicator_repeat:
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					repeatMode = getRepeatMode();
					switch (repeatMode) {

						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

						default:
						break;
					}
				break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId;
		String message;
		boolean handled;
		Intent intent;
		AudioItem audioItem;
		RecyclerView.Adapter adapter;

		itemId = item.getItemId();
		// An item id of -1 carries no track index, so such items go to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id picks the action and the item id carries the track index, as set in
		// onCreateTrackContextMenu.
		switch (item.getGroupId()) {

		case 1:
				if (ringtoneMenuEnabled)
				{
					// Without the write-settings grant the chain starts with the settings screen,
					// then storage permission, then setAsRingtone; with it, the storage step runs
					// directly.
					if (canWriteSettings()) {
						requestStoragePermission(1,itemId);
					} else {
						requestWriteSettingsPermission(1,itemId);
					}
				}
			break;
		case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings()) {
						requestStoragePermission(2,itemId);
					} else {
						requestWriteSettingsPermission(2,itemId);
					}
				}
			break;
		case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings()) {
						requestStoragePermission(3,itemId);
					} else {
						requestWriteSettingsPermission(3,itemId);
					}
				}
			break;
		case 4:
				if (shareMenuEnabled)
				{
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Shares the track description as plain text, falling back to the app
							// label in the listening_to format.
							message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, new Object[] { AudioTypes.nameOf(this, appLabelRes)});
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
						}
						else
						{
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			break;
		case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// The item is stored before showDialog because the managed dialog's
						// onPrepareDialog reads pendingTrackItem to choose and start the loader.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			break;
		case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
						// Download and then play: builds a PendingIntent that starts AudioService
						// on this track with the playlist id, manager prefix, optional title and a
						// nested PendingIntent that reloads the playlist from JSON. Both take
						// request codes from NotificationIds.next; PendingIntents with an equal
						// intent and the same request code would share one token.
						int playRequestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.vellano.g.ade.offline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.vellano.g.ade.offline.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.vellano.g.ade.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio489994_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.vellano.g.ade.offline.extra.TITLE", title);
						}
						Intent loadIntent = Audio489994_PlaylistManager.createLoadIntent(this, "Audio489994_playlist.json");
						playIntent.putExtra( "com.vellano.g.ade.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this,playRequestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise an explicit DOWNLOAD
						// intent with AUTOPLAY true starts it, carrying the same PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							downloadIntent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY",true);
							downloadIntent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY_INTENT",playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			break;
		case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					// Download without playing; cacheable, non-live items only, through the bound
					// service or an explicit DOWNLOAD intent with AUTOPLAY false.
					if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.url);
						} else {
							intent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.vellano.g.ade.offline.extra.AUTOPLAY",false);
							startService(intent);
						}
					}
				}
			break;
		case 13:
				// Cancelling a download needs a bound cache service; without one the item is
				// ignored.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
			break;
		case 14:
		case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
			break;
		case 16:
				// Pause and stop act only when the chosen row is the service's current track of
				// this playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(),null,this, audioService.getClass());
					startService(intent);
				}
			break;
		case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(),null,this, audioService.getClass());
					startService(intent);
				}
			break;
		case 18:
				handled = false;
				// Rewind: on the current track the service seeks to 0 and the cached progress is
				// reset; on any other track only the stored progress is reset. The list is redrawn
				// only when one of these happened.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(itemId), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(itemId), 0);
						handled = true;
					}
					if ( handled ) {
						adapter = recyclerView.getAdapter();
						if ( adapter !=null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			break;
		case 19:
				if (playlist != null) {
					// Deletes the cached file through the bound service, or with an explicit
					// DELETE intent when unbound.
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							intent = new Intent("com.vellano.g.ade.offline.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.vellano.g.ade.offline.extra.FROM_URI",audioItem.url);
							startService(intent);
						}
					}
				}
			break;
		default:
				return super.onContextItemSelected(item);
		}
		// Every handled group, including ones whose conditions failed, reports the item as
		// consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Display defaultDisplay;
		ViewStub phoneLayout;
		ImageButton imageButton;
		Intent intent;

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio489994_activity_title);
		// The controls are inflated from a ViewStub before the buttons are looked up; with NO_ID
		// the inflated view keeps the id from its layout.
		phoneLayout = (ViewStub)findViewById(R.id.music_controls);
		if ((phoneLayout != null)) {
			phoneLayout.setLayoutResource(R.layout.music_controls);
			phoneLayout.setInflatedId(View.NO_ID);
			if (phoneLayout.inflate() == null) {
				phoneLayout.setVisibility(View.GONE);
			}
		}
		if (playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		if ((imageButton=(ImageButton)findViewById(R.id.prev))!=null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton=(ImageButton)findViewById(R.id.next))!=null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton=(ImageButton)findViewById(R.id.indicator_shuffle))!=null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton=(ImageButton)findViewById(R.id.indicator_repeat))!=null) {
			imageButton.setOnClickListener(this);
		}
		// The list view is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelRes == -1) {
			appLabelRes = AudioTypes.defaultId(this);
		}
		boolean showingTrack = false;
		// A lookup in progress at recreation counts as showing track info, so the playlist load
		// below uses a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrack;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		// Auto-play is read only on a fresh launch, never on recreation.
		if (intent != null && savedInstanceState == null) {
			// -1 means no auto-play track was requested, or the screen is being recreated.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is idle: an expandable playlist is loaded through the manager, and a
		// plain one is built at once from the resource arrays and shown. If the manager is busy,
		// its broadcast delivers the playlist later, and the refresh progress is shown while it is
		// expanding.
		if (!Audio489994_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio489994_track_types, R.array.Audio489994_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				refreshPlaylist(showingTrackInfo || showingTrack ? 0L : 86400000L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio489994/playlist_911139_647135_489994";
				Playlist.Builder trackBuilder = builder.withTracks(this, R.array.Audio489994_track_files, R.array.Audio489994_track_titles, R.array.Audio489994_track_descriptions, R.array.Audio489994_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio489994_track_types, R.array.Audio489994_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio489994_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display rotation at creation is stored in rotation.
		defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		AlertDialog alertDialog;
		ProgressDialog progressDialog;

		switch (id)
		{
		// OK and cancel both clear showingTrackInfo so the saved state does not reopen the dialog.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {

					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {

					showingTrackInfo = false;
				}
			}).create();
			dialog = alertDialog;
			break;
		// Cancelling the spinner cancels the loader and removes the dialog, so the next request
		// builds a fresh one.
		case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;
		MenuItem shareMenuItem;

		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shuffleMenuEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			if ( shareMenuItem!= null ) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only while a refresh action is needed; a progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return ( super.onCreateOptionsMenu(menuInflater,menu,false) );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// The loader is cancelled and the service reference dropped, so posted results find no
		// service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuID;
		String message;
		String trackDescription;
		boolean handled;
		Intent shareIntent;

		handled = false;
		menuID = menuItem.getItemId();
		switch (menuID)
		{
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,null);
			break;
		case R.id.share:
			message = "";
			// When the service is prepared, its now-playing text plus a shareable URL is used;
			// otherwise the playlist's current item is described; the app label in listening_to is
			// the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				trackDescription = audioService.getNowPlayingText();
				if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to,new Object[] {trackDescription});
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem!=null) {
					if (audioItem.isShareable()) {
						if (message.length() > 0) {
							message = message+" ";
						}
						message = message+audioItem.url;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, new Object[] { AudioTypes.nameOf(this, appLabelRes) });
			}
			shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", message);
			startActivity(shareIntent);
			handled = true;
			break;
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Repeat menu entries are handled only with a playlist; without one the item goes to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else{
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),null,this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Saves the list position first, then expands the playlist again through the manager.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			break;
		}
		// Items this switch does not handle go to the superclass.
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, playback state and current index on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id,final Dialog dialog) {
		AudioItem pendingItem;

		super.onPrepareDialog(id, dialog);
		// Each section, artist, album, year, metadata and description, has its heading, divider
		// and text shown when the value is non-empty and hidden otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View header;
				View line;
				TextView artistText;
				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeader;
				View albumLine;
				TextView albumText;
				albumHeader = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeader;
				View yearLine;
				TextView yearText;
				yearHeader = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View metadataHeader;
				View metadataLine;
				TextView metadataText;
				metadataHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
				metadataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (metadataHeader != null) {
						metadataHeader.setVisibility(View.VISIBLE);
					}
					if (metadataLine != null) {
						metadataLine.setVisibility(View.VISIBLE);
					}
					if (metadataText != null) {
						metadataText.setText(trackInfoShoutcast);
						metadataText.setVisibility(View.VISIBLE);
					}
				} else {
					if (metadataHeader != null) {
						metadataHeader.setVisibility(View.GONE);
					}
					if (metadataLine != null) {
						metadataLine.setVisibility(View.GONE);
					}
					if (metadataText != null) {
						metadataText.setVisibility(View.GONE);
					}
				}
				View descriptionHeader;
				View descriptionLine;
				TextView descriptionText;
				descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, restoring trackInfoScrollY
							// within the rebuilt description.
							scrollView.post(new Runnable() {

								@Override
								public void run() {

									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses a loader: a non-live remote item reads tags from its URL; an asset is opened
			// as a descriptor, prefixed by the playlist folder as "folder/file". A live stream
			// fetches metadata only when its URL differs from lastBadUrl; otherwise it shows at
			// once with empty info.
			pendingItem = pendingTrackItem;
			if (pendingItem != null) {
				if (!pendingItem.source.isLiveStream()) {
					pendingTrackItem = pendingItem;
					final AudioItemInfoListener infoListener = new AudioItemInfoListener(this, pendingItem);
					if (!pendingItem.isAsset()) {
						TrackLoadTask trackLoadTask = new TrackLoadTask(infoListener);
						trackInfoTask = trackLoadTask;
						trackLoadTask.execute(new String[] { pendingItem.url });
					} else {
						AssetLoadTask assetLoadTask;
						assetLoadTask = new AssetLoadTask(infoListener);
						trackInfoTask = assetLoadTask;
						try {
							String audioFile = pendingItem.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioFile = audioFolder + "/" + audioFile;
							}
							assetLoadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioFile) });
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new AudioItemShowDialogTask(this, pendingItem));
							}
						}
					}
				} else {
					if (isNewUrl(pendingItem.url)) {
						pendingTrackItem = pendingItem;
						final AudioItemLoadListener infoListener = new AudioItemLoadListener(this,pendingItem);
						final MetadataTask loadTask = new MetadataTask(infoListener);
						trackInfoTask = loadTask;
						loadTask.execute(new String[] {pendingItem.url});
					} else {
						showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem;
		SubMenu shuffleModeSubMenu;
		Playlist.ShuffleMode shuffleMode;
		MenuItem shuffleModeItem;
		MenuItem repeatModeMenuItem;
		SubMenu repeatModeSubMenu;
		int repeatModeItemId;
		Playlist.RepeatMode repeatMode;
		MenuItem repeatModeItem;

		// Checks the submenu entries that match the stored shuffle and repeat modes; REPEAT falls
		// back to the off entry for OFF or any other value.
		if ((shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode)) != null) {
			shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				shuffleMode = getShuffleMode();
				shuffleModeItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		if ((repeatModeMenuItem = menu.findItem(R.id.repeat_mode)) != null) {
			repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				repeatMode = getRepeatMode();
				repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatModeItem = repeatModeSubMenu.findItem(repeatModeItemId);
				if ( repeatModeItem != null ) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return ( super.onPrepareOptionsMenu(menu) );
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,final String[] permissions,final int[] grantResults) {

		// Codes 1 to 3 act only when the first result is granted; an empty result array means the
		// request was interrupted. The pending request is cleared in every case.
		switch (requestCode) {

			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		PlaylistManagerStatus status;

		// Only expandable playlists are reloaded: EXPANDED expands again from the arrays, SAVED
		// reloads the file with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			status = Audio489994_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle saveBundle) {
		View scrollView;

		super.onSaveInstanceState(saveBundle);
		// Keys match the ones onCreate reads back, so renaming one on either side loses that value
		// on recreation.
		if (pendingTrackItem != null) {
			saveBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		saveBundle.putString("LastBad7Html", lastBadUrl);
		saveBundle.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// restored value stays in the field.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveBundle.putString("TrackInfoTitle", trackInfoTitle);
		saveBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		saveBundle.putString("TrackInfoArtist", trackInfoArtist);
		saveBundle.putString("TrackInfoYear", trackInfoYear);
		saveBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveBundle.putString("TrackInfoDescription", trackInfoDescription);
		saveBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		saveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveBundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent;

		// Playback mode is read on every start.
		playbackMode = PodcastPreferences.getPlaybackMode( this );
		// serviceBinding blocks a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.vellano.g.ade.offline.audio.action.START",null,this, AudioService.class);
			intent.putExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE",0);
			bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound only once per start and stop cycle.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so registrations stay paired.
		if (this.audioServiceReceiver == null){
			IntentFilter audioServiceIntentFilter;
			audioServiceIntentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_POSITION_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_ERROR);
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneReceiverFilter;
			setRingtoneReceiverFilter = new IntentFilter("com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverFilter.addAction("com.vellano.g.ade.offline.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerReceiverFilter;
			playlistManagerReceiverFilter = new IntentFilter("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter.addAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter.addAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter.addAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter.addAction("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
			}
		}
		// Draws the stopped state until the service connection arrives and redraws.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist only when the manager is not already saving or expanding.
		if (playlistExpandable) {
			if (!Audio489994_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even while a connection is still pending, and clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are cleared so later calls look them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
		stopTimeBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,final int textColor) {
		LinearLayout linearLayout;
		// A toolbar color of -1 leaves the controls' background unchanged; textColor is passed on,
		// where -1 means derive from the theme.
		if (swatchColor != -1 ) {
			toolbarColor = swatchColor;
			if (( linearLayout=(LinearLayout)findViewById(R.id.music_controls))!=null ){
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
	  	applyThemeColors( textColor );
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context,Intent intent) {
			String action;

			action = intent.getAction();
			if (!"com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.vellano.g.ade.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action;
			String message;
			PlaylistManagerStatus status;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			boolean playThisPlaylist;

			action = intent.getAction();
			// playThisPlaylist is computed before the playlist is replaced: false without a
			// service or when the service holds a different playlist, true when it holds none or
			// the same one.
			if ("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				playThisPlaylist = true;
				if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playThisPlaylist = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio489994_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist is adopted with the stored modes, synced into the
					// service, shown, and saved back to the file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					startCacheSync();
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();

			} else if ("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as a load, but without saving or a player refresh; the refresh
				// progress is hidden afterwards.
				playThisPlaylist = true;
				if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playThisPlaylist = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio489994_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					startCacheSync();
				}
				hideRefreshAction();
			} else if ("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.vellano.g.ade.offline.Audio489994.PlaylistManager.broadcast.ERROR".equals(action)) {
				message = intent.getStringExtra("com.vellano.g.ade.offline.PlaylistManager.extra.STATUS");
				if (message!=null) {
					// valueOf turns the status string into an enum constant; only ERROR_EXPANDING
					// acts, by hiding the refresh progress.
					status = PlaylistManagerStatus.valueOf(message);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context,final Intent intent) {
			String action;
			String playerState;
			String trackTitleText;
			RecyclerView.Adapter adapter;
			int seekPosition;
			String nowPlayingText;
			String message;

			action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.vellano.g.ade.offline.broadcast.STATE_CHANGED".equals(action)) {
					playerState = intent.getStringExtra("com.vellano.g.ade.offline.extra.STATE");
					intent.getIntExtra("com.vellano.g.ade.offline.extra.PLAYER_TYPE",0);
					// valueOf throws for a missing or unknown state string.
					switch (AudioService.PlaybackState.valueOf(playerState))
					{
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop the title is cleared, unless it is still the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A pause makes the current time blink until play or stop calls
						// stopTimeBlink.
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Playing:
						// Playing redraws the whole player, which also restarts the progress loop.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Preparing:
						// Preparing shows the service's title and the pause button, with the
						// position reset to "0:00".
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
					}
					// After any state change the list is redrawn so the row for the current track
					// shows its state.
					if ((adapter=recyclerView.getAdapter())!=null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.vellano.g.ade.offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						seekPosition = intent.getIntExtra("com.vellano.g.ade.offline.extra.SEEK_POSITION",0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.vellano.g.ade.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					nowPlayingText = intent.getStringExtra("com.vellano.g.ade.offline.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder; new text while stopped blanks a
					// real title instead of showing it.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						trackTitleText = getString(R.string.no_track);
					} else {
						trackTitleText = nowPlayingText;
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null
										&& !statusText.equals(getString(R.string.no_track))) {
									trackTitleText  = "";
								}
							}
						}
					}
					setTrackTitle(trackTitleText);
				} else if ("com.vellano.g.ade.offline.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.vellano.g.ade.offline.broadcast.ERROR".equals(action)) {
					// A null error message leaves the title unchanged.
					message = intent.getStringExtra("com.vellano.g.ade.offline.extra.ERROR_MESSAGE");
					if ( message != null) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set before execute; doInBackground reads this activity's fields directly from the worker
		 * thread.
		 */
		Audio489994 activity;

		@Override
		protected final Boolean doInBackground(final Void... params) {
			int itemIndex;
			int itemCount;
			boolean itemCurrent;
			boolean cacheReadable;
			boolean downloadAllowed;
			boolean currentlyPlaying;
			AudioItem currentItem;
			AudioItem audioItem;
			CacheItem cacheItem;
			String itemUrl;

			boolean changed = false;
			// Needs both a playlist and a bound cache service; without either it reports no
			// change.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// With a service, each item's cache entry is reconciled with the file system,
				// queued downloads start when auto-download is allowed, PLAYING or STREAMING marks
				// are set to STOPPED on items not currently played, and the current item gets its
				// live state.
				cacheReadable = NetworkState.isCacheEnabled();
				downloadAllowed = NetworkState.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					currentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty stands in as the current
					// item, so no item counts as current.
					currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					itemCount = activity.playlist.size();
					for (itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
					{
						audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null) {
							itemUrl = audioItem.url;
							itemCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.isDownloaded(itemUrl)) {
								cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								// Example: an entry marked available whose file is missing, or
								// with the cache unreadable, is marked unavailable. A DOWNLOADED
								// but unavailable entry becomes available if its file exists, and
								// falls back to NONE otherwise.
								if (cacheItem.available) {
									if (!(cacheReadable && activity.cachedFileExists(cacheItem.path))) {
										activity.audioCacheService.setAvailable(itemUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheReadable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setAvailable(itemUrl, true);
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.canCache() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentlyPlaying || !itemCurrent)) {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (currentlyPlaying && itemCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item that is neither playing nor paused keeps its
									// stored state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(itemUrl,newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only availability is reconciled; no downloads start and no
					// play states change.
					itemCount = activity.playlist.size();
					for (itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
					{
						audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null) {
							itemUrl = audioItem.url;
							if (activity.audioCacheService.isDownloaded(itemUrl)) {
								cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.available) {
									if (cacheReadable && activity.cachedFileExists(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setAvailable(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheReadable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setAvailable(itemUrl, true);
									} else {
										activity.audioCacheService.setStatus(itemUrl,CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return (changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			RecyclerView.Adapter adapter;

			// The list is redrawn only when something changed and the task was not cancelled; the
			// loops also check isCancelled on each item, so onStop's cancel ends them early.
			if (!isCancelled() && changed.booleanValue()) {
				if ( activity.recyclerView !=null ) {
					if ( ( adapter=activity.recyclerView.getAdapter() )!=null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
