/*
 * Shows a playlist of bundled audio tracks, drives playback through a bound AudioService, and lets
 * the user set a track as ringtone, notification or alarm sound, view its info or share it. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio275853_PlaylistManager, which answers through broadcasts that PlaylistManagerReceiver
 * applies. AudioServiceReceiver copies player state into the seek bar, time labels, title and
 * play/pause buttons. onStart binds the service and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters, so service callbacks and broadcasts reach the screen only
 * between those two calls. Shuffle and repeat modes live in shared preferences and are pushed to
 * both the screen's playlist and the service's playlist.
 */
package com.velvalin.ringtonessamsung;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio275853 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvalin.ringtonessamsung.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player. It clears the downloaded flag where the cached file has gone, starts queued
     * downloads while online, and sets each row's cache status from the live player state. Its
     * Boolean result tells onPostExecute whether the list must be redrawn. The activity field has
     * to be set before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning screen; the task reads its playlist, both services, cachedFileExists and the list
         * view through this reference and keeps no other state.
         */
        Audio275853 activity;

        /**
         * Runs off the main thread and returns true as soon as any record was changed. With no
         * playlist or no bound cache service there is nothing to reconcile and the result is
         * false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Set whenever a cache record changes, so the list is redrawn only when a row's state
            // really moved.
            boolean updateUi = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // Read once before the loop, so every item in one pass is judged against the same
                // connectivity answer.
                boolean isOnline = ConnectivityHelper.isAvailable();

                if (activity.audioService != null) {

                    // Only when the player holds this same playlist can its current item be
                    // matched against the rows; otherwise currentItem is AudioItem.empty() and
                    // isCurrentPlaylist is false, which keeps the playback branch below from
                    // running.
                    boolean isCurrentPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a cancel(true) from onStop ends
                    // the pass between items instead of after the whole list.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            // Only items the cache service already knows carry a status to
                            // reconcile; other rows can still get the playing or paused update
                            // further down.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.downloaded) {
                                    // When the cached file is gone, the item marked downloaded is
                                    // reset to not downloaded.
                                    boolean fileExists = activity.cachedFileExists(uri);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                }
                                CacheItem.Status status = ci.status;
                                // A queued item is downloaded only while online and only when it
                                // is cacheable and not a live stream; a queued item seen offline
                                // stays queued for a later pass.
                                if ((isOnline) && (status == CacheItem.Status.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if ((!isCurrentPlaylist) || (!isCurrent)) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // For the player's current row the status follows the live player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
                            // player leaves whatever status was set above.
                            if ((isCurrentPlaylist) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        updateUi = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        updateUi = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.downloaded) {
                                    boolean fileExists = activity.cachedFileExists(uri);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed because the raw AsyncTask works in Object; onPostExecute casts it back to
            // Boolean and unboxes it.
            return new Boolean(updateUi);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. Nothing happens after cancellation, so a task stopped in onStop
         * never touches the list; otherwise the adapter is redrawn only when doInBackground
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object output) {
            Boolean result = (Boolean) output;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies AudioService broadcasts into the player controls. Every action is ignored unless the
     * service holds the same playlist as this screen, so playback started from another list never
     * moves this seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.STATE");
                    intent.getIntExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException when the STATE extra is not a
                    // PlayerState name and NullPointerException when the extra is missing.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                    switch (playerState) {
                        // Playing: re-reads duration and position through refreshSeekBar, shows
                        // the pause button, and stops the blink that marks a paused clock, leaving
                        // the label visible.
                        case Playing: {
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused: only the buttons change and the elapsed-time label starts
                        // blinking; position and title stay as they are.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Preparing: a new track is loading, so its now-playing text becomes the
                        // title, the pause button is shown, the blink stops and the bar and clock
                        // return to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped: the seek bar may have been cleared by onStop, so it is looked
                        // up again before being reset. The title is cleared unless it already
                        // reads no_track. This case runs on into default, which only breaks.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }
                        }
                        default:
                            break;
                    }
                    // Each state change redraws the list so the row icons follow the player.
                    // recyclerView is set in onCreate, before onStart registers this receiver.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the unit the service reports for getDuration, which
                        // refreshSeekBar used as the bar's maximum, and TimeFormatter.format turns
                        // it into the clock text.
                        int seekPosition = intent.getIntExtra("com.velvalin.ringtonessamsung.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text is blanked while the player
                    // is stopped and the title shows something other than no_track, so a stopped
                    // player does not bring back an old title.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if (!"com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED".equals(action)
                        && "com.velvalin.ringtonessamsung.broadcast.ERROR".equals(action)) {
                    // The condition above holds only for ERROR; TRACK_CHANGED is registered but
                    // leaves the screen unchanged. A present error message replaces the title, and
                    // a missing one leaves the title as it was.
                    String error = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's answers to LOAD, EXPAND and SAVE. A loaded or expanded
     * playlist replaces the screen's playlist, takes the stored shuffle and repeat modes, and is
     * handed to the service; a failed load falls back to expanding from resources; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service counts as playing this
                // screen's list when it has no playlist at all or one that is the same as the old
                // local list.
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Modes come from preferences rather than from the loaded file, so choices made
                // after the file was written win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275853_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh, so the loaded playlist already carries the
                    // service's current index and player state when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager; savePlaylist also
                    // publishes it as the manager's current playlist before the save starts.
                    savePlaylist();
                    // The service is switched to the new instance with its resume position cleared
                    // only when it was playing nothing or this same list.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshSeekBar();

                    // If the service is paused on this list, the elapsed-time label blinks just as
                    // it does after a Paused broadcast.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        // handle paused stream
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was accepted, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the spinner
                // stops even when no playlist came back.
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275853_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING acts, stopping
                // the spinner that expandPlaylist started; every other status is ignored.
                String statusName = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                    }
                }
            }
        }
    }

    /**
     * Managed dialog ids for showDialog. Showing DIALOG_GETTING_TRACK_INFO starts a lookup in
     * onPrepareDialog, and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * rechecks access with canWriteSettings.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups; the first three double as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    /**
     * Groups 4 and 6 never arrive in onRequestPermissionsResult, because setAsSoundWithPermission
     * is the only place that requests permissions and it is only ever given groups 1 to 3.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static boolean isFirstRun = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog from the
     * trackInfo strings below, which onSaveInstanceState keeps across a rotation.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info text. onSaveInstanceState captures it from the open dialog, and
     * onPrepareDialog applies it once the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable so a recreated screen can restart the lookup, and showTrackInfo clears it when
     * the info arrives.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup. Cancelling the progress dialog or destroying the screen calls cancel(true)
     * on it and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri equal to this value is not fetched again; the item is shown with
     * TrackInfo2.empty() instead. It survives rotation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to the title view. It is kept apart from the view so it can be saved across
     * rotation and compared with no_track by the receivers.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Cancelled with cancel(true) and dropped in onStop, so no pass keeps reading the screen after
     * it stops.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. Each use checks for null, and several context actions
     * send an intent to AudioCacheService when it is not bound.
     */
    private AudioCacheService cacheService;
    private CacheServiceHolder cacheBinding;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice and onStop unbinds even
     * when the connection has not arrived yet.
     */
    private boolean bindingRequested;

    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
     * the spinner. It is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. onCreate sets it only for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays need expanding by the manager. It decides between the manager path
     * and direct building in onCreate, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The control views below are found lazily and cached; onStop clears seekBar and
     * trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the controls, the title and both clocks. secondaryColor starts equal to it and is
     * dimmed when the toolbar theme resolves, and marks inactive shuffle and repeat indicators.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * Toggles the elapsed-time label while the player is paused; each place that stops it also
     * makes the label visible again.
     */
    private Blinker blinker;
    /**
     * Moves the seek bar and clock once per second while the service plays; it reposts itself only
     * while isPlaying holds.
     */
    private Runnable progressUpdater;
    private final Handler handler;

    /**
     * When true, the next service connection or list refresh starts track 0, and the flag is then
     * cleared; onCreate starts it at false.
     */
    private boolean pendingRefresh;

    private int toolbarColor;
    private int pendingRingtoneType = -1; // only set while requesting permissions
    /**
     * Row index waiting for a permission answer; -1 means none. It is set and cleared together
     * with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
    private boolean configRetained;
    /**
     * Current phase of the blink; the blinker flips it on every tick.
     */
    private boolean blinkOn;
    /**
     * Player type read from PodcastPreferences each time the screen starts.
     */
    private PlayerType streamType;

    /**
     * True while the info dialog is open. Its OK button and cancel clear it, and it is saved so a
     * rotated screen reopens the dialog.
     */
    boolean showingTrackInfo;
    /**
     * These four flags are checked both when the context menu is built and again when one of its
     * entries is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    /**
     * -1 until onCreate resolves the brand code; the share actions use it to name the app when no
     * track text is available.
     */
    int appBrandId = -1;
    private int displayRotation;

    private Toast toast = null;

    /**
     * Tints the controls from a toolbar swatch color, or from the toolbar theme's foreground when
     * given -1. onCreate calls it with -1 and onToolbarSwatchReady calls it again with the
     * generated color, so the later call decides the final tint.
     */
    private void applyThemeColors(int toolbarSwatchColor) {

        // -1 means no swatch color. If the toolbar theme also resolves to 0, primaryColor keeps
        // its previous value.
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarSwatchColor;
        }

        secondaryColor = primaryColor;
        // The secondary color is derived from the final primary color, so a swatch color also
        // changes how the inactive indicators look.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, title and both clocks take the primary color; the shuffle
        // and repeat indicators take the secondary color until their update methods mark them
        // active.
        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        t = findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        t = findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so the answer is true; from API
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts. Any other value throws
     * IllegalArgumentException, so callers pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * never a menu group number.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * With no telephony service at all the device counts as having a phone. A device reporting
     * PHONE_TYPE_NONE gets false, which hides the ringtone entry and refuses to set a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False when no cache service is bound or the uri is null or empty; otherwise checks whether
     * the file at the service's path for that uri exists. CacheSyncTask calls it off the main
     * thread.
     */
    private boolean cachedFileExists(String uri) {
        return ((cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getFilePath(uri)).exists()));
    }

    /**
     * A null url gives false, so onPrepareDialog shows a live-stream item without a remote fetch,
     * just as for a uri equal to lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Shuffle and repeat modes share the "com.velvalin.ringtonessamsung.AudioActivity"
     * preferences file. A missing key gives SEQUENTIAL. The playlist and service fallbacks are
     * used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with the key REPEAT_MODE and the default OFF; valueOf throws
     * for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * statusText is updated even when the view cannot be found yet, so the text can still be saved
     * and shown later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Finds the seek bar again on each call, because onStop clears the reference. The bar is
     * disabled unless the service plays this screen's playlist. With a current track it sets the
     * maximum to the duration, shows position and total time, and while playing schedules
     * progressUpdater one second later. A change listener is installed on every call.
     */
    private void refreshSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A disabled bar also leaves the play and pause buttons as they were, because
            // updatePlayPauseButtons runs only in the other branch.
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only while the view is not cached, which is the case
                    // after onStop or right after playTrackAt dropped it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00 with the bar at zero; a total time of -1
                    // likewise shows 0:00 below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service reports
                        // playing, so the clock runs until playback pauses or stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // not used
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromTouch) {
                        // Only user drags seek; progress set by code arrives with fromTouch false
                        // and is ignored here. The clock follows the thumb even when the service
                        // plays another list, but the seek itself happens only for this list.
                        if ((fromTouch) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // not used
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * the mode is SHUFFLE, then stores it under PLAYLIST_MODE. The service list is shuffled on its
     * own only when there is no local list or hasSameTracks reports a difference.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the value before returning, so the next getShuffleMode call reads
                // the new mode.
                editor.commit();
            }
        }

        // The toast appears for the indicator button; the options-menu entries pass null and
        // change the mode silently.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, while the local playlist field is set
     * directly. The mode is stored under REPEAT_MODE and read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * One Toast is created on first use and reused, so quick taps on the indicators replace the
     * text of the shown toast instead of queueing new ones.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode through default, gets the plain shuffle icon in the dim
     * color; SHUFFLE only switches the tint to the primary color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF gets the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line before, so the primary
                    // color is the tint in effect.
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through its static current playlist, not inside the
     * intent, so setCurrentPlaylist has to run before startService; the FILENAME extra names the
     * JSON file to write.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.SAVE", null, this, Audio275853_PlaylistManager.class);
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275853_playlist.json");
        Audio275853_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Marks index as current on the local playlist, hands that playlist to the service and starts
     * the play action with the index. If the adapter has no item there, or the service is not
     * bound yet, only the current index moves.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null ? (AudioItem) a.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Dropping the cached title view makes the next refreshSeekBar write the new
                // track's now-playing text.
                trackTitleView = null;
                // When the binding has dropped, binding again brings onServiceConnected, which
                // refreshes the bar; otherwise the bar is refreshed at once.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Builds a playlist from the asset path, the stored modes and the owner class, publishes it as
     * the manager's current playlist, and asks the manager to expand it from the four resource
     * arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {

        Intent startIntent = new Intent("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275853_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio275853/playlist_759964_417767_275853";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio275853_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275853_track_files);
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275853_track_titles);
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275853_track_descriptions);
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275853_track_types);
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275853_playlist.json");
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls
     * to the row saved by saveListPosition, which is 0 when none was saved.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275853));
            } else {
                a = recyclerView.getAdapter();
                if (a != null) {
                    ((PlaylistAdapter) a).setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int top = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(top);
                }
            }

            // With a refresh pending, playback restarts at track 0 when the service is stopped or
            // is paused on another list; the flag is cleared either way once checked.
            if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where both lists match.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service still uses the screen's old list, only the player state is copied
                // over. Otherwise the service list must be the same playlist as the loaded one, or
                // the method returns and the service keeps its own list untouched.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item; otherwise that item is searched in the loaded list by
                    // indexOfItem, then by indexOfUri. For example, service index 3 with a
                    // matching item gives loaded index 3; a mismatch whose uri sits at 5 in the
                    // loaded list gives 5.
                    if ((servicePlaylistIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        servicePlaylistIndex = -1;
                        if (item != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOfItem(item);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // A result of -1, or one outside the loaded list, leaves the loaded list's own
                    // current index.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The loaded list takes the service's player state, so the rows draw the right
                // playing or paused look.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which then receives the loaded one with a
            // cleared resume position.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Called when a lookup finishes. The pending lookup fields are cleared at once; the handler
     * then removes the progress dialog, builds the title and listener summary and opens
     * DIALOG_TRACK_INFO. Artist, album and year are always blanked here, so only title, listener
     * lines and description can show.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null; // hide Getting Track Info
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only the shared empty instance counts as "no data". The identity check is
                    // why the loader passes TrackInfo2.empty() itself rather than a new empty
                    // object.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        // The line separator comes from the system property and joins the title
                        // parts and the listener lines.
                        String nl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // A song title from the info goes two lines under the item title;
                            // without one the item title stands alone.
                            trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero online value is shown as online and zero as offline.
                        String onlineStatusString = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        // Each listener line is a format resource filled with the numbers from the
                        // info, joined by the separator; the bitrate line ends the block.
                        trackInfoShoutcast = (onlineStatusString +
                                nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, trackInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Readies DIALOG_TRACK_INFO for the track whose info is in: the lookup is over, so a rotation does not
     * start it again, and the view opens at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * False when the service is not bound or there is no playlist; otherwise isSamePlaylist
     * decides whether the service holds this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service holds
     * this list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = ((isPlaying) && (isPlayingCurrentPlaylist()));
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the menu is not built yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, so a menu built afterwards starts without it.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Remembers the menu group and row, then offers to open the system write-settings screen for
     * this package. onActivityResult continues from there; the negative button, any other button
     * and cancel clear the pending values.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {

        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                startIntent.setData(Uri.parse("package:com.velvalin.ringtonessamsung"));
                                startActivityForResult(startIntent, REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so are ringtones on devices without phone service; otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type. Each refusal shows a long toast.
     */
    private void setAsSystemSound(int itemIndex, int toneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs phone service; notification and alarm sounds go ahead
                        // without it.
                        if ((!hasPhoneService()) && (toneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_TYPE", toneType);
                            startService(startIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275853_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets default flags and builds the blinker, the progress updater and both service
     * connections. No view work happens here, because views only exist after onCreate.
     */
    public Audio275853() {
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        pendingItemIndex = -1;
        pendingRingtoneType = -1;
        showShareAction = true;
        appBrandId = -1;
        displayRotation = -1;
        blinkOn = false;
        streamType = PlayerType.STREAM;
        // The Handler belongs to the thread that creates the activity, the main thread, so
        // runnables it posts can touch views.
        handler = new Handler();
        primaryColor = -536870913;
        secondaryColor = -536870913;

        // Each tick shows or hides the elapsed-time label and flips blinkOn, so the label
        // alternates between visible and invisible.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

        // Reads the player position, moves the bar and clock, and reposts itself after one second
        // while the service reports playing.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int playerPosition = audioService.getCurrentPosition();
                        if (playerPosition != -1) {
                            seekBar.setProgress(playerPosition);
                            setCurrentTimeText(TimeFormatter.format(playerPosition));
                        } else {
                            // With -1 the bar gets -1, which SeekBar clamps to 0, and the clock
                            // shows 0:00.
                            seekBar.setProgress(playerPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        // On connect it stores the service, refreshes the bar, starts the blink if paused, and
        // reconciles playlists: a service with no or an empty list receives this screen's list,
        // while a service holding the same playlist lends its instance to the screen and adapter.
        serviceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                refreshSeekBar();
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            // The screen adopts the service's instance, so index changes the
                            // service makes show in this list.
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                                if (a != null) {
                                    a.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        if (pendingRefresh) {
                            playTrackAt(0);
                            pendingRefresh = false;
                        }
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

        cacheBinding = null;
        cacheServiceBound = false;
        cacheService = null;
        // Stores the cache service when it connects and passes it the cache data file name; a
        // disconnect clears the bound flag and the holder.
        cacheServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder binder) {
                ServiceBinder b = (ServiceBinder) binder;
                cacheService = (AudioCacheService) b.serviceReference.get();
                cacheServiceBound = true;
                cacheService.queueItem("Audio275853_cache.dat");
            }

            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                cacheBinding = null;
            }
        };
    }

    /**
     * Inflates the controls, wires the click listeners, sets up the list, restores track-info and
     * menu state from a saved bundle, then gets the playlist: through the manager when it is
     * expandable, or straight from the resource arrays otherwise. If the manager is already busy,
     * no new request starts and the spinner resumes for an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275853_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A stub that inflates nothing is hidden, so the layout keeps no empty control area.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not change with its content, which lets RecyclerView skip a
        // full relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean waitingForTrackInfo = false;

        if (appBrandId == -1) {
            appBrandId = AppBrandResolver.getBrandCode(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog both count as waiting; either one turns the
            // playlist load below into a request with a maximum age of 0.
            waitingForTrackInfo = (trackInfoItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // A load or expand still running from an earlier instance is left alone; its result comes
        // through PlaylistManagerReceiver once onStart registers it.
        if (!Audio275853_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275853_track_types, R.array.Audio275853_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed as the maximum age of the saved playlist. While the track info
                // dialog is being restored, 0 is passed instead.
                loadPlaylist((!showingTrackInfo) && (!waitingForTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that needs no expansion is built in place from the four resource arrays
                // with the stored modes, so no broadcast is needed and the view is filled at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio275853/playlist_759964_417767_275853";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio275853_track_files, R.array.Audio275853_track_titles, R.array.Audio275853_track_descriptions, R.array.Audio275853_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Without a bundle the expansion flags are worked out again; with one they were
                // restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275853_track_types, R.array.Audio275853_track_files);
            }
            if (Audio275853_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Uses the theme colors for now; onToolbarSwatchReady can replace them when a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A dominant color of -1 leaves the controls' background unchanged; a generated color of -1
     * makes applyThemeColors use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int generatedColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout llyt = findViewById(R.id.music_controls);
            if (llyt != null) {
                llyt.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(generatedColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as start intents; previous and next go to the service
     * only while it plays this list and otherwise just move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service first, so pressing play
                    // switches the service to this list at its current index, or at 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    default:
                        break;
                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The managed-dialog system creates each id once and reuses it; content that changes per show
     * is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the wait cancels the lookup, clears the pending item and removes the
                // dialog, so the next showDialog creates a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show, rotation included. For the progress dialog it starts a lookup for
     * trackInfoItem: an asset loader, a file loader, or for live streams a remote loader unless
     * the uri equals lastBadHtml. For the info dialog it fills the view, hiding each heading,
     * divider and text whose value is empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    trackInfoItem = item;
                    TrackInfoListener infoHandler = new Audio275853TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(infoHandler);
                        trackInfoTask = loader;
                        try {
                            String assetPath = item.uri;
                            // Assets live under the playlist folder when one is set. playlist is
                            // null while a screen made anew still loads it.
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then clears the lookup and posts
                            // Audio275853FallbackInfoRunnable with the item.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            loader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio275853FallbackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // A non-asset, non-stream item is read from its uri by a file loader.
                        FileTrackInfoTask loader = new FileTrackInfoTask(infoHandler);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                } else {
                    // A live stream is fetched remotely unless its uri equals lastBadHtml.
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(new Audio275853TrackInfoCallback(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        // The uri equals the last bad one, so the info shows at once with
                        // TrackInfo2.empty().
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
            } else if (handler != null) {
                // With no pending item, Audio275853UnableToLoadRunnable is posted instead of a
                // lookup.
                handler.post(new Audio275853UnableToLoadRunnable(this));
            }
        }
        if (dialogId == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional field has a heading, a divider line and a text view, and all three
                // are shown or hidden together; artist, album, year, listener block and
                // description follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY then puts back the reading position saved before a
                        // rotation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Keeps the share action only when showShareAction is set, and the refresh item only for
     * expandable lists, where it also holds the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so changes
     * made with the indicator buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    default:
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows only the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The visible row is saved first so refreshPlaylistView can scroll back to it
                // after the expanded list arrives.
                saveListPosition();
                {
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries need a playlist; without one they are left unhandled and go on to
            // super.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, adding the uri for URL items; otherwise the
            // local current item through buildNowPlayingText; an empty result becomes listening_to
            // with the brand name. For example, now-playing text "Bells" on a URL item sends the
            // listening_to text for "Bells", a space, then the uri.
            case R.id.share: {
                String description = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to no_track is treated as no title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isUrl())) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = (getString(R.string.listening_to, AppBrandResolver.getBrandName(this, appBrandId)));
                }
                Intent startIntent = new Intent("android.intent.action.SEND");
                startIntent.setType("text/plain");
                startIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(startIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Request codes are the menu groups given by setAsSoundWithPermission and map back to
     * RingtoneManager types. A denial or an empty result does nothing, and the pending row is
     * cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case MENU_GROUP_ALARM: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the write-settings screen, access is checked again rather than trusting the
     * result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION) {
            boolean granted = canWriteSettings();
            if (granted) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    // Continues with the storage step. pendingRingtoneType holds a menu group
                    // here, which is what setAsSoundWithPermission expects as its first argument.
                    setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // Permission was not granted.
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service once per start, registers the three receivers and refreshes the seek
     * bar. bindService does not call onStartCommand, so the START action and extra are seen only
     * by the service's onBind.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made in the preferences while away takes effect on
        // return.
        streamType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindingRequested)) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.velvalin.ringtonessamsung.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while null, and onStop sets them back to null, so a
        // restart registers fresh ones and never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED");
            filter.addAction("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvalin.ringtonessamsung.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvalin.ringtonessamsung.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views, so broadcasts stop
     * updating a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio275853_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only a request is outstanding matches the bindService call made in
        // onStart or playTrackAt.
        if (serviceBound || bindingRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are found again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the visible row, the player state and the current track each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * On return from the background an expandable list is read again: an EXPANDED status starts a
     * new expansion, a SAVED status a load with a maximum age of one day; other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio275853_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Marks that state is being kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    /**
     * Saves the pending lookup item, the info dialog strings and scroll offset, the spinner and
     * menu flags and the title text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // No key is written when no lookup is pending, so onCreate reads null and starts none.
        if (trackInfoItem != null) {
            b.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    // The scroll offset is saved only while the dialog is open; otherwise the key
                    // is missing and onCreate reads 0.
                    trackInfoScrollY = scroller.getScrollY();
                    b.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    /**
     * Asks the manager to read the saved JSON playlist and passes maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; onCreate passes DateUtils.DAY_IN_MILLIS, which is 86400000, or 0,
     * and onRestart the one-day value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent startIntent = new Intent(
                "com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275853_PlaylistManager.class);
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275853_playlist.json");
        startIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's
     * player state and current track.
     */
    private void saveListPosition() {
        int top = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on
            // screen, for example in an empty list.
            top = layoutManager.findFirstCompletelyVisibleItemPosition();
            top = (top != RecyclerView.NO_POSITION ? top : 0);
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    // Player state and current track are saved only when a playlist exists; the
                    // row index is saved in any case.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Names of the classes that may act as this screen's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Each entry's item id is the playlist position and its group names the action, which
     * onContextItemSelected reads back. Nothing is added for an invalid position; the track info
     * entry needs a non-null item and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position) == true) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneMenuEnabled) && (hasPhoneService())) {
                    contextMenu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id carries the playlist position and the group the action; anything left unhandled
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        // Item ids are playlist positions, set in onCreateItemContextMenu, so a -1 id is passed to
        // super instead of being used as an index.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one path: from API 23, write-settings
                // access is checked first and requested through the system screen when missing;
                // then setAsSoundWithPermission handles the storage step.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(MENU_GROUP_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                            }
                        } else {
                            setAsSoundWithPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(MENU_GROUP_NOTIFICATION, index);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                            }
                        } else {
                            setAsSoundWithPermission(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(MENU_GROUP_ALARM, index);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                            }
                        } else {
                            setAsSoundWithPermission(MENU_GROUP_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                }
                // The progress dialog's onPrepareDialog starts the lookup for trackInfoItem.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                // Shares the chosen row's text through a plain-text SEND intent; a missing row or
                // playlist shows a toast and sends nothing.
                case MENU_GROUP_SHARE: {

                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = buildNowPlayingText(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppBrandResolver.getBrandName(this, appBrandId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        // With a bound cache service the download starts directly;
                                        // otherwise an intent to AudioCacheService carries the uri
                                        // and an AUTOPLAY extra of true. Groups 11 and 12 differ
                                        // only in that extra and in the last download argument.
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent startIntent = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", true);
                                        startService(startIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent startIntent = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", false);
                                        startService(startIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Cancelling a download needs a bound cache service; without one
                                // nothing happens.
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the chosen row through playTrackAt.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 16: {
                    // Pause and stop, groups 16 and 17, act only when the service holds this list
                    // and the chosen row is its current one.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);
                                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);
                                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean listUpdated = false;
                        // For the playing row of this list the player seeks to 0 and its cached
                        // progress is reset; any other row only has its cached progress reset,
                        // which needs a bound cache service. The list is redrawn only when
                        // something changed.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            listUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            listUpdated = true;
                        }
                        if (listUpdated) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // With a bound cache service the cached file is deleted directly;
                            // otherwise a DELETE intent with the uri goes to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts, and wraps it in the
     * listening_to text. For example, title "Bells" with artist "Pop" gives "Bells (Pop)". An empty
     * title falls back to the uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            description = audioItem.title;
            if ((description != null) && (description.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // With album "Hits" and artist "Pop" the title "Bells" becomes "Bells (Hits,
                // Pop)"; with only artist "Pop" it becomes "Bells (Pop)".
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                // URL items get their uri after a space, whether or not details were added.
                if (audioItem.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // With no title the uri alone is used, and with no uri either the text is empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            }
        }
        // The result always goes through listening_to, so even an empty description gives
        // non-empty text and the share fallback on an empty length is never taken here.
        return getString(R.string.listening_to, description);
    }

    /**
     * The storage step after write-settings. With storage permission granted it calls
     * setAsSystemSound at once; otherwise it requests the permission, first explaining in a dialog
     * when Android advises it. The request code is the menu group, which
     * onRequestPermissionsResult maps back; for example group 2 becomes TYPE_NOTIFICATION.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingItemIndex = index;
        pendingRingtoneType = type;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRingtoneType is read when the button is clicked,
                                        // so it still holds the group set at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(
                                                Audio275853.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Only groups 1 to 3 set a sound; any other value sets nothing but still clears the
            // pending row.
            switch (type) {
                case MENU_GROUP_RINGTONE: {
                    setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_ALARM: {
                    setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument;
     * cancelling by back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
}
