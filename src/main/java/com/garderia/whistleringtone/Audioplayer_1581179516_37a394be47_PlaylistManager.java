/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's PlaylistStatus in private shared preferences and reports outcomes as
 * local broadcasts. A load reads a Playlist through PlaylistStore and keeps it in the static
 * currentPlaylist; expand builds a new playlist from that one plus four string-array resources and
 * can then save it; save writes currentPlaylist to a file. Expand and save therefore need a
 * playlist loaded or set first. Cancel requests are caught in onStartCommand on the main thread
 * and set volatile state that the running work checks.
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

public class Audioplayer_1581179516_37a394be47_PlaylistManager extends IntentService {

	/**
	 * Each action selects one branch of onHandleIntent, except ACTION_CANCEL, which takes effect
	 * in onStartCommand before the intent is queued.
	 */
	public static final String ACTION_LOAD =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.action.CANCEL";

	/**
	 * Each of these four extras names a string-array resource read during expand. A missing extra
	 * reads as 0, so every one must be supplied with a real array id.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garderia.whistleringtone.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garderia.whistleringtone.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.garderia.whistleringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.garderia.whistleringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Zero or negative turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garderia.whistleringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.garderia.whistleringtone.PlaylistManager.extra.FILENAME";
	/**
	 * Carries the PlaylistStatus name that was current when a not-loaded or error broadcast was
	 * sent.
	 */
	public static final String EXTRA_STATUS = "com.garderia.whistleringtone.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.garderia.whistleringtone.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.garderia.whistleringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager.broadcast.ERROR";

	/**
	 * Used as the shared-preferences file name and, with a trailing dot, as the prefix returned by
	 * getPrefix.
	 */
	private static final String PREFS = "com.garderia.whistleringtone.Audioplayer_1581179516_37a394be47.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written only through setStatus. These fields are volatile because onStartCommand and
	 * onDestroy read or change them on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the job in progress so that a cancel or onDestroy can mark it cancelled from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL; this class never sets it back to false, so it stays set for the life
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every broadcast goes through it and stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist most recently loaded or expanded, kept in this static field
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1581179516_37a394be47_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audioplayer_1581179516_37a394be47_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action ACTION_LOAD
	 *
	 * @return The intent to start this service passing parameter value(s)
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581179516_37a394be47_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so loads started through this intent accept a
		// stored playlist of any age.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * Returns the playlist only when it loads without cancel or failure and is fresh enough;
	 * otherwise it returns null with status LOADING (cancelled), ERROR_LOADING, NOT_FOUND or
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist nuPlaylist = null;

		// The store is put in the field before loading so that a cancel on the main thread can
		// reach it mid-load.
		store = new Playlist.PlaylistStore();

		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load leaves status at LOADING for the caller, a failed one sets
				// ERROR_LOADING; both return null.
				if (store.isCancelled() || store.hasFailed()) {
					// Something interrupted the loading or threw an exception
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With maxAge 86400000 and a store written 90000000 ms ago, the age exceeds
					// maxAge and the result is STALE. A timestamp in the future gives a negative
					// age, which is also STALE when maxAge is positive.
					long playlistAge = now - store.timestamp;
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						nuPlaylist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(nuPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return nuPlaylist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return nuPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved. A stored value is parsed with valueOf, which
	 * expects an enum name of the kind saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	static public String getPrefix() {
		return PREFS + ".";
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone, so only a load in progress is marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent serviceIntent) {
		if (serviceIntent != null) {
			String action = serviceIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist receivedPlaylist = null;
				// LOADING is persisted first so that isLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
				long maxAge = serviceIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename fails at once with ERROR_LOADING and does not touch the
				// store.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					receivedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel from the service flag, the store or an earlier expander all count.
					// Without a cancel, a null result means STALE, NOT_FOUND or ERROR_LOADING, and
					// the status name in the broadcast tells these apart.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (receivedPlaylist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (receivedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed load
								// keeps the previous playlist.
								currentPlaylist = receivedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, receivedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist nuPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local variable so that a concurrent setCurrentPlaylist cannot change
				// the playlist midway through the expand.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					int filesResId = serviceIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = serviceIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = serviceIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = serviceIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);

					boolean save = false;
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING after the expand succeeds.
					if (!"".equals(filename) && serviceIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}

					// A cancel before expanding skips it and is reported below, as one while expanding is.
					if (!cancelled) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							// The expander starts from the loaded playlist's id and title; the
							// rest of its metadata is copied over below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.language = playlist.language;

								nuPlaylist =
										expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The cancel is checked after building, so a cancel that arrives during
					// expansion throws away even a finished playlist.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (nuPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(nuPlaylist);
						if (nuPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = nuPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, nuPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(nuPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, serviceIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for every start request before super queues the intent, so
		// a cancel reaches the work already running. The cancel intent is still queued and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even if intents are still queued,
				// and onDestroy then cancels any store or expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist nuPlaylist, String filename) {
		if (nuPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the store field, so onDestroy's check against SAVING applies to this store.
			store = new Playlist.PlaylistStore(nuPlaylist);
			if (store == null) {
				return;
			}

			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so static readers such as readStatus see the new value as
		// soon as this returns.
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is the field's current value, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts here, since an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
