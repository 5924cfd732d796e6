/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's status goes into a volatile field and
 * into shared preferences, so the static isLoading, isSaving and isExpanding helpers can read it
 * from any context. A static loadedPlaylist is shared across the process: a successful load or
 * expand sets it, and expand and save work on it. Cancel intents are handled in onStartCommand on
 * the main thread, which lets them reach a store or expander that the worker is still running.
 */
package com.garderia.whistleringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581179311_f150ac7692_PlaylistManager extends IntentService {
	private static final String	ACTION_PREFIX				= "com.garderia.whistleringtone.Audioplayer_1581179311_f150ac7692.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String	EXTRA_PREFIX				= "com.garderia.whistleringtone.PlaylistManager.";

	public static final String	ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	public static final String	ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	public static final String	ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	public static final String	ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";

	public static final String	BROADCAST_LOADED			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_NOT_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_SAVED				= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
	public static final String	BROADCAST_EXPANDED			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String	EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
	public static final String	EXTRA_FILENAME				= EXTRA_PREFIX + "extra.FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String	EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String	SHARED_PREF					= "com.garderia.whistleringtone.Audioplayer_1581179311_f150ac7692.PlaylistManager";

	private static final String	PREF_KEY_STATUS				= "STATUS";

	/**
	 * Static, so it outlives the service instance. EXPAND and SAVE need an earlier LOAD, EXPAND or
	 * setLoadedPlaylist call to have filled it.
	 */
	private static Playlist		loadedPlaylist;

	/**
	 * Holds the store for the current load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistStore	loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Written on the main thread and read on the worker thread, hence volatile. Nothing in this
	 * class clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean		cancelled;
	/**
	 * Every change goes through updateStatus, which also persists it, so this field and the stored
	 * value stay in step.
	 */
	private volatile PlaylistStatus	status						= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager	broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted value rather than this instance's field, so it works while no service is
	 * running. After a run ends, it returns the last status written, such as EXPANDED.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving below, because an expand can finish with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public Audioplayer_1581179311_f150ac7692_PlaylistManager() {
		super("Audioplayer_1581179311_f150ac7692_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is marked
		// cancelled, along with any active expander.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581179311_f150ac7692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check
		// requires maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		Intent broadcast;

		if (Audioplayer_1581179311_f150ac7692_PlaylistManager.ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents without the extra get one day: 1*24*60*60*1000 = 86,400,000 ms, which fits
			// in the int arithmetic before widening to long.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
			// A null or empty name fails at once with ERROR_LOADING. An empty name is still put on
			// the error broadcast, since only null is skipped there.
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(intent.getStringExtra(EXTRA_FILENAME), null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked before the result, so a playlist loaded just before a cancel
			// is still reported as CANCELLED_LOADING. The expander check also catches an expander
			// that was cancelled during an earlier expand in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					broadcast = new Intent();
					broadcast
							.setAction(Audioplayer_1581179311_f150ac7692_PlaylistManager.BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before sending, so receivers that call
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
				// name travels in EXTRA_STATUS.
				broadcast = new Intent();
				broadcast.setAction(Audioplayer_1581179311_f150ac7692_PlaylistManager.BROADCAST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcast);
			}

		} else if (Audioplayer_1581179311_f150ac7692_PlaylistManager.ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist playlistToExpand = null;
			Playlist playlist = null;
			int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;

			playlistToExpand = Audioplayer_1581179311_f150ac7692_PlaylistManager.getLoadedPlaylist();
			if (playlistToExpand == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// All four resource ids are required. With the default of 0, getStringArray throws
			// Resources.NotFoundException.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the save. A null filename with the flag set still
			// reaches savePlaylist, which reports ERROR_SAVING.
			saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					false);

			// A cancel before expanding skips it and is reported below, as one while expanding is.
			if (cancelled) {
				playlist = null;
			} else if (playlistToExpand == null) {
				playlist = null;
			} else {
				Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				} else {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander == null) {
						playlist = null;
					} else {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.title = playlistToExpand.title;
						expander.author = playlistToExpand.author;
						expander.description = playlistToExpand.description;
						expander.artwork = playlistToExpand.artwork;

						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Covers both the cancelled flag and an expander cancelled during addTracks or build.
			// The error broadcast carries the source playlist's id.
			if (cancelled || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistToExpand.id);
			} else if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				// AudioService is told about the expanded playlist before any receiver gets the
				// broadcast.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					broadcast = new Intent();
					broadcast.setAction(Audioplayer_1581179311_f150ac7692_PlaylistManager.BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(broadcast);
				}

				// Status has already moved to EXPANDED. A save then moves it on to SAVING, and
				// after that to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistToExpand.id);
			}

		} else if (Audioplayer_1581179311_f150ac7692_PlaylistManager.ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever loadedPlaylist holds. When it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);

		} else if (Audioplayer_1581179311_f150ac7692_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancel is handled in onStartCommand, so the queued copy that reaches the worker has
			// nothing left to do.
			;
		}
	}

	/**
	 * Ends in one of two states: SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast. The error path is taken for a null playlist, a null or empty name, or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// Replaces any earlier load store. Because status is SAVING, onDestroy leaves this store
		// running.
		loader = new Playlist.PlaylistStore(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);

			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and sets a
	 * matching status for each case except a plain cancel. On a plain cancel, status stays LOADING
	 * until the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before now gives an
				// age above maxAge, so the result is STALE. A timestamp in the future gives a
				// negative age, which is also stale.
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				
    		AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass. It keeps a missing file (NOT_FOUND) apart from a read error.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1581179311_f150ac7692_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Carries the current status name, so receivers can tell which step failed and why. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audioplayer_1581179311_f150ac7692_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audioplayer_1581179311_f150ac7692_PlaylistManager.BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Both the field and the stored copy are updated, so in-service checks and the static readers
	 * agree.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. The stored string is always an enum name
	 * written by persistStatus, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after updateStatus
				// returns already sees the new value.
				editor.commit();
			}
		}
	}

}
