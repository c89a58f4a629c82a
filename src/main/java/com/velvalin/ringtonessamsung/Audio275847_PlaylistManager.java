/*
 * Runs playlist jobs one queued intent at a time on the service's worker thread: it loads a
 * playlist file subject to an age limit, expands the current playlist with tracks read from
 * string-array resources, and saves it to a file. Each step is recorded as a PlaylistStatus, both
 * in a volatile field and in private shared preferences, so the static helpers can report it from
 * any component. A loaded or expanded playlist is kept in a static field that the save action
 * later writes out. Every outcome is announced by a broadcast. A cancel intent is acted on in
 * onStartCommand, on the main thread, so it can reach a job that is already running.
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

public class Audio275847_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.velvalin.ringtonessamsung.Audio275847.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance. It is set after a successful load or expansion
     * and read by the expand and save actions and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so any later load or expand
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio275847_PlaylistManager() {
        super("Audio275847_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. The stored string must be a
     * constant name, as setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field first, then commits synchronously, so a getStatus call made after this
     * returns already sees the new value. The commit blocks the worker thread until the write
     * finishes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file is fresh and has been read. When the loader reports cancelled
     * or failed without throwing, status is left as the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Now is taken before opening, so time spent in open does not add to the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off, and a timestamp in the future
                    // (negative age) counts as stale. Example: maxAge 86,400,000 and a timestamp
                    // 90,000,000 ms old gives STALE, and the body is never read.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException eFnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException eIo) {
                eIo.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING path
     * at the end. A successful save returns early, so that path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reports the current status field, so callers set the failure status before calling. Null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not given the CANCEL mode, so a save under way
        // keeps going. A read or write in any other state is flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent would only see it after the running
            // job finished. Setting the flags lets that job notice the cancel.
            if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, including CANCEL, which is then
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
            // When the extra is missing, maxAge defaults to one day.
            long maxAge = intent.getLongExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and overrides the result. A playlist read
                // just before the cancel is dropped, and currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see it. Status stays FRESH as set by
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed or was cancelled without throwing.
                    broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
        } else if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so a concurrent setCurrentPlaylist cannot change the source
            // partway through the expansion.
            Playlist expandFrom = currentPlaylist;
            if (expandFrom != null) {
                String playlistId = expandFrom.id;
                Playlist playlist = null;
                // All four ids must name string-array resources. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, such as the default
                // 0, and nothing here catches it.
                int filesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent
                        .getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent
                        .getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test, because "".equals(null) is false. If saving
                // was requested, savePlaylist then rejects the null and ends with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            "com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Checked before any resources are read, so a job cancelled earlier in this
                // instance returns without building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandFrom.id);
                    return;
                } else if (expandFrom == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The builder takes the source's id and name, and then its metadata below,
                        // so the expanded playlist keeps the source's identity while its tracks
                        // come from resources.
                        expander = new Playlist.PlaylistBuilder(expandFrom.id, expandFrom.name);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            String[] filePaths = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = expandFrom.description;
                            expander.author = expandFrom.author;
                            expander.category = expandFrom.category;
                            expander.language = expandFrom.language;
                            playlist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Builder cancellation is checked after build and overrides the result, so
                // currentPlaylist is not replaced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, and the broadcast is sent, before
                        // any save. Receivers therefore learn of the expansion even if the save
                        // fails. The save then overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is no id to report, so both extras are left out.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds at this moment. When it is null, savePlaylist
            // ends with ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
}
