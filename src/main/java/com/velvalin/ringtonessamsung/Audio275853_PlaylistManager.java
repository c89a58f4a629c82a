/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each stage as a status name stored in private SharedPreferences and each outcome as a
 * broadcast. The static current playlist links the actions: LOAD sets it from a file, EXPAND
 * builds a new playlist from it plus string-array resources and replaces it, and SAVE writes it
 * out. A CANCEL intent is handled in onStartCommand on the main thread, where it sets volatile
 * flags and cancels the file or builder in use; the worker checks those flags once its load or
 * build returns. Static helpers let other components read the stored status without a service
 * instance.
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

public class Audio275853_PlaylistManager extends IntentService
{
	public Audio275853_PlaylistManager()
	{
		super("Audio275853_PlaylistManager");
	}
	
	/**
	 * Shared by every caller in the process; LOAD, EXPAND and setCurrentPlaylist replace it, and
	 * SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value updateStatus last stored; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can set cancelMode on the read or write in
	 * progress.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file opens and its timestamp is within maxAgeMs. With the
	 * default of one day (86,400,000 ms), a file written 25 hours earlier has an age of
	 * 90,000,000, so it is marked STALE and null is returned. A maxAgeMs of zero or less turns off
	 * the age check, and a timestamp later than now counts as stale when the check is on.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		
		playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null)
		{
			try 
			{
				// Taken before open, so the age is measured from when the load started, not from
				// when the read finished.
				long now = System.currentTimeMillis();
				
				playlistStorage.open(this, filename);
				
				// A cancelled or failed storage returns null without a status change, leaving
				// LOADING as set by the caller.
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) 
				{
					long age = now - playlistStorage.timestamp;
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStorage.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the same preferences file and key that updateStatus writes, and returns UNKNOWN when
	 * nothing has been stored yet. The stored string must be a PlaylistStatus name, which
	 * updateStatus guarantees.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast. Only a successful save returns early, after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			
			playlistStorage = new Playlist.PlaylistFile(playlist);
			if (playlistStorage == null)
				return;
			
			try 
			{
				playlistStorage.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new state as soon
	 * as this returns.
	 */
	private void updateStatus(PlaylistStatus status)
    {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
    }
	
	/**
	 * The extra carries the current status name, so receivers can tell which stage failed. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	/**
	 * A read or write is cancelled only when the status is not SAVING, so a save in progress is
	 * left to finish. A running or pending builder is always cancelled.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING && 
				playlistStorage != null && 
				(playlistStorage.isReading() || playlistStorage.isWriting()))
		{
			playlistStorage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if ("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.LOAD".equals(action)) 
			{
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the sender gives no max age.
				final long maxAgeMs = intent.getLongExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// A cancellation seen after the load takes priority over its result, so even a
				// successfully read playlist is then reported as CANCELLED_LOADING.
				if (cancelled || 
						(playlistStorage != null && playlistStorage.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist already get the new one.
						currentPlaylist = playlist;
						broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}				
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when storage reported a failure without
					// throwing.
					broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			} 
			else if ("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once into a local, so a later change to the static field does not affect
				// this expansion.
				final Playlist pl = currentPlaylist;
				if (pl == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
					
				final String playlistId = pl.id;
				final int filesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
				// Only an empty filename disables saving here; a null filename with the flag set
				// reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (pl != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						playlistBuilder = new Playlist.PlaylistBuilder(pl.id, pl.name);
						if (playlistBuilder != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// copy the settings of the current playlist into the builder
							Playlist.PlaylistBuilder builder = playlistBuilder;
							// The id and name come through the constructor, these four settings
							// come from the current playlist, and the tracks come from the four
							// resource arrays.
							builder.baseName = pl.baseName;
							builder.folder = pl.folder;
							builder.source = pl.source;
							builder.extra = pl.extra;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after build, so a cancel that arrives during the build discards its
				// result.
				if (playlistBuilder != null && playlistBuilder.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null)
				{
					updateStatus(PlaylistStatus.EXPANDED);

					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast, and
						// the save below writes this same object.
						currentPlaylist = playlist;
						broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}
					
					// The save runs after EXPANDED is broadcast, moving the status on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;			
				}
			}
			else if ("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.SAVE".equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
				
				// Saves whatever the shared playlist is at this moment; if none has been loaded or
				// expanded, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.CANCEL".equals(action))
			{
				
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind the work in progress. The intent is still passed to super, and
	 * when onHandleIntent later receives it, it does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null &&
				"com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
        	
			if (playlistStorage != null)
				playlistStorage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
        	
			// Stopping the service leads to onDestroy, which cancels any storage or builder work
			// that is still active.
			stopSelf();
		}			

    	return super.onStartCommand(intent, flags, startId);
    }
}
