/*
 * Loads a playlist file, builds an expanded playlist from resource string arrays, and saves
 * playlists, reporting each outcome through broadcasts. Each action runs one at a time on the
 * IntentService worker thread. Cancel requests are handled at once in onStartCommand by raising a
 * flag and cancelling whichever loader or expander is active. A finished playlist is stored in a
 * static field, not in broadcast extras, and expand and save read that field as their input. Each
 * status change is also written to shared preferences, so other components can query progress with
 * readStatus.
 */
package com.velvalin.ringtonessamsung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275855_PlaylistManager extends IntentService {

	/**
	 * setStatus writes this preferences file and readStatus reads it, so both must keep using the
	 * same name and key.
	 */
	private static final String PREFS_NAME = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS = "com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance. It is replaced only when a load or expand
	 * succeeds, and expand and save take their input from it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the reader during a load and the writer during a save, so
	 * onStartCommand and onDestroy can cancel whichever is running.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand, on the main thread, which is why it is volatile.
	 */
	private volatile boolean cancelled;

	public Audio275855_PlaylistManager() {
		super("Audio275855_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of 0 or less turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge);
					// A result counts only if nothing cancelled it: the service flag, the loader,
					// or an expander left by an earlier expand. On success the status stays as
					// loadPlaylist set it, such as FRESH or STALE.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (p != null) {
							broadcastPlaylistLoaded(p, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						// Replaces the status set by loadPlaylist, so the error broadcast reports
						// the cancellation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes one snapshot, so a playlist stored by a later load cannot mix into this
				// build.
				final Playlist current = sharedPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before any tracks are added, so a cancel
							// arriving during the build can reach it.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The local copy makes sure every later step uses the same
								// builder, even though the volatile field could change.
								final Playlist.PlaylistBuilder builder = expander;
								// The id, name and these metadata fields come from the current
								// playlist. Only the tracks come from the four resource arrays.
								builder.author = current.author;
								builder.description = current.description;
								builder.annotation = current.annotation;
								builder.coverArt = current.coverArt;
								p = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancellation check comes first, so a build that finished after a cancel
					// is still reported as cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(p);
						// Receivers see the expanded broadcast before the saved or error broadcast
						// from the save.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is stored yet, savePlaylist falls through to ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// 'cancelled' field is handled by onStartCommand().
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can take effect
		// while onHandleIntent is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs immediately, while onHandleIntent() may still be busy
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		// The expander is cancelled only while it is pending or running, so a finished build is
		// left alone.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not the name of a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is updated before the preferences. commit writes synchronously, so the new value
	 * can be read through readStatus as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The playlist is stored before the broadcast is sent, so it is already in place when
	 * receivers are notified.
	 */
	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		if (p != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(Audio275855_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Put playlist in memory and only broadcast the filename.
			setPlaylist(p);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio275855_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets a receiver tell STALE apart from NOT_FOUND or ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	/**
	 * Load and save errors pass a filename, and expand errors pass a playlist id. Neither is sent
	 * when there was no playlist to expand.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio275855_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(Audio275855_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Put playlist in memory and only broadcast the playlist ID.
			setPlaylist(p);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio275855_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured from the start of this call.
				// For example, with a maxAge of 86,400,000 and a timestamp 90,000,000 ms old, the
				// age is over the limit and the status becomes STALE, returning null. A timestamp
				// in the future gives a negative age, which is also STALE unless maxAge is 0 or
				// less.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// this loader can be aborted with cancel()
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader now writes this playlist. Because the status is SAVING, onDestroy leaves
			// it running.
			loader = new Playlist.PlaylistFile(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
