/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step records a PlaylistStatus in the volatile field
 * and also in private SharedPreferences under "STATUS", so other components can poll it through
 * getStatus, isLoading, isSaving and isExpanding without the service instance. A successful LOAD
 * or EXPAND replaces the static currentPlaylist, which SAVE and the next EXPAND then read. A
 * CANCEL intent is handled in onStartCommand, before it is queued: it sets the cancelled flag and
 * cancels the active file store and builder, which the handlers then check.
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

public
class Audio275850_PlaylistManager extends IntentService
{
	public
	Audio275850_PlaylistManager()
	{
		super("Audio275850_PlaylistManager");
		
		// Each new instance starts at UNKNOWN, but the stored preference keeps whatever an earlier
		// instance last wrote until setStatus runs again.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Reads the persisted value, not the field, and returns UNKNOWN when the key is absent; the
	 * stored text must match a constant name, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoading(ContextWrapper context)
	{
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		result =  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	static boolean isSaving(ContextWrapper context)
	{
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		result =  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	@Override
	public
	void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public
	void onDestroy()
	{
		// A save in progress is left to finish; only a reading or writing file is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) { playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL; }
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) { playlistExpander.cancel(); }
		
		super.onDestroy();
	}
	
	@Override
	protected
	void
	onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.LOAD".equals(action)) // synchronous Load
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86,400,000 ms) when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename goes straight to ERROR_LOADING without opening a store.
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins over any loaded result: the cancel flag, a cancelled
					// store, or a cancelled expander all end as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status stays FRESH from loadPlaylist; currentPlaylist is set
							// before the broadcast so receivers can read it at once.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the store was cancelled or failed.
						notLoadedIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.EXPAND".equals(action)) // synchronous Expand
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a local copy of the shared playlist from here on.
				Playlist playlistToEncode = currentPlaylist;
				Playlist encodedPlaylist = null;
				if (playlistToEncode != null)
				{
					String playlistID = playlistToEncode.id;
					
					// All four must name string-array resources; 0, the default, names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String saveFilename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel seen before building returns without creating a builder.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToEncode.id);
						encodedPlaylist = null;
						return;
					}
					else if (playlistToEncode != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so that onStartCommand or onDestroy, on the main
							// thread, can cancel it while addTracks runs.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToEncode.id, playlistToEncode.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								Playlist.PlaylistBuilder playlistExpander = Audio275850_PlaylistManager.this.playlistExpander;
								playlistExpander.author = playlistToEncode.author;
								playlistExpander.category = playlistToEncode.category;
								playlistExpander.description = playlistToEncode.description;
								playlistExpander.coverArt = playlistToEncode.coverArt;
								
								encodedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during building wins over a built playlist, which is then
					// discarded.
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (encodedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (encodedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = encodedPlaylist;
							loadedIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", encodedPlaylist.id);
							sendBroadcast(loadedIntent);
						}
						
						// The save moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(encodedPlaylist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.SAVE".equals(action)) // synchronous Save
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME")); // synchronous
			}
			else if ("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.CANCEL".equals(action))
			{}
		}
	}
	
	@Override
	public
	int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// cancelled is never reset, so after a cancel every later LOAD or EXPAND on this
			// instance ends as cancelled.
			if ("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistStore != null) { playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL; }
				if (playlistExpander != null) { playlistExpander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
	private
	Playlist
	loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		// Each load gets a new store in the field, so a cancel reaches the file being read now.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null)
		{
			try
			{
				// Read before open. A timestamp later than this gives a negative age, which
				// counts as stale.
				long now = System.currentTimeMillis();
				
				playlistStore.open(this, filename);
				// A cancelled or failed open leaves the status at LOADING and the result null.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					long age = now - playlistStore.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. With the one-day
					// default and a timestamp two hours old, age is 7,200,000, which is within
					// 86,400,000, so the file is read.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						result = playlistStore.read(this);
						
						// FRESH is set even when read returns null.
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private
	void
	savePlaylist(Playlist playlist, String filename)
	{
		// Stays false on every path that misses the broadcast, so bad input and an IOException
		// both end in ERROR_SAVING.
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set again because the EXPAND path arrives here with status EXPANDED; while SAVING,
			// onDestroy does not cancel the writing store.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) { return; }
			
			try
			{
				playlistStore.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				
				saved = true;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private
	void
	setStatus(PlaylistStatus playlistStatus)
	{
		// The field is set first, then commit writes the preference synchronously on the worker
		// thread, so getStatus sees the new value once this returns.
		status = playlistStatus;
		
		SharedPreferences preferences = getSharedPreferences("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	private
	void
	broadcastError(String filename, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field's value at send time, so every caller sets the status before calling.
		errorIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { errorIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename); }
		if (playlistID != null) { errorIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", playlistID); }
		sendBroadcast(errorIntent);
	}
	
	/**
	 * The four fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private static Playlist currentPlaylist; // last loaded or expanded playlist, shared with the rest of the app
}
