/*
 * Keeps an in-memory map of cached audio entries keyed by URL and coordinates the helper services
 * that download audio files, delete them, and load or save the map to a file. Work goes to
 * FileDownloader, AudioCacheLoader and AudioCacheSaver through startService intents. Their results
 * come back as broadcasts caught by three inner receivers registered in onCreate. Those receivers
 * update the map and the loading and saving state, then rebroadcast this service's own actions,
 * such as DOWNLOADED, LOADED or ERROR. Switching to another cache file through queueItem first
 * saves the current file and loads the queued one only after the saver reports back.
 */
package com.velvalin.ringtonessamsung;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.velvalin.ringtonessamsung.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts both as a started service driven by onStartCommand actions and as a bound
 * CacheServiceHolder; its accessors forward to whichever map the cache field holds at call time.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {
    /**
     * Handles results from AudioCacheLoader. A result counts only when its file name equals
     * pendingLoadFile, so results for any other file are ignored and the loading state is left
     * alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            // Cancellation only clears the loading state; the current map and cacheFileName stay
            // as they were.
            if ("com.velvalin.ringtonessamsung.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.velvalin.ringtonessamsung.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    // Only a successful load changes cacheFileName, which is the name onDestroy
                    // saves back to and queueItem compares against.
                    cacheFileName = fileName;
                    // The received map replaces the field outright; no entries from the previous
                    // map are merged into it.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // Clears a queued request for this same file so the saver receiver won't start
                    // a second load of it.
                    if (fileName.equals(queuedItem))
                        queuedItem = "";

                    // Attaches the same relay as onCreate to the map just received. Status changes
                    // it reports become STATUS_CHANGE broadcasts and then reach the external
                    // listener, if one is set.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void setStatus(String url, Status status) {
                            broadcastStatusChange(url, status);

                            if (listener != null)
                                listener.setStatus(url, status);
                        }
                    });

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(broadcast);

                    // Clearing pendingLoadFile lets loadCache accept this file name again.
                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.velvalin.ringtonessamsung.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastError();

                    loading = false;
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the file in pendingSaveFile. Each of the three
     * outcomes, cancelled, failed or saved, ends the save and then starts loading queuedItem if
     * queueItem left one, which completes the save-then-load switch between cache files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.velvalin.ringtonessamsung.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    pendingSaveFile = "";

                    // A failed or cancelled save still goes on to the queued load, so switching
                    // files doesn't wait on a successful save.
                    if (queuedItem != null && queuedItem.length() > 0) {
                        loadCache(queuedItem);
                        queuedItem = "";
                    }
                }
            } else if ("com.velvalin.ringtonessamsung.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();

                    saving = false;
                    pendingSaveFile = "";

                    if (queuedItem != null && queuedItem.length() > 0) {
                        loadCache(queuedItem);
                        queuedItem = "";
                    }
                }
            } else if ("com.velvalin.ringtonessamsung.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(broadcast);

                    saving = false;
                    pendingSaveFile = "";

                    // Example: with cacheFileName "a.dat", queueItem("b.dat") sets queuedItem to
                    // "b.dat" and saves "a.dat"; when SAVED arrives for "a.dat", this calls
                    // loadCache("b.dat") and empties the queue, and the later LOADED for "b.dat"
                    // makes it the current file.
                    if (queuedItem != null && queuedItem.length() > 0) {
                        loadCache(queuedItem);
                        queuedItem = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader progress into the map. Events are ignored unless their source URL is
     * a key in the current map, so a download for an entry missing from a newly loaded map changes
     * nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUrl = "";
            String toFile = "";
            // Records the download as started and relays the source URL and target path under this
            // service's own DOWNLOADING action.
            if ("com.velvalin.ringtonessamsung.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0 &&
                        cache.containsItem(fromUrl)) {
                    toFile = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(fromUrl, Status.DOWNLOADING);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
                    broadcast.putExtra(EXTRA_TO_PATH, toFile);

                    sendBroadcast(broadcast);
                }

            }

            if ("com.velvalin.ringtonessamsung.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0 &&
                        cache.containsItem(fromUrl)) {

                    toFile = intent.getStringExtra(EXTRA_TO_PATH);

                    // Both the downloaded flag and the status are set; deleteCachedFile later
                    // clears the flag. Autoplay from the original download request is passed
                    // through unchanged.
                    cache.setDownloaded(fromUrl, true);
                    cache.setStatus(fromUrl, Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
                    broadcast.putExtra(EXTRA_TO_PATH, toFile);
                    broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);

                    sendBroadcast(broadcast);
                }
            } else if ("com.velvalin.ringtonessamsung.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0 &&
                        cache.containsItem(fromUrl)) {
                    // A cancelled download only updates the status; this branch sends no broadcast
                    // of its own.
                    cache.setStatus(fromUrl, Status.CANCELLED);
                }
            } else if ("com.velvalin.ringtonessamsung.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0 &&
                        cache.containsItem(fromUrl)) {

                    cache.setStatus(fromUrl, Status.ERROR);

                    // A non-empty message from the downloader is forwarded in the EXTRA_FILE
                    // extra; otherwise broadcastError sends the same action with an empty
                    // EXTRA_FILE.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILE, errorMessage);

                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
    /**
     * Actions understood by onStartCommand.
     */
    public static final String ACTION_DELETE = "com.velvalin.ringtonessamsung.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.velvalin.ringtonessamsung.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.velvalin.ringtonessamsung.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.velvalin.ringtonessamsung.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.velvalin.ringtonessamsung.AudioCache.action.START";

    /**
     * Actions this service broadcasts. Each carries CATEGORY_DEFAULT, so a receiver's filter must
     * include that category to match.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.velvalin.ringtonessamsung.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.velvalin.ringtonessamsung.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_DELETED = "com.velvalin.ringtonessamsung.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.velvalin.ringtonessamsung.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.velvalin.ringtonessamsung.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.velvalin.ringtonessamsung.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.velvalin.ringtonessamsung.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.velvalin.ringtonessamsung.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.velvalin.ringtonessamsung.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.velvalin.ringtonessamsung.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE = "com.velvalin.ringtonessamsung.extra.AUDIO_CACHE";
    public static final String EXTRA_AUTOPLAY = "com.velvalin.ringtonessamsung.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE";

    public static final String EXTRA_FILE = "com.velvalin.ringtonessamsung.extra.FILE";

    public static final String EXTRA_FILENAME = "com.velvalin.ringtonessamsung.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.velvalin.ringtonessamsung.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.velvalin.ringtonessamsung.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.velvalin.ringtonessamsung.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.velvalin.ringtonessamsung.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velvalin.ringtonessamsung.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Cache file name that onStartCommand uses when a save or load request carries no file name.
     */
    public static final String FILENAME = "com.velvalin.ringtonessamsung_cache.dat";
    /**
     * The current map, declared as the holder interface but always assigned an AudioCacheMap here,
     * which the cast in saveCache relies on. It is null after onDestroy.
     */
    private CacheServiceHolder cache;

    /**
     * Name of the file the current map was last loaded from; empty until the first successful
     * load, which makes the save in onDestroy do nothing.
     */
    private String cacheFileName;
    /**
     * File name waiting to be loaded once the save in progress finishes; empty when nothing is
     * queued.
     */
    private String queuedItem;

    private final Handler handler;
    /**
     * External listener that receives each status change after it is broadcast; set through
     * setListener.
     */
    private StatusListener listener;

    /**
     * True from loadCache until the loader reports on pendingLoadFile.
     */
    private boolean loading;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the loader is working on; loadCache refuses a second load of the same name while this
     * holds it.
     */
    private String pendingLoadFile;

    /**
     * File the saver is working on; it guards saveCache the same way.
     */
    private String pendingSaveFile;

    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Creates the map before onCreate runs; onCreate replaces it only if it is null or the shared
     * EMPTY instance.
     */
    public AudioCacheService() {
        cacheFileName = "";
        queuedItem = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    /**
     * Registers a receiver for the helper services' broadcasts. From TIRAMISU on, it passes
     * RECEIVER_NOT_EXPORTED so other apps can't deliver to it; older releases use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole current map and the target name. It skips when the
     * name is null or empty, the map is null, or a save to the same name is pending. A save to a
     * different name still starts and replaces pendingSaveFile, so only the newer save's result is
     * acted on.
     */
    private void saveCache(String cacheFileName){
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                cache != null && !cacheFileName.equals(pendingSaveFile)) {
            Intent saveCache = new Intent(this, AudioCacheSaver.class);

            saveCache.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saveCache.putExtra(EXTRA_FILENAME, cacheFileName);

            saving = true;
            pendingSaveFile = cacheFileName;

            startService(saveCache);
        }
    }

    /**
     * The holder methods below forward to the current map. Once onDestroy has cleared it, they
     * return empty defaults or do nothing.
     */
    @Override
    public CacheItem getCacheItem(String url) {
        if (cache != null)
            return cache.getCacheItem(url);

        return CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();

        return "";
    }

    /**
     * Only stores the listener. The relay on the map reads this field at each status change, so it
     * can be swapped or cleared at any time.
     */
    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    @Override
    public void setProgressAndStatus(String url, int progress, Status status) {
        if (cache != null)
            cache.setProgressAndStatus(url, progress, status);
    }

    @Override
    public void setStatus(String url, Status status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    @Override
    public void setFilePath(String url, String filePath) {
        if (cache != null)
            cache.setFilePath(url, filePath);
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(url, downloaded);
    }

    /**
     * Returns true when the file is already cached or a download was started. Returns false when
     * the map is null, the URL is null or empty, or ConnectivityHelper reports no connection.
     * Progress after that arrives through FileDownloaderReceiver.
     */
    public boolean download(final String url, final boolean overwrite, final boolean autoplay) {
        boolean result = true;
        if (cache != null) {
            if (url != null && url.length() > 0) {

                String tord = "";
                boolean alreadyInCache = false;
                boolean reAdded = false;

                // With overwrite false, an entry that has a path and whose file still exists on
                // disk is reused. If the file was removed, the code falls through to a fresh
                // download.
                if (!overwrite && cache.hasFile(url)) {
                    tord = cache.getFilePath(url);
                    File audioFile = new File(tord);
                    if (audioFile.exists()) {
                        alreadyInCache = true;
                        cache.setStatus(url, Status.READY);
                    }
                }

                if (alreadyInCache) {

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, url);
                    broadcast.putExtra(EXTRA_TO_PATH, tord);
                    broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);

                    // Example: download(url, false, true) for a cached file sets READY, sends
                    // ALREADY_IN_CACHE with the existing path and autoplay true, and starts no
                    // download.
                    sendBroadcast(broadcast);
                } else if (ConnectivityHelper.isAvailable()) {

                    // The entry is marked QUEUED before the downloader starts;
                    // FileDownloaderReceiver then moves it to DOWNLOADING, DOWNLOADED, CANCELLED
                    // or ERROR.
                    cache.setStatus(url, Status.QUEUED);

                    File root = new File(cache.getCacheDirectory());

                    // Creates the cache directory and any missing parents so the target path can
                    // be written.
                    root.mkdirs();

                    // Each fresh download generates and stores a new file name, and the downloader
                    // is given the stored path.
                    tord = cache.generateFileName(url);
                    cache.setFilePath(url, tord);

                    Intent download = new Intent(this, FileDownloader.class);

                    download.putExtra(EXTRA_FROM_URI, url);
                    download.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
                    download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    download.putExtra(EXTRA_AUTOPLAY, autoplay);
                    download.putExtra(EXTRA_OVERWRITE, reAdded);

                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                    startService(download);

                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Generic failure broadcast with an empty EXTRA_FILE, used when no specific message is
     * available.
     */
    void broadcastError() {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");

        sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum name string, so receivers compare or parse names rather than
     * reading an enum extra.
     */
    void broadcastStatusChange(String url, Status status) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, url);

        sendBroadcast(broadcast);
    }

    @Override
    public boolean containsItem(String url) {
        if (cache != null)
            return cache.containsItem(url);

        return false;
    }

    @Override
    public boolean hasFile(String url) {
        if (cache != null)
            return cache.hasFile(url);

        return false;
    }

    @Override
    public Status getStatus(String url) {
        if (cache != null)
            return cache.getStatus(url);

        return Status.NONE;
    }

    @Override
    public String getFilePath(String url) {
        if (cache != null)
            return cache.getFilePath(url);

        return "";
    }

    @Override
    public String getFileName(String url) {
        if (cache != null)
            return cache.getFileName(url);

        return "";
    }

    @Override
    public String generateFileName(String url) {
        if (cache != null)
            return cache.generateFileName(url);

        return "";
    }

    /**
     * Starts AudioCacheLoader for the given file unless the name is empty, the map is null, or a
     * load of the same name is pending. AudioCacheLoaderReceiver handles the result and swaps in
     * the loaded map.
     */
    void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                cache != null && !cacheFileName.equals(pendingLoadFile)) {
            Intent saveCache = new Intent(this, AudioCacheLoader.class);

            saveCache.putExtra(EXTRA_FILENAME, cacheFileName);

            loading = true;
            pendingLoadFile = cacheFileName;

            startService(saveCache);

            // Starting the load satisfies any queued request for this file, so the queue is
            // emptied here too.
            if (cacheFileName.equals(queuedItem))
                queuedItem = "";
        }
    }

    /**
     * Switches the service to another cache file. With no file loaded yet, it loads directly. With
     * a different file loaded, it saves the current one and leaves the new name queued for the
     * saver receiver. Asking for the current file only clears the queue.
     */
    public void queueItem(String url) {
        if (url.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(url);
            } else {
                if (!url.equals(cacheFileName)) {
                    // the current cache is saved first; the queued one is loaded once saving has finished
                    queuedItem = url;
                    saveCache(cacheFileName);
                } else {
                    queuedItem = "";
                }
            }
        }
    }

    /**
     * Only an entry whose status is DOWNLOADING gets a CANCEL request sent to FileDownloader;
     * QUEUED and other statuses are left as they are. The CANCELLED status then comes back through
     * FileDownloaderReceiver.
     */
    public void cancelDownload(final String url) {
        if (cache != null && url != null && url.length() > 0) {

            Status status = cache.getStatus(url);

            if (status != Status.QUEUED) {
                if (status == Status.DOWNLOADING) {

                    Intent cancelDownload = new Intent("com.velvalin.ringtonessamsung.FileDownloader.action.CANCEL", null, getApplicationContext(),
                            FileDownloader.class);

                    cancelDownload.putExtra(EXTRA_FROM_URI, url);

                    startService(cancelDownload);
                }
            }
        }
    }

    /**
     * Deletes a downloaded file in the background through FileDeleteTask and reports the outcome
     * by broadcast. Returns false only when the map is null, the URL is null or empty,
     * ConnectivityHelper reports no connection, or the entry has no file. True means the request
     * was accepted, not that the file is gone.
     */
    public boolean deleteCachedFile(String url)
    {
        boolean result = true;
        if (cache != null && url != null && url.length() > 0
                && ConnectivityHelper.isAvailable() && cache.hasFile(url)) {
            String filePath = cache.getFilePath(url);
            if (filePath != null && filePath.length() > 0) {
                File toDelete = new File(filePath);
                if (toDelete.exists()) {
                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            // On success the entry is marked not downloaded but READY, and DELETED
                            // carries the URL and the removed path.
                            if (success) {
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, Status.READY);

                                Intent broadcast = new Intent();

                                broadcast
                                        .setAction(AudioCacheService.BROADCAST_DELETED);
                                broadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast
                                        .putExtra(EXTRA_FROM_URI, url);
                                broadcast
                                        .putExtra(EXTRA_TO_PATH, filePath);

                                sendBroadcast(broadcast);
                            } else {

                                // On failure the entry is left unchanged. ERROR then carries a
                                // localized message naming the path, with the URL in EXTRA_FILE,
                                // unlike broadcastError, which sends an empty EXTRA_FILE.
                                String message = getString(
                                                        R.string.unable_to_delete_file,
                                                        filePath);

                                Intent broadcast = new Intent();

                                broadcast
                                        .setAction(AudioCacheService.BROADCAST_ERROR);
                                broadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra(
                                        EXTRA_ERROR_MESSAGE,
                                        message);
                                broadcast
                                        .putExtra(EXTRA_FILE, url);

                                sendBroadcast(broadcast);
                            }
                        }
                    };
                    FileDeleteTask fileDelete = new FileDeleteTask(
                                                                            cb);
                    fileDelete.execute(filePath);
                } else {
                    // A recorded path whose file is already gone is only marked not downloaded and
                    // READY, with no broadcast.
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, Status.READY);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Reports a cancelled load or save by file name; both use the same action.
     */
    void broadcastCancelled(String fileName) {
        Intent cancelled = new Intent();

        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, fileName);

        sendBroadcast(cancelled);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // ConnectivityHelper gets the application context, and AudioCacheMap.directory is set to
        // an audio folder inside the app's cache directory, before the map and receivers are set
        // up.
        ConnectivityHelper.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // The relay rebroadcasts each status change the map reports, then forwards it to the
        // external listener, reading that field at call time.
        cache.setListener(new StatusListener() {
            @Override
            public void setStatus(String url, Status status) {
                broadcastStatusChange(url, status);

                if (listener != null)
                    listener.setStatus(url, status);
            }
        });

        // Registration is tied to the receiver fields, which onDestroy unregisters and sets back
        // to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvalin.ringtonessamsung.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvalin.ringtonessamsung.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvalin.ringtonessamsung.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvalin.ringtonessamsung.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvalin.ringtonessamsung.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // The pending state starts empty, giving saveCache and the receiver a clean value
                // to compare against.
                saving = false;
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvalin.ringtonessamsung.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvalin.ringtonessamsung.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that helper services send after this point
        // are not handled.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            pendingLoadFile = "";
        }

        // The final save runs after pendingSaveFile was reset above, so the same-name guard in
        // saveCache can't block it. Its result is not observed because the saver receiver is gone.
        // If no file was ever loaded, cacheFileName is empty and nothing is saved.
        saveCache(cacheFileName);

        // Detaching the listener and dropping the map makes each holder method fall back to its
        // empty default.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Save and load requests without a file name use FILENAME; download and delete read their
        // URL from EXTRA_FROM_URI.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = com.velvalin.ringtonessamsung.AudioCacheService.FILENAME;
            }
            saveCache(cacheFileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = com.velvalin.ringtonessamsung.AudioCacheService.FILENAME;
            }
            loadCache(cacheFileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);
            // Missing boolean extras default to false, meaning no overwrite and no autoplay; the
            // result of download is not reported back to the caller.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fileUrl, overwrite, autoplay);
        }else if(action.equals(ACTION_DELETE)){
            String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fileUrl);
        }
        // START_NOT_STICKY means that if the process is killed, the system doesn't recreate the
        // service to redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
