package com.garderia.whistleringtone;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, saved to and loaded from an app-private file by PlaylistStore and
 * built from resource arrays by PlaylistExpander.
 */
public class Playlist implements Serializable {
	public String id;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String category;
	public String language;
	public String version;
	public List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Writes a playlist with the time it was saved to a file, or reads one back. A load whose state
	 * is set to CANCELLED stops and keeps that state.
	 */
	public static class PlaylistStore {
		public enum LoadState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when no file of that name was saved.
		 */
		public void load(Context context, String filename) throws IOException {
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.RUNNING;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				long savedAt = in.readLong();
				if (state == LoadState.CANCELLED) {
					return;
				}
				playlist = (Playlist) in.readObject();
				timestamp = savedAt;
				finish();
			} catch (ClassNotFoundException | ClassCastException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			timestamp = System.currentTimeMillis();
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeLong(timestamp);
				out.writeObject(playlist);
				finish();
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		private void finish() {
			if (state == LoadState.RUNNING) {
				state = LoadState.FINISHED;
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist with one track for each entry of the resource arrays.
	 */
	public static class PlaylistExpander {
		public String title;
		public String description;
		public String artwork;
		public String author;
		public String category;
		public String language;
		public String version;
		private final String id;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PlaylistStore.LoadState.PENDING) {
				state = PlaylistStore.LoadState.RUNNING;
			}
			for (int i = 0; i < files.length && state == PlaylistStore.LoadState.RUNNING; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return the playlist, or null once cancel() was called.
		 */
		public Playlist build() {
			if (state == PlaylistStore.LoadState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.category = category;
			playlist.language = language;
			playlist.version = version;
			playlist.tracks.addAll(tracks);
			state = PlaylistStore.LoadState.FINISHED;
			return playlist;
		}

		public void cancel() {
			state = PlaylistStore.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStore.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStore.LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistStore.LoadState.CANCELLED;
		}
	}
}
