/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Results go out as broadcasts that carry the file name, playlist id or status name. The playlist
 * held in a static field is shared by every instance: LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it. Each status change is also written to a private SharedPreferences entry, which the
 * static helpers read back. CANCEL is handled in onStartCommand on the main thread, so it can flag
 * work the worker is still running.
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

public class Audio275857_PlaylistManager extends IntentService {
    /**
     * Replaced only after a LOAD or EXPAND succeeds, so after a failed or cancelled job the
     * previous playlist stays current.
     */
    private static Playlist          s_currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
     * hence volatile; broadcasts report its name.
     */
    private        volatile PlaylistStatus       m_status         = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so it stays true for the life of this instance.
     */
    private        volatile boolean              cancelled;
    /**
     * Holds the file of the latest load or save, so CANCEL and onDestroy can reach the work still
     * running; a new job replaces it.
     */
    private        volatile Playlist.PlaylistFile           m_playlistFile;
    /**
     * Holds the builder of the latest EXPAND; LOAD does not replace it, so LOAD's cancel check
     * also sees this builder.
     */
    private        volatile Playlist.PlaylistBuilder        m_playlistExpander;
    static Playlist getCurrentPlaylist() /*package-level access, not public*/ {
        return s_currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playlist) /*package-level access, not public*/ {
        s_currentPlaylist = playlist;
    }
    /**
     * Falls back to UNKNOWN when no status has been stored; valueOf throws if the stored text
     * matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) /*package-level access, not public*/ {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the STATUS key must match those used in setStatus.
        final SharedPreferences prefs = context.getSharedPreferences("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts here and in isSavingOrExpanding, so both report true during an expansion.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    public Audio275857_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio275857_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // Stop any file or expansion work still running when the service is torn down.
        if (m_status != PlaylistStatus.SAVING && (m_playlistFile != null && (m_playlistFile.isReading() || m_playlistFile.isWriting()))) {
            m_playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (m_playlistExpander != null && (m_playlistExpander.isPending() || m_playlistExpander.isRunning())) {
            m_playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only EXPAND uses these resources.
        final Resources res = this.getResources();
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
                // A file written 25 h ago, past the default of one day, is reported STALE and not
                // read.
                final long maxAgeMillis = intent.getLongExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                // A null or empty name skips loading and goes to the ERROR_LOADING branch below.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel wins over any result: even a playlist that did load is dropped, and
                    // the current playlist is left unchanged.
                    if (this.cancelled || (this.m_playlistFile != null && this.m_playlistFile.isCancelled()) || (this.m_playlistExpander != null && this.m_playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        // Status stays FRESH on success; no separate loaded status is set.
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            Audio275857_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be FRESH (read returned null), STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when open marked the file failed.
                        broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", this.m_status.name());
                        broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                }
                else {
                    // The name may be null here; broadcastError then leaves out the FILENAME
                    // extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResID = 0;
                int titlesResID = 0;
                int descTxtResID = 0;
                int typesResID = 0;
                boolean saveAfterExpanding = false;
                String filename = "";
                // Read once into a local, so the whole job works on this playlist even if the
                // static field changes.
                final Playlist playlistBeingExpanded = Audio275857_PlaylistManager.s_currentPlaylist;
                String plId = null;
                if (playlistBeingExpanded != null) {
                    plId = playlistBeingExpanded.id;
                }
                Playlist newPlaylist = null;
                if (playlistBeingExpanded != null) {
                    // A missing extra leaves 0, which names no resource; getStringArray then
                    // throws Resources.NotFoundException.
                    filesResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descTxtResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResID = intent.getIntExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra gives null, which also passes this test; a save
                    // requested with it ends in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                }
                if (playlistBeingExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // This check runs before any resource is read; a job cancelled here returns
                    // without building.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded.id);
                        return;
                    }
                    else if (res != null) {
                        // The builder is stored in the field before the arrays are read, so a
                        // CANCEL arriving during the build can reach it.
                        this.m_playlistExpander = new Playlist.PlaylistBuilder(playlistBeingExpanded.id, playlistBeingExpanded.name);
                        if (this.m_playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descTxt = res.getStringArray(descTxtResID);
                            final String[] types = res.getStringArray(typesResID);
                            final Playlist.PlaylistBuilder builder = this.m_playlistExpander;
                            // Copying these fields keeps the old playlist's metadata on the
                            // expanded one, which has the same id and name.
                            builder.description = playlistBeingExpanded.description;
                            builder.language = playlistBeingExpanded.language;
                            builder.category = playlistBeingExpanded.category;
                            builder.version = playlistBeingExpanded.version;
                            newPlaylist = builder.addTracks(files, titles, descTxt, types).build();
                        }
                    }
                    // A cancel during the build wins over a result, as in LOAD.
                    if (this.m_playlistExpander != null && this.m_playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    }
                    else if (newPlaylist != null) {
                        // With SAVE_AFTER_EXPANDING set, the EXPANDED broadcast is followed by
                        // PLAYLIST_SAVED or ERROR, and the status moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio275857_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when res is null or the builder produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
            }
            else if ("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME");
                // A null current playlist or a null or empty name ends in ERROR_SAVING with an
                // error broadcast.
                this.savePlaylist(Audio275857_PlaylistManager.s_currentPlaylist, filename);
            }
        }
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is checked here and not in onHandleIntent, because the worker is busy with
            // the running job until that job returns.
            if ("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.m_playlistFile != null) {
                    this.m_playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (this.m_playlistExpander != null) {
                    this.m_playlistExpander.cancel();
                }
                // Passing no start id means the service stops even if more intents are queued.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued; when it reaches onHandleIntent, no branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.m_playlistFile = new Playlist.PlaylistFile();
        if (this.m_playlistFile != null) {
            try {
                // The time is taken before open, so the time spent opening does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                this.m_playlistFile.open(this, filename);
                // If open marks the file cancelled or failed, no status is set, and the status
                // stays LOADING.
                if (!this.m_playlistFile.isCancelled() && !this.m_playlistFile.isFailed()) {
                    final long fileTime = this.m_playlistFile.timestamp;
                    final long age = now - fileTime;
                    // A non-positive max age accepts a file of any age.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        // FRESH is set even if read returns null. The caller then
                        // broadcasts PLAYLIST_NOT_LOADED with status FRESH.
                        playlist = this.m_playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Saving, both on success and on failure, ends with a broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because a save that follows EXPAND arrives with the status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // With the status SAVING, onDestroy leaves this file alone, but CANCEL still flags it.
            this.m_playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.m_playlistFile == null) {
                return;
            }
            try {
                this.m_playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcast);
                // Returning here means the error lines below run only for bad input or an
                // IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first, so broadcastError reads the new status at once.
        this.m_status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so getStatus sees the new value once this returns.
                editor.commit();
            }
        }
    }
    /**
     * Reports whatever m_status holds, so each caller sets the status first; a null name or id is
     * left out of the broadcast.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", this.m_status.name());
        if (filename != null) {
            broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.sendBroadcast(broadcast);
    }
}
