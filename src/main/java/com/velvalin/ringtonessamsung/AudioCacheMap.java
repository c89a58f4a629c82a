/*
 * Stores a CacheItem per url and creates one lazily on the first setter for that url. Getters for
 * an unknown url answer with a fresh empty CacheItem that is never stored. The index has one byte
 * layout: write() puts a count, then per entry the url, status name, downloaded flag, file path
 * and progress. read() takes them back in that order, and a Parcel carries the same bytes as one
 * byte array. A StatusListener, if set, hears every status change.
 */
package com.velvalin.ringtonessamsung;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvalin.ringtonessamsung.CacheItem.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem per url, made the first time a value is set for that url.
 * Screens use it from background tasks and the service's receivers from the main thread, so each
 * method holds the map's lock. The cached files go to the folder that AudioCacheService sets in
 * directory, named after their urls.
 */
public class AudioCacheMap implements CacheServiceHolder, Parcelable {
    /**
     * One instance shared by every user of EMPTY, so a setter called on it changes it for all of
     * them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // read() throws on a short or malformed array; createFromParcel cannot throw
                // IOException, so it is rethrown unchecked.
                return read(new ByteArrayInputStream(in.createByteArray()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Static, so every map, including ones read from a file or a parcel, uses the same folder; it
     * is null until set.
     */
    static String directory;

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    /**
     * Not synchronized itself: it is called only from synchronized setters and from read() on a
     * map no other thread has yet.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null)
            items.put(url, item = new CacheItem());
        return item;
    }

    @Override
    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return directory;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String url, int progress, Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public synchronized void setStatus(String url, Status status) {
        item(url).status = status;
        // The listener runs on the caller's thread while the map's lock is held.
        if (listener != null)
            listener.setStatus(url, status);
    }

    @Override
    public synchronized void setFilePath(String url, String filePath) {
        item(url).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    @Override
    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean hasFile(String url) {
        return getFilePath(url).length() > 0;
    }

    @Override
    public synchronized Status getStatus(String url) {
        return getCacheItem(url).status;
    }

    @Override
    public synchronized String getFilePath(String url) {
        return getCacheItem(url).filePath;
    }

    @Override
    public String getFileName(String url) {
        // The last segment of the stored path; the lock is taken inside getFilePath.
        return new File(getFilePath(url)).getName();
    }

    @Override
    public String generateFileName(String url) {
        return new File(getCacheDirectory(), url.replaceAll("[^\\w.-]", "_")).getPath();
    }

    /** Writes the index in the form read() takes: the index file's, which parcels carry too. */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count goes first so read() knows how many entries follow; entries come in HashMap
        // order, which read() does not depend on.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a url repeated in the stream keeps the
        // values of its last entry.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.status = Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A ByteArrayOutputStream does not throw, so the catch only satisfies write()'s signature;
        // CREATOR unwraps the array through read().
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }
}
