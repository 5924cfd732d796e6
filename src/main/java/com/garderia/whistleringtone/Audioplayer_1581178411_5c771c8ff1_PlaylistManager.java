/*
 * Loads a playlist from a file, expands it with tracks from string-array resources, and saves it
 * again, handling one queued intent at a time on the IntentService worker thread. Each result is
 * reported through local broadcasts. Each step sets a PlaylistStatus, which is kept in the status
 * field and also written to shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. A successful load or expand stores its playlist in a static
 * field that EXPAND and SAVE then work on, so a load or setCurrentPlaylist has to come first.
 * Cancel intents are caught in onStartCommand on the main thread. There they set a flag and cancel
 * the running store or expander, and the result is reported when onHandleIntent checks the flag
 * after the work.
 */
package com.garderia.whistleringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581178411_5c771c8ff1_PlaylistManager extends IntentService {

	/**
	 * The store and expander in current use are volatile because onStartCommand and onDestroy
	 * cancel them on the main thread while onHandleIntent runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is set by a cancel intent. After loading or expanding it is checked to turn the result
	 * into a CANCELLED status.
	 */
	private volatile boolean cancelled;
	/**
	 * This holds the latest status in memory. setStatus also persists it, and every error or
	 * not-loaded broadcast copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1581178411_5c771c8ff1_PlaylistManager() {
		super("Audioplayer_1581178411_5c771c8ff1_PlaylistManager");
	}

	private static String PREFIX = "com.garderia.whistleringtone.Audioplayer_1581178411_5c771c8ff1.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.garderia.whistleringtone.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


	private static final String SHARED_PREFS_NAME = "com.garderia.whistleringtone.Audioplayer_1581178411_5c771c8ff1.PlaylistManager";
	private static final String SHARED_PREFS_KEY_CURRENT_STATUS = "STATUS";
	
	/**
	 * The playlist is static so it outlives a single intent and service instance within the
	 * process. It is replaced on each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored copy is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581178411_5c771c8ff1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This returns null on every failure and leaves the reason in status: STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					long age = (now - loader.timestamp);
					// Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms old is
					// STALE, and so is a timestamp in the future (negative age). A max age of 0 or
					// less skips this test.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends its
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					// A cancelled open leaves status LOADING for the caller to set; a failed one sets
					// ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	/**
	 * This returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Audioplayer_1581178411_5c771c8ff1_PlaylistManager.SHARED_PREFS_KEY_CURRENT_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(Audioplayer_1581178411_5c771c8ff1_PlaylistManager.SHARED_PREFS_KEY_CURRENT_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast.
	 * Otherwise status moves from SAVING to SAVED or ERROR_SAVING, and a matching broadcast is
	 * sent.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {

		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here, so the in-memory value and the shared-preferences
	 * value are updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREFS_KEY_CURRENT_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// .commit() returns true if the new values were successfully written to persistent storage.
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows most setStatus calls.
				editor.commit();
			}
		}	
	}

	/**
	 * The current status name tells receivers which step failed. The filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both isLoading and isSaving report true while the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent from onHandleIntent goes through this manager, so it must be
		// created before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this) ;
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish. Otherwise a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read, and currentPlaylist is then left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				boolean save = false;
				// A new playlist is built from the current one's id, title, description, artwork,
				// category and version, plus tracks from four string-array resources named by the
				// intent.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playListId = playlistToExpand.id;

				int filesRef = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRef = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRef = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRef = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the flag is set and the filename is not empty.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}

				// A cancel before expanding skips it and is reported below, as one while expanding is.
				if (!cancelled) {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesRef);
								String[] titles = resources.getStringArray(titlesRef);
								String[] descriptions = resources.getStringArray(descriptionsRef);
								String[] trackTypes = resources.getStringArray(trackTypesRef);
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expander.category = playlistToExpand.category;
								expander.version = playlistToExpand.version;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playListId);
				} else {

					if (playlist != null) {
						// Order on success: status becomes EXPANDED, AudioService is notified,
						// currentPlaylist is replaced, the broadcast is sent, and then an optional
						// save moves status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

							if (save) {
								savePlaylist(playlist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}					
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here because onStartCommand runs on the main thread while
			// onHandleIntent is still busy. A cancel handled there would wait behind the very work
			// it is meant to stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {

				cancelled = true;				
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Asking the service to stop leads to onDestroy, which cancels any pending or
				// running store or expander again.
				stopSelf();
			}
		}
		// Passing the intent on queues it as usual, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}



}
