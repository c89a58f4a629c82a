/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread.
 * Results go out as broadcasts. The playlist being worked on sits in one static field that every
 * instance and caller shares, so LOAD or setCurrentPlaylist has to fill it before EXPAND or SAVE
 * can use it. Each step stores its status in private SharedPreferences, where the static helpers
 * read it from any context. A CANCEL intent is handled in onStartCommand, on the main thread, so
 * it can reach a job that is already running; onHandleIntent checks the flags that CANCEL sets.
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

public class Audio275844_PlaylistManager extends IntentService
{

	/**
	 * The name passed to super names the worker thread. The status starts as UNKNOWN only in
	 * memory; the stored preference keeps whatever the last run wrote until setStatus is called.
	 */
	public Audio275844_PlaylistManager()
	{

		super("Audio275844_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;

	}

	/**
	 * Reads the static field, which outlives any single service instance, so a playlist loaded in
	 * one run stays available to later EXPAND and SAVE intents.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; otherwise it returns null and the status says why. A failed or cancelled open
	 * without an exception leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null)
			try
			{
				// The clock is read before open, so the age is measured from when loading began.
				long currentTimeMilliseconds = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long ageMilliseconds = currentTimeMilliseconds - playlistLoader.timestamp;
					// A maxAge of 0 or less turns the age check off. With the one-day default of
					// 86400000 ms, a file stamped 172800000 ms ago is STALE. A timestamp in the
					// future gives a negative age, which also counts as stale.
					if(maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads the same preference file and STATUS key that setStatus writes, and gives UNKNOWN when
	 * nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null or empty playlist or filename with ERROR_SAVING and an error broadcast.
	 * Otherwise it goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast carrying the filename,
	 * or ERROR_SAVING if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if(playlistLoader == null)
			return;
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory("android.intent.category.DEFAULT");
			broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field, which broadcastError and onDestroy read, and persists it.
	 * commit writes synchronously, so a getStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status from the in-memory field, so each caller sets the status first. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");

		intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());

		if(fileName != null)
			intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", fileName);

		if(playlistId != null)
			intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
	}

	/**
	 * These helpers go by the persisted status, so they also work from components that hold no
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A loader that is reading or writing is cancelled unless the status is SAVING, so a save in
	 * progress is left to finish. A pending or running expander is cancelled either way.
	 */
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
			playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in turn and dispatches on the action
	 * string.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();

		if("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
			// The maximum age defaults to one day when the extra is absent.
			long maxAgeMillis = intent.getLongExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any cancel flag turns the result into CANCELLED_LOADING, even if a playlist was
			// read, and the current playlist is then left unchanged.
			if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = playlist;
					broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			} else
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				// The status extra says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING when the loader failed without throwing.
				broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		} else
		if("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever the shared current playlist holds; with none, it reports
			// ERROR_EXPANDING with no id.
			Playlist containerPlaylist = currentPlaylist;
			if(containerPlaylist != null)
			{
				String containerPlaylistId = containerPlaylist.id;
				int filesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String savedFilename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
				// Saving happens only when the flag is true and the filename is not empty. A
				// missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean mustSave = !"".equals(savedFilename) && intent.getBooleanExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, containerPlaylist.id);
					expandedPlaylist = null;
					return;
				} else
				if(containerPlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// The builder keeps the container's id and name, copies its other
						// metadata, and takes tracks from four string arrays named by the resource
						// id extras.
						playlistExpander = new Playlist.PlaylistBuilder(containerPlaylist.id, containerPlaylist.name);
						if(playlistExpander != null)
						{
							String _files[] = resources.getStringArray(filesResId);
							String _titles[] = resources.getStringArray(titlesResId);
							String _descs[] = resources.getStringArray(descsResId);
							String _trackTypes[] = resources.getStringArray(trackTypesResId);
							playlistExpander.description = containerPlaylist.description;
							playlistExpander.source = containerPlaylist.source;
							playlistExpander.category = containerPlaylist.category;
							playlistExpander.version = containerPlaylist.version;
							expandedPlaylist = playlistExpander.addTracks(_files, _titles, _descs, _trackTypes).build();
						} else
						{
							expandedPlaylist = null;
						}
					} else
					{
						expandedPlaylist = null;
					}
				} else
				{
					expandedPlaylist = null;
				}
				// Checked after build so that a CANCEL arriving during the expansion is reported
				// instead of a result.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, containerPlaylistId);
					return;
				}
				if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if(expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if(mustSave)
						savePlaylist(expandedPlaylist, savedFilename);
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, containerPlaylistId);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else
		if("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.SAVE".equals(action))
		{
			// Writes whatever the current playlist is; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, filename);
		} else
		if("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.CANCEL".equals(action))
		{
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. The cancelled flag is
	 * never cleared, so later LOAD or EXPAND intents handled by this same instance also report
	 * cancellation. The CANCEL intent is still passed to super and queued.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && "com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status;
	private static Playlist currentPlaylist;

    
}
