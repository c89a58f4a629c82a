/*
 * Holds a playlist's tracks and descriptive words with a current index, and walks through them.
 * previous and next both go through move, which steps the index in list order or in a shuffled
 * order of indexes, and either wraps or stops at the ends. PlaylistBuilder gathers the words and
 * the tracks of a screen's resource arrays, then builds a Playlist whose current index is its
 * first track. PlaylistFile stores a Playlist as one JSON object in the app's private files and
 * reads it back. Its volatile flags let another thread see whether it is reading, writing, failed
 * or asked to cancel.
 */
package com.velvalin.ringtonessamsung;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's playlist: its tracks with the current index, its shuffle and repeat modes and the
 * words that describe it. Its id is the asset folder that holds its tracks, such as
 * "Audio275844/playlist_759964_417767_275844".
 */
public class Playlist
{
	public enum ShuffleMode { SHUFFLE, SEQUENTIAL }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistLoadMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	public String description;
	public String source;
	public String category;
	public String version;
	public String author;
	public String language;
	public String coverArt;
	public String annotation;
	public String baseName;
	public String extra;
	public String folder;
	/**
	 * Final, so other code changes its contents in place; currentIndex and the shuffle order both
	 * hold indexes into it.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/** -1 when there are no tracks. */
	public int currentIndex = -1;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The audio service's state while it plays this playlist. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** The play order of shuffle mode: every track index once, the current one first. */
	private List<Integer> order;

	/** Draws a new play order for shuffle mode, starting from the current track. */
	public void shuffle()
	{
		// A fresh list every time, so any earlier order is dropped; with no tracks it stays empty.
		order = new ArrayList<Integer>();
		for(int i = 0; i < tracks.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		// Integer.valueOf makes remove search for the value instead of removing by position. With
		// 4 tracks and current 2, a draw of [3,2,0,1] becomes [2,3,0,1]. When currentIndex is -1
		// nothing is removed and the order stays fully shuffled.
		if(order.remove(Integer.valueOf(currentIndex)))
			order.add(0, currentIndex);
	}

	/** Moves to the track before the current one, from the first to the last; in the play order while shuffled. */
	public void previous()
	{
		// Always wraps, so from the first track it goes to the last, and in shuffle mode to the
		// last of the order.
		move(-1, true);
	}

	/**
	 * Moves to the next track, in the play order while shuffled, and says whether there is one. A
	 * MANUAL move wraps from the last track to the first. At the end of a track (AUTOMATIC) the
	 * repeat mode decides: ONE_TRACK stays on it, ALL_TRACKS wraps, OFF ends after the last.
	 */
	public boolean next(AdvanceReason reason)
	{
		// Repeating one track leaves currentIndex unchanged and still reports that there is a
		// track to play.
		if(reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		// With repeat OFF, an automatic move past the last track returns false and keeps
		// currentIndex on that track.
		return move(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
	}

	/**
	 * Shifts the position by step and maps it back to a track index. Returns false and leaves
	 * currentIndex alone when the move runs off an end without wrap, or when there are no tracks.
	 */
	private boolean move(int step, boolean wrap)
	{
		int size = tracks.size();
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// The order is redrawn when it is missing or when the track count changed since it was
		// drawn, so it always covers every index. A redraw puts the current track first.
		if(shuffled && (order == null || order.size() != size))
			shuffle();
		// In shuffle mode the position is the current track's place in the order, not its index.
		// With order [2,0,1] and current track 0 the position is 1; a step of 1 gives position 2,
		// which is track 1.
		int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + step;
		if(position < 0 || position >= size)
		{
			if(!wrap || size == 0)
				return false;
			// Adding size once is enough because the only callers pass a step of -1 or 1. With 5
			// tracks, -1 becomes 4 and 5 becomes 0.
			position = (position + size) % size;
		}
		currentIndex = shuffled ? order.get(position) : position;
		return true;
	}

	/** Whether a screen's arrays hold tracks, which its playlist manager then expands into its playlist. */
	public static boolean isExpandable(Context context, int trackTypes, int files)
	{
		Resources resources = context.getResources();
		// Only the type and file arrays are checked; the title and description arrays may still be
		// empty.
		return resources.getStringArray(trackTypes).length > 0 && resources.getStringArray(files).length > 0;
	}

	public int size()
	{
		return tracks.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}

	/** The track at the index, or null where there is none. */
	public AudioItem getItem(int index)
	{
		// Out-of-range indexes, including -1, give null instead of throwing.
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The same playlist, by its id, though its tracks may be in another order or state. */
	public boolean isSamePlaylist(Playlist playlist)
	{
		// Two playlists that both have a null id count as the same, because TextUtils.equals
		// treats two nulls as equal.
		return playlist != null && TextUtils.equals(id, playlist.id);
	}

	public boolean isIdentical(Playlist playlist)
	{
		// Reference identity: a separate Playlist with the same id and tracks is not identical.
		return this == playlist;
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist playlist)
	{
		// Differing sizes fail at once; otherwise isSameItem decides pair by pair and stops at the
		// first mismatch.
		if(playlist == null || playlist.size() != size())
			return false;
		for(int i = 0; i < size(); i++)
			if(!tracks.get(i).isSameItem(playlist.tracks.get(i)))
				return false;
		return true;
	}

	/** The index of the same track, or -1. */
	public int indexOfItem(AudioItem item)
	{
		// The first match wins, so a duplicate further down is never returned.
		for(int i = 0; i < size(); i++)
			if(tracks.get(i).isSameItem(item))
				return i;
		return -1;
	}

	/** The index of the track with the uri, or -1. */
	public int indexOfUri(String uri)
	{
		for(int i = 0; i < size(); i++)
			if(TextUtils.equals(tracks.get(i).uri, uri))
				return i;
		return -1;
	}

	/**
	 * Makes a playlist. A screen sets path (the id and asset folder), loadMode, the modes and
	 * ownerClassName; a playlist manager names the id and name, copies the words that describe the
	 * playlist and adds the tracks from a screen's four arrays. cancel() may come from another
	 * thread: addTracks then stops adding.
	 */
	public static class PlaylistBuilder
	{
		/**
		 * Becomes the playlist's id, and also its folder unless folder is set.
		 */
		public String path;
		public String name;
		public String description;
		public String source;
		public String category;
		public String version;
		public String author;
		public String language;
		public String coverArt;
		public String annotation;
		public String baseName;
		public String extra;
		/** The asset folder, when it differs from the path. */
		public String folder;
		public PlaylistLoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * pending starts true and clears once addTracks or build runs; running is true from
		 * addTracks until build. All three flags are volatile, so another thread that polls them
		 * or calls cancel sees the change.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String name)
		{
			path = id;
			this.name = name;
		}

		/** The tracks of a screen's four string arrays, as addTracks takes them. */
		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int trackTypes)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles), resources.getStringArray(descriptions), resources.getStringArray(trackTypes));
		}

		/** One track for each file, with the title, description and type at the same index. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// The flags flip before the loop, so a poller sees the work start even while tracks
			// are still being added.
			pending = false;
			running = true;
			// The cancel flag is read before each track, so a cancel keeps the tracks added so
			// far. Titles, descriptions or types shorter than files throw
			// ArrayIndexOutOfBoundsException.
			for(int i = 0; i < files.length && !cancelled; i++)
				tracks.add(new AudioItem(AudioItem.Type.valueOf(trackTypes[i].toUpperCase(Locale.US)), files[i], titles[i], descriptions[i]));
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.name = name;
			playlist.description = description;
			playlist.source = source;
			playlist.category = category;
			playlist.version = version;
			playlist.author = author;
			playlist.language = language;
			playlist.coverArt = coverArt;
			playlist.annotation = annotation;
			playlist.baseName = baseName;
			playlist.extra = extra;
			// With no separate folder, the asset folder is the path.
			playlist.folder = folder != null ? folder : path;
			// The playlist gets a list of its own, so tracks added to the builder later do not
			// reach it, though the AudioItem objects are shared.
			playlist.tracks.addAll(tracks);
			// A builder with no tracks gives currentIndex -1, which keeps the rule on
			// currentIndex.
			playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			pending = false;
			running = false;
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return pending;
		}

		public boolean isRunning()
		{
			return running;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files folder. To load: open, check the timestamp,
	 * read. To save: make it with the playlist, then save. A cancel mode set from another thread
	 * stops a load; a save always finishes.
	 */
	public static class PlaylistFile
	{
		public enum CancelMode { NONE, CANCEL }

		/**
		 * Set to CANCEL from another thread; open checks it between buffer reads, and read checks
		 * it once before parsing.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the opened file was last written, in milliseconds. */
		public long timestamp;
		/**
		 * Only save uses it; the no-argument constructor leaves it null, so such an object is
		 * meant for open and read.
		 */
		private final Playlist playlist;
		/**
		 * Filled by open and parsed by read, so read relies on open having run first.
		 */
		private String text;
		private volatile boolean reading;
		private volatile boolean writing;
		private volatile boolean failed;

		public PlaylistFile()
		{
			this(null);
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file in; a missing file throws FileNotFoundException. */
		public void open(Context context, String filename) throws IOException
		{
			reading = true;
			try
			{
				Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				// openFileInput has already thrown for a missing file, so the timestamp is only
				// taken for a file that exists.
				timestamp = context.getFileStreamPath(filename).lastModified();
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				try
				{
					// A cancel between reads stops early and leaves only part of the text; read
					// then returns null because the cancel mode is still set.
					for(int n; !isCancelled() && (n = reader.read(buffer)) != -1; )
						text.append(buffer, 0, n);
				}
				finally
				{
					// Closed in finally, so a failed or cancelled read still releases the file.
					reader.close();
				}
				this.text = text.toString();
			}
			catch(IOException e)
			{
				// failed is never cleared, so one failure marks this PlaylistFile for good, even
				// if a later call succeeds.
				failed = true;
				throw e;
			}
			finally
			{
				// reading is cleared on every path, including a thrown exception, so a poller does
				// not see a finished call as busy.
				reading = false;
			}
		}

		/** The playlist in the opened file, or null when cancelled; a file that is no playlist throws IOException. */
		public Playlist read(Context context) throws IOException
		{
			if(isCancelled())
				return null;
			reading = true;
			try
			{
				JSONObject json = new JSONObject(text);
				Playlist playlist = new Playlist();
				// The descriptive words are optional: an absent key leaves the field null.
				playlist.id = json.optString("id", null);
				playlist.name = json.optString("name", null);
				playlist.description = json.optString("description", null);
				playlist.source = json.optString("source", null);
				playlist.category = json.optString("category", null);
				playlist.version = json.optString("version", null);
				playlist.author = json.optString("author", null);
				playlist.language = json.optString("language", null);
				playlist.coverArt = json.optString("coverArt", null);
				playlist.annotation = json.optString("annotation", null);
				playlist.baseName = json.optString("baseName", null);
				playlist.extra = json.optString("extra", null);
				playlist.folder = json.optString("folder", null);
				// currentIndex, the two modes and the tracks are required. A missing key throws
				// JSONException, which becomes an IOException below; a mode name that is not a
				// constant throws IllegalArgumentException, which is not caught here.
				playlist.currentIndex = json.getInt("currentIndex");
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for(int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					// Each track needs a type; uri, title, description and the three tags are
					// optional.
					AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")), track.optString("uri", null), track.optString("title", null), track.optString("description", null));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					playlist.tracks.add(item);
				}
				return playlist;
			}
			catch(JSONException e)
			{
				failed = true;
				// Wrapped so that callers handle a malformed file and an unreadable one through
				// the same IOException.
				throw new IOException(e);
			}
			finally
			{
				reading = false;
			}
		}

		/** Writes the playlist this file was made with, replacing the file. */
		public void save(Context context, String filename) throws IOException
		{
			writing = true;
			try
			{
				JSONArray tracks = new JSONArray();
				// A null field given to put leaves its key out, and read's optString with a null
				// fallback brings it back as null.
				for(AudioItem item : playlist.tracks)
					tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album).put("year", item.year));
				// The keys are the ones read expects, and the modes are written with name() so
				// that valueOf reads them back.
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("source", playlist.source).put("category", playlist.category)
						.put("version", playlist.version).put("author", playlist.author).put("language", playlist.language)
						.put("coverArt", playlist.coverArt).put("annotation", playlist.annotation).put("baseName", playlist.baseName)
						.put("extra", playlist.extra).put("folder", playlist.folder).put("currentIndex", playlist.currentIndex)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file. The stream opens only after the JSON is
				// fully built, so a JSONException leaves the old file untouched.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					// UTF-8, the same charset that open decodes with.
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
			}
			catch(JSONException e)
			{
				failed = true;
				throw new IOException(e);
			}
			catch(IOException e)
			{
				failed = true;
				throw e;
			}
			finally
			{
				writing = false;
			}
		}

		public boolean isReading()
		{
			return reading;
		}

		public boolean isWriting()
		{
			return writing;
		}

		public boolean isCancelled()
		{
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean isFailed()
		{
			return failed;
		}
	}
}
