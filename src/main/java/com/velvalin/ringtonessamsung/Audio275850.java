/*
 * Drives a single playlist screen: it builds or requests the track list, shows it in a
 * RecyclerView, and mirrors the state of a separately running AudioService through a bound
 * connection plus broadcast receivers. onCreate either builds the playlist directly from resource
 * arrays or asks Audio275850_PlaylistManager to load or expand it. The manager's broadcasts later
 * replace the playlist field, hand it to the service and rebind the adapter. onStart binds the
 * service and registers the receivers, and onStop unbinds and unregisters them, so service updates
 * reach the screen only between those calls. Shuffle and repeat modes live in a shared preferences
 * file and are reapplied whenever a playlist arrives, and a row's context menu sets a track as a
 * system sound, shares it or opens a track info dialog filled by background loaders.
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

/**
 * Activity that shows and plays a playlist of audio tracks.
 */
public class  Audio275850 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks it as unset. onCreate then replaces it with the brand code, the app name's string.
     */
    int accentColor = -1;
    /**
     * Set from onToolbarSwatchReady when a primary swatch is given, and used as the background of
     * the music controls.
     */
    private int toolbarSwatch;

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Handles the toolbar menu. ret says whether the item was consumed here; when it stays false,
     * the item goes on to the superclass. The repeat items count as handled only when a playlist
     * is loaded. The shuffle items never set ret, so they also reach the superclass after the mode
     * has been changed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {

            // This item only shows a toast and changes nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            // Stores the first fully visible row under listIndex before asking the manager to
            // rebuild the playlist, so bindAdapter can scroll back to that row when the
            // PLAYLIST_EXPANDED broadcast brings the new list.
            case R.id.refresh:
                ret = true;
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat items act only when a playlist is loaded; with none, ret stays false and the
            // item falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            // No playlist check is needed here because setShuffleMode tests this playlist and the
            // service's playlist for null itself and still stores the mode in preferences.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Builds the share text from the best source available: the service's now-playing text
            // plus the item's address when the item is a URL, then the playlist's current item,
            // then the app brand name. Example: now-playing text Song A on a URL item gives
            // listening_to filled with Song A, then a space, then the address.
            case R.id.share:
                ret = true;
                String s = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    // Use the title of the track that the service has.
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so the share text never says the user is
                    // listening to that placeholder.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no current track; a current index of -1
                    // means the playlist has no current item either. formatTrackTitle already
                    // wraps its result in listening_to.
                    s = formatTrackTitle(playlist.getCurrentItem());
                }

                // Use app title if no text
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                            AppBrandResolver.getBrandName(this, accentColor));
                }
                // Plain-text ACTION_SEND started directly, without wrapping it in a chooser
                // intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                break;

            // Stop is requested by starting the service with its own stop action and class, so it
            // goes through the service's intent handling rather than a direct method call. While
            // no service is connected nothing is sent, but the item still counts as handled.
            case R.id.stop:
                ret = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

        }
        // Items not consumed above, including those gated off by a missing playlist, are passed to
        // the superclass.
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Root of the track info dialog, id 2. onCreateDialog inflates it, onPrepareDialog fills its
     * rows, and onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved as TrackInfoScrollY, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the rows of the track info dialog. A null or empty value hides that row's heading,
     * divider line and text. All six values are saved and restored with the instance state, so a
     * recreated dialog shows the same info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to load, saved as GettingTrackInfo so the fetch restarts after recreation, and cleared
     * when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Loader currently fetching track info, or null. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo and prepareTrackInfoView.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address recorded as having returned unusable HTML, saved under LastBad7Html.
     * isNewBadHtml returns false for this address, so onPrepareDialog shows the known fields
     * instead of asking the station again. volatile makes a write from one thread visible to reads
     * from another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be built by the playlist manager rather than directly from
     * resources. It decides whether onCreate loads or builds, whether onStop saves, and whether
     * onRestart reloads or expands again.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or bindAdapter call starts track 0 and then clears
     * the flag. onCreate resets it to false before choosing how to obtain the playlist.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and set false again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item. It is non-null only while the options menu contains it, which is the
     * case when needRefreshAction was true at menu creation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu existed.
     * onCreateOptionsMenu shows the spinner once refreshMenuItem has been found, and the flag is
     * saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It follows playlistExpandable and is
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. showTrackInfo sets it and the
     * dialog's OK and cancel handlers clear it. After recreation it makes onCreate request the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. It is built in onCreate, replaced by the manager's playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and replaced by the service's own instance on connect
     * when both describe the same playlist, so index and mode changes are shared with the service.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheServiceHolder cacheRef;

    /**
     * Sets up the music controls and the list, restores saved state, then obtains a playlist. If
     * the manager is not already loading, an expandable list is requested from the manager and
     * arrives later by broadcast, while a plain list is built at once from the four resource
     * arrays and bound to the adapter. If the manager is busy, only the refresh action state is
     * set, and the pending result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set custom toolbar title
        setToolbarTitle(R.string.Audio275850_activity_title);

        // Inflate implementation of music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout. NO_ID keeps the id declared in that
        // layout on the inflated root instead of overwriting it; if inflation yields no view, the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up music control buttons
        if (playButton == null) {
            // play and pause are looked up lazily and share these fields with
            // updatePlayPauseButtons, so whichever runs first finds them.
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
        // Every control button routes to this activity's onClick, which tells them apart by view
        // id.
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The layout must provide a RecyclerView with this id; it is used without a null check
        // here, in playTrack and in the receivers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Use the brand code unless one has already been set
        if (accentColor == -1) {
            // -1 is the unset marker, so a value stored in this package-visible field before
            // onCreate is kept.
            accentColor = AppBrandResolver.getBrandCode(this);
        }

        // Restore instance state
        boolean getTrackInfo = false;
        // Restores the dialog, fetch and control state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the keys written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a fetch was in progress when the state was saved; together
            // with showingTrackInfo this forces an immediate playlist reload below.
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // statusText is pushed back to the title view so the track title survives recreation
            // without waiting for a service broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start updating the playlist
        pendingRefresh = false;
        // Skips starting a second load when the manager is already working, for example after a
        // rotation; the result then comes through PlaylistManagerReceiver.
        if (!Audio275850_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275850_track_types,
                    R.array.Audio275850_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passed to the manager as MAX_AGE_MILLISECS: one day normally, 0 when track info
                // was open or loading before recreation.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // The maximum age becomes 0 when track info
                // was showing or being fetched before recreation.
                if (showingTrackInfo || getTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays. The path and ownerClassName identify the
                // playlist, the saved shuffle and repeat modes are applied before build, and the
                // adapter is bound at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio275850/playlist_759964_417767_275850";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio275850_track_files,
                        R.array.Audio275850_track_titles,
                        R.array.Audio275850_track_descriptions,
                        R.array.Audio275850_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                bindAdapter();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation it already came
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275850_track_types,
                        R.array.Audio275850_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh spinner is shown, or queued until the
            // menu exists.
            if (Audio275850_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Specify which volume should be adjustable using the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertising
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The display rotation is stored in displayRotation; it stays -1 when no default display
        // is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies colors from the toolbar theme now; onToolbarSwatchReady may apply them again
        // with an accent swatch.
        applyColorTheme(-1);
    }

    // Service initialization
    private int pendingType = -1;
    /**
     * Action and track waiting on a permission step. Types 1, 2 and 3 stand for ringtone,
     * notification and alarm, matching the context menu groups, and -1 in either field means
     * nothing is pending. Both are reset after the action runs or is declined.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitleText, kept even when no title view exists so it can be saved
     * and restored. It is compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and the active indicators. applyColorTheme sets it from a given accent
     * color, or from the toolbar theme when one resolves.
     */
    private int foregroundColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyColorTheme derives it from
     * foregroundColor, dimmed through the toolbar theme when one resolves.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, since a binding that has been requested but not
     * yet connected still has to be released, and onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Bound playback service; null until the first connection and set to null in onDestroy.
     * onServiceDisconnected only clears serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, or null. The download, cache and delete context actions fall back to
     * sending an intent to AudioCacheService when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Gates for the context menu entries, checked both when the menu is built and when an entry is
     * picked. All of them start true in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Receivers created and registered in onStart, then unregistered and set to null in onStop;
     * null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection to AudioService, bound in onStart or by playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference. The fields below assume this
            // returns a live service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times and play/pause buttons up to date as soon as the service
            // is available.
            updateSeekBar();
            // A service found paused makes the current time blink.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Decides which playlist the service and this screen share. A service with no playlist
            // or an empty one takes this one without autoplay. A service already on the same
            // playlist keeps its instance, which this activity and its adapter adopt so both see
            // one current index and one set of modes. A service on any other playlist is left
            // alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A refresh that was waiting for the service starts track 0 now that the
                    // service is connected.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators are drawn from the saved preferences, not from the service's playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Mirrors playback broadcasts from AudioService onto the controls. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so playback started from another
     * playlist leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if (// Playback state changed
                        "com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED".equals(action)) {

                    String stateText = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.STATE");
                    intent.getIntExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or is not a PlayerState
                    // name.
                    switch (AudioService.PlayerState.valueOf(stateText)) {
                        // Preparing shows the new track's title and the pause button, stops the
                        // blinking, and resets position and time to zero before the track starts.
                        case Preparing:

                            // Show the title of the track being prepared
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar reads duration and position and, since the service now
                        // reports playing, schedules progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking the time view
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            // seekBar is set to null in onStop, so it is looked up again here
                            // before resetting.
                            if (seekBar == null) {
                                seekBar =
                                        findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title, except when the no_track
                            // placeholder is showing, which is left visible.
                            if (statusText != null) {
                                if (!statusText.equals(
                                        getString(R.string.no_track))) {
                                    setTrackTitleText("");
                                }
                            }
                            break;

                        // Pause keeps the position on screen and starts the blinker flashing the
                        // current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the list redraws so each row can show the current
                    // track's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }


                } else if (// Playback position updated
                        "com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION is in the same units as the seek bar's max, which
                    // updateSeekBar takes from getDuration; a missing extra gives 0.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.velvalin.ringtonessamsung.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (// Text changed to show track title and optional station text
                        "com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Show "no track" if there is no text, and clear the text
                    // if the player is stopped.
                    String textString =
                            intent.getStringExtra("com.velvalin.ringtonessamsung.extra.NOW_PLAYING_TEXT");
                    // Examples: an empty or missing text becomes no_track; a real text arriving
                    // while the service is stopped becomes empty unless no_track is already
                    // showing.
                    if (textString == null || textString.length() == 0) {
                        textString = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(
                                        getString(R.string.no_track))) {
                                    textString = "";
                                }
                            }
                        }
                    }

                    setTrackTitleText(textString);
                } else if (// The track changed
                        "com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED".equals(action)) {

                } else if (// Error
                        "com.velvalin.ringtonessamsung.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a broadcast without the
                    // extra changes nothing.
                    String errorText =
                            intent.getStringExtra("com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitleText(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (// Ringtone set to this audio file
                    "com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if (// Unable to set ringtone to this audio file
                    "com.velvalin.ringtonessamsung.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio275850_PlaylistManager, and the manager's errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (// Playlist has been loaded from storage
                    "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: the service counts as
                // on air when it has no playlist or is on this one, and then it receives the new
                // list below.
                boolean onTheAir = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        onTheAir = true;
                    }
                }
                // The saved modes are read before the swap and override whatever modes the loaded
                // playlist carries.
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist newPlaylist =
                        Audio275850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the user's saved modes to the new playlist and
                    // pass it to the service.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Must run after playlist is assigned: syncServicePlaylist compares the
                    // service's playlist with the playlist field, which at this point is
                    // newPlaylist.
                    syncServicePlaylist(playlist);

                    bindAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Hands the list with the reapplied modes back to the manager with a SAVE
                    // request.
                    savePlaylist();

                    // If the service is playing this playlist then give it
                    // the new playlist.
                    if (onTheAir) {
                        // Covers the cases where syncServicePlaylist returned without handing the
                        // list to the service.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the progress bar and time
                    updateSeekBar();
                    // A service paused on this playlist makes the current time blink again.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if (// Playlist has not been loaded
                    "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if (// Playlist has been expanded into a full playlist
                    "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save request is sent here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is hidden afterwards.
                boolean onTheAir = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        onTheAir = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist newPlaylist =
                        Audio275850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the user's saved modes to the new playlist and
                    // pass it to the service.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    bindAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // If the service is playing this playlist then give it
                    // the new playlist.
                    if (onTheAir) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Hidden even when the manager has no playlist to give.
                hideRefreshAction();
            } else if (// Playlist has been saved to storage
                    "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if (// Playlist has encountered an error
                    "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus; valueOf throws on any other text. Only
                // ERROR_EXPANDING gets a reaction here, which ends the refresh spinner.
                String status =
                        intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;

                    }
                }

            }
        }
    }

    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the name material.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Blink phase flipped by each run of the blinker's task. Starting from false, the first run
     * hides the current time and the second shows it again. While currentTimeView is null nothing
     * happens and the phase does not change.
     */
    private boolean blinkOn = false;
    private Blinker blinker = new Blinker(new Runnable() {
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

    /**
     * Synchronises the seek bar with the service, looking it up on every call because onStop sets
     * it to null. The bar is enabled only while the service plays this playlist; then max comes
     * from getDuration, the position and both time labels are set, with -1 from the service shown
     * as 0:00, and progressUpdater is scheduled one second ahead if the service is playing.
     * Otherwise the bar is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if it hasn't been set yet
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set from code by progressUpdater and the broadcasts is ignored;
                        // only user drags seek, so those updates never feed back into seekTo.
                        if (!fromUser) {
                            return;
                        }

                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even if the service is on another
                            // playlist, in which case no seek is sent.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Button visibility follows the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second while it plays. It stops rescheduling itself once isPlaying
     * is false, and updateSeekBar starts the chain again on the next Playing broadcast or
     * connection. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        // Update time view
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);

                        // Update time view
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Gate used by the receivers, the controls and the seek bar: true only when both the service
     * and this playlist exist and isSamePlaylist matches them, so a service playing another list
     * is treated as not playing here.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * True for a non-null address that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null address is new; a null address is never new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the address is non-empty, and the file path the
     * cache service maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Shows pause while this playlist is playing and play otherwise, so at most one is visible. A
     * playing flag for another playlist counts as not playing, leaving play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Playing and paused buttons are exclusive. At most, one is visible
        // at a time.

        boolean isPlayingTrack = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                isPlayingTrack = true;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text first so it is saved with the instance state even when the title view is
     * missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView =
                    findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Views found lazily by the setters and updateSeekBar. Setting one to null, as onStop and
     * playTrack do, forces a fresh lookup on next use.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looks the view up on first use and does nothing when the layout lacks it; setTotalTimeText
     * follows the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. Before the options menu exists,
     * the request is stored in startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item if it exists and drops any stored request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds share text: the title with artist, album and year in brackets when present, then the
     * address for URL items, all wrapped in listening_to. Example: title Song, artist Ann, no
     * album, year 1999 gives Song (Ann, 1999). An item without a title uses its address; a null
     * item, or one with neither, passes an empty string to listening_to.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The address is added only in the titled branch; untitled items already use it as
                // their whole text.
                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Starts a track chosen in the list. The index sets the playlist's current item and is looked
     * up through the adapter; with no adapter, no item or no bound service nothing is sent. The
     * service gets this playlist with resume position 0 and autoplay off, then a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {

        // Update shared playlist preferences (if necessary)
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {

                // Make service stopped so it will start on the selected track
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", trackIndex);

                // Tell service to start playing this track.
                startService(intent);

                // Cleared so updateSeekBar looks the title view up again and pushes the new
                // now-playing text.
                titleView = null;

                // Hook up and wait for the service to start
                if (!serviceBound) {
                    // With no connection yet, the same play intent is used to bind, and
                    // updateSeekBar then runs from onServiceConnected instead of here.
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm, type 1, 2 or 3, once external storage write
     * permission is present. The type is stored and also used as the permission request code, so
     * onRequestPermissionsResult can tell which action to finish. With permission already granted,
     * the type maps to a RingtoneManager constant and the pending fields are cleared right away.
     */
    private void setTrackAs(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;

        // Request file write permission if necessary
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Show dialog?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show permission dialog to get permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener: only BUTTON_POSITIVE requests
                                // the permission, and any other button drops the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275850.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });


            // Request permission immediately
            } else {
                // No rationale is needed, so the system request starts at once with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        // Permission to write has been granted. Set the ringtone.
        } else {

            // Set ringtone
            switch (type) {
                // Any other type sets nothing but still clears the pending fields.
                case 1:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Shows a dialog with a message. The click listener handles both buttons.
     *
     * @param message The message to show the user.
     * @param clickListener The listener to use for button clicks.
     * @param cancelListener The listener to use if cancel occurs.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Dismissing the dialog without a button, such as with back, calls cancelListener rather
        // than clickListener, so callers reset their pending state in both.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the current playlist. The first call creates the adapter; later calls give the
     * existing adapter the new playlist so the list keeps its view. It then scrolls to the row
     * saved by savePosition, and a pending refresh may start track 0.
     */
    void bindAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView
                        .setAdapter(new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio275850));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity class and is the same file savePosition
            // writes listIndex to.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int index = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // Example: paused on this same playlist leaves playback as it is; stopped starts
                // track 0 either way.
                if (audioService.isStopped() ||
                        audioService.isPaused()
                                && !isSamePlaylist) {
                    playTrack(0);
                }
                // The refresh is consumed whether or not a track was started, but only when both
                // playlist and service exist.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age. The outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long milliSeconds) {
        Intent intent = new Intent(
                "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.LOAD", null, this,
                Audio275850_PlaylistManager.class);

        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275850_playlist.json");
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliSeconds);
        startService(intent);
    }

    /**
     * Asks the manager to build the full playlist. A seed playlist with this activity's path, load
     * mode and saved modes is stored through setCurrentPlaylist before the service is started, and
     * the intent carries the four resource array ids and asks for a save afterwards. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio275850_PlaylistManager.class);

        // Give the playlist manager a basic playlist from which the
        // full playlist is built.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio275850/playlist_759964_417767_275850";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio275850_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275850_track_files);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275850_track_titles);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275850_track_descriptions);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275850_track_types);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275850_playlist.json");
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Saves the scroll row, player state and current index to this activity's preferences. When no
     * row is fully visible, NO_POSITION is replaced by row 0. commit writes synchronously before
     * returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = 0;
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex != RecyclerView.NO_POSITION) {
                listIndex = trackIndex;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist field through setCurrentPlaylist and then sends a SAVE request naming
     * the same file used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.action.SAVE",
                null, this, Audio275850_PlaylistManager.class);

        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275850_playlist.json");

        Audio275850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the position of
     * the track that the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over when either the service or the new playlist is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compares against the playlist field, which callers have already set to
                // newPlaylist. When isIdentical holds, the index search is skipped and only the
                // state copy and hand-over follow.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service on a different playlist keeps it; this returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is on. Otherwise the item is searched in the new list by item, then
                    // by address. Example: the service is on track B at index 3, and B sits at
                    // index 5 in the new list, so 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's player state so rows show the same state as the
                // player.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; it then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Releases everything onStart set up and saves an expandable playlist unless the manager is
     * already saving it. Unbinding is guarded by both bind flags, and each receiver is
     * unregistered only when registered. Views are dropped so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio275850_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the cache task between items, and its onPostExecute also checks
        // isCancelled before redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running track info fetch and drops both the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * On return to an expandable playlist, refreshes the ad and asks the manager again according
     * to its status: an EXPANDED list is expanded again, and a SAVED one is reloaded if older than
     * a day. Other statuses trigger nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status =
                    Audio275850_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsFor. If settings can now be written,
     * setTrackAs continues with the storage permission step; otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setTrackAs(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set in onCreate from the default display.
     */
    private int displayRotation = -1;

    private static boolean sEnabled = true;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * player. doInBackground returns whether any entry changed, and onPostExecute then redraws the
     * list. Both read the enclosing activity through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio275850 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean adaptersMustSync;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
                // WiFi availability is read once per run, and the same value is used for every
                // item.
                boolean needsWiFi = ConnectivityHelper.isWifiConnected();

                // With the playback service present, statuses are also aligned with the player;
                // without it only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean onTheAir = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Clear the downloaded flag of items whose file is missing
                    // and bring the statuses in line with the player.
                    AudioItem audioItem;
                    // The service's item counts as current only when the service plays this
                    // playlist; otherwise an empty item is compared.
                    if (onTheAir) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    adaptersMustSync = false;
                    // isCancelled is checked per item, so cancelling stops the loop between items;
                    // changes already made to earlier items stay.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(audioItem);
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                                // Reset the downloaded flag if the downloaded
                                // file can't be found.
                                if (cacheItem.downloaded) {
                                    // A downloaded item stays marked as downloaded only if its
                                    // cached file exists. Otherwise the flag is cleared.
                                    boolean downloaded = activity.isCachedFilePresent(fromUri);
                                    if (!downloaded) {
                                        audioCacheService.setDownloaded(fromUri, false);
                                        adaptersMustSync = true;
                                    }
                                }

                                // QUEUED items start downloading only with WiFi, read once before
                                // the loop, and only when cacheable and not a live stream.
                                CacheItem.Status downloadStatus = cacheItem.status;

                                // Start queued downloads
                                if (needsWiFi && downloadStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService
                                                .download(item.uri, false, false);
                                    }

                                    // Reset playing statuses of tracks that
                                    // aren't being played
                                } else if (downloadStatus
                                            == CacheItem.Status.PLAYING
                                        || downloadStatus
                                            == CacheItem.Status.STREAMING) {

                                    // A PLAYING or STREAMING status on any item other than the one
                                    // the service is on is reset to STOPPED.
                                    if (!onTheAir ||
                                            !isCurrentItem) {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.Status.STOPPED);
                                        adaptersMustSync = true;
                                    }
                                }
                            }
                            // Runs after the reset above, so the current item ends with the status
                            // matching the player: STREAMING or PLAYING while playing, PAUSED
                            // while paused, and unchanged when stopped.
                            if (onTheAir && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.Status.STREAMING);
                                        adaptersMustSync = true;
                                    } else {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.Status.PLAYING);
                                        adaptersMustSync = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri,
                                            CacheItem.Status.PAUSED);
                                    adaptersMustSync = true;
                                }
                            }
                        }
                    }

                // The audio service isn't connected. Only reset the downloaded status.
                } else {

                    // Without the service only the downloaded flags are checked, using the same
                    // file rule as above.
                    int n = activity.playlist.size();
                    adaptersMustSync = false;
                    // Same file check as the first loop, without touching playing statuses.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService.containsItem(fromUri)
                                    && audioCacheService.getCacheItem(fromUri).downloaded
                                    && !activity.isCachedFilePresent(fromUri)) {
                                audioCacheService.setDownloaded(fromUri, false);
                                adaptersMustSync = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                adaptersMustSync = false;
            }
            return adaptersMustSync;
        }

        @Override
        protected final void onPostExecute(Boolean adaptersMustSync) {
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && adaptersMustSync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Finishes setTrackAs after the system permission request, whose request code is the action
     * type. The pending action is cleared for every code, granted or not, including codes handed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrack = -1;

    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and for a ringtone a cellular radio, each failure showing its own toast. When
     * all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type, and its outcome returns by broadcast.
     */
    private void setAudioAsType(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getTypeName throws for types other than the three RingtoneManager constants; the
            // callers in this class pass only those.
            String typeName = getTypeName(type);
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG);
            toast.show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else if (!hasCellularRadio() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts.
     */
    private String getTypeName(int type) {
        String msg = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return msg;
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having a radio.
     */
    private boolean hasCellularRadio() {
        boolean cellularRadio = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            cellularRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return cellularRadio;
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
        return getString(R.string.Audio275850_activity_title);
    }

    /**
     * Returns audio_event: the word Audio lowercased, plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ignores null or empty text and reuses one Toast, so the newest message replaces the previous
     * one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Inflates the list menu, keeps share as an always-visible action when enabled and removes it
     * otherwise, and keeps refresh only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Always show the share action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item must be stored before showRefreshAction runs, since that method only swaps
            // in the spinner for a non-null item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry, and an unexpected repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleOptions = item.getSubMenu();
            if (shuffleOptions != null) {
                int id = 0;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = shuffleOptions.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatOptions = item.getSubMenu();
            if (repeatOptions != null) {
                int id = 0;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatOptions.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the managed dialogs: 2 is the track info alert and 3 the indeterminate progress shown
     * while info loads. OK and cancel on 2 both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch(id) {

            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                ret = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                ret = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling the progress cancels the loader and removes dialog 3 so
                            // it is created anew next time; with no loader running, the dialog is
                            // only dismissed.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                ret = super.onCreateDialog(id);
                break;
        }
        return ret;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the info rows while
     * showingTrackInfo is set; for 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional row has a heading, a divider line and a text view, shown
                    // together when the value is non-empty and hidden with GONE otherwise. Album,
                    // year, station and description follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The restore is posted rather than run now, so it happens after the
                            // newly set text has been laid out and there is height to scroll
                            // within.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {

            // The fetch runs only when a track was chosen in the context menu or restored from
            // saved state. Otherwise the progress dialog is dismissed with a toast.
            final AudioItem pendingItem = pendingTrackInfoItem;
            // A live stream's info comes from the station unless its address matches lastBadHtml,
            // in which case the dialog shows the item's title and description with empty station
            // info.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {

                    // Only ask the station for its info if its address hasn't
                    // given bad HTML before.
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;

                        trackInfoTask =
                                new RemoteTrackInfoLoader(new Audio275850TrackInfoCallback(this, pendingItem));
                        ((RemoteTrackInfoLoader) trackInfoTask).execute(pendingItem.uri);

                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;

                    TrackInfoListener pendingTrackInfoListener = new Audio275850TrackInfoListener(this, pendingItem);

                    // Assets are opened by path, prefixed with the playlist folder when it is
                    // non-empty. Example: folder tracks and address a.mp3 open tracks/a.mp3.
                    if (pendingItem.isAsset()) {
                        trackInfoTask = new AssetTrackInfoLoader(pendingTrackInfoListener);

                        try {
                            String assetId = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetId = folder + "/" + assetId;
                            }

                            ((AssetTrackInfoLoader) trackInfoTask)
                                    .execute(getAssets().openFd(assetId));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // fallback runnable is posted to show what the item itself knows.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Show what is known about the track
                                handler.post(new Audio275850FallbackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        // Any other item is read by FileTrackInfoTask from its address.
                        trackInfoTask = new FileTrackInfoTask(pendingTrackInfoListener);
                        ((FileTrackInfoTask) trackInfoTask).execute(pendingItem.uri);
                    }
                }
            } else {
                // With no track pending, a runnable reporting the failure is posted instead of
                // starting a fetch.
                if (handler != null) {
                    handler.post(new Audio275850UnableToLoadRunnable(this));
                }
            }
        }
    }

    /**
     * Shows station info for item: it ends the fetch and posts the rest to the handler, where the
     * progress dialog is removed and the info dialog is filled and shown. Only null or the exact
     * TrackInfo2.empty() instance, compared by reference, counts as no info. Artist, album and
     * year are blanked and the scroll is reset.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String br = System.getProperty("line.separator");
                        // A known song title goes under the item title after a blank line.
                        // Example: Station and Song give Station, two line separators, then Song.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is non-zero for an online station; the listener counts and the
                        // bitrate follow, one per line.
                        String status = trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                status + br +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) + br +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) + br +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) + br +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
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
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Readies dialog 2 for the track whose info is in: the fetch is over, and the view opens at
     * its top.
     */
    void prepareTrackInfoView() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Builds a row's context menu. The group id chooses the action, matching the cases in
     * onContextItemSelected, and the item id carries the track index. The info entry needs a
     * non-null item, and the ringtone entry also needs a cellular radio, as setAudioAsType
     * requires.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasCellularRadio()) {
                    menu.add(1, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, with the item id as track index. An item id of
     * -1 and unknown groups go to the superclass; every other choice returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        boolean ret = true;
        final int itemId = mi.getItemId();
        if (itemId != -1) {
            // The group id selects the action, as assigned in onCreateItemContextMenu. The item
            // id is the track index in the playlist.
            int type = mi.getGroupId();
            switch (type) {
                // Setting a sound needs two permissions: writing system settings is checked here
                // and requested through requestWriteSettingsFor, and setTrackAs then checks
                // writing to storage.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAs(1, itemId);
                        } else {
                            requestWriteSettingsFor(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAs(2, itemId);
                        } else {
                            requestWriteSettingsFor(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAs(3, itemId);
                        } else {
                            requestWriteSettingsFor(3, itemId);
                        }
                    }
                    break;

                // Shares one row's formatted title as plain text; a missing playlist or item only
                // shows a toast.
                case 4: // share
                    Intent intent = null;

                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String track = formatTrackTitle(audioItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to,
                                            AppBrandResolver.getBrandName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the track and shows the progress dialog; onPrepareDialog for dialog 3
                // then starts the fetch.
                case 6: // Show track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads with autoplay through the bound cache service, or starts
                // AudioCacheService with a DOWNLOAD intent when it is not bound. Live streams and
                // non-cacheable items are skipped.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    boolean autoplay = true;
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, autoplay);
                                    } else {
                                        intent = new Intent(
                                                "com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", autoplay);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                // Same as download but with autoplay off.
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    boolean autoplay = false;
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, autoplay);
                                    } else {
                                        intent = new Intent(
                                                "com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", autoplay);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Needs the bound cache service; without it nothing is cancelled.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and full-screen both start the track through playTrack.
                case 14: // play
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // view full-screen
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the track the service is on within this playlist; for
                // any other row nothing is sent.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                // For the service's current track, seeks to 0 and clears its saved progress; for
                // any other row only the saved progress is cleared, and only with the cache
                // service bound. The list redraws when anything changed.
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean dataChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Reset the saved progress of the track
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            dataChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                // Just reset this single track's progress
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                dataChanged = true;
                            }
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19: // Remove this item from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.velvalin.ringtonessamsung.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    ret = super.onContextItemSelected(mi);
                    break;
            }
        } else {
            ret = super.onContextItemSelected(mi);
        }
        return ret;
    }

    /**
     * Before Android M no runtime check applies, so this is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, answered in onActivityResult; Cancel or
     * dismissal drops the pending action.
     */
    private void requestWriteSettingsFor(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;

        // Show dialog
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvalin.ringtonessamsung"));
                                startActivityForResult(intent, 50);

                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Sequential shows the shuffle icon in the dimmer indicatorColor; shuffle keeps the current
     * icon and tints it with foregroundColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib =
                findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, saves the mode under PLAYLIST_MODE and shows the optional toast. Turning shuffle
     * on calls shuffle on this playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        // Set the mode in the playlist if it is loaded
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the mode in the service's playlist too
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Only shuffle the service's playlist if it doesn't hold
                // the same tracks as this activity's playlist.
                boolean preShuffledMatchingServicePlaylist = false;
                if (playlist != null) {
                    preShuffledMatchingServicePlaylist =
                            servicePlaylist.hasSameTracks(playlist);
                }
                if (!preShuffledMatchingServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // This preferences file is opened by name, unlike the activity-private one used for
        // listIndex; loadShuffleMode and loadRepeatMode read the same file.
        SharedPreferences sp = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is stored; valueOf throws if the stored
     * text is not a ShuffleMode name. The fallback to the playlist, then the service, then
     * SEQUENTIAL applies only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            String mode = sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Off shows the repeat icon in the dimmer indicatorColor; one track shows the repeat-one icon
     * and all tracks the repeat icon, both ending tinted with foregroundColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on this playlist, redraws the indicator, saves it
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        // Set the mode in the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the mode in the playlist if loaded into memory
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the saved repeat mode, OFF when none is stored. As in loadShuffleMode, valueOf throws
     * on unknown text and the fallback chain runs only without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            String mode = sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles the music control buttons by view id; play, pause and stop need a connected service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and starts the playlist's current index
                // with PLAYER_TYPE 0; with no playlist it asks for index 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {

                // If this playlist is being played, go to the previous track
                boolean isOnTheAir = isPlayingThisPlaylist();
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the highlighted index in this playlist moves and the list
                // redraws.
                if (isOnTheAir) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));

                // Just move the highlighted track in the playlist
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {

                // If this playlist is being played, go to the next track
                boolean isOnTheAir = isPlayingThisPlaylist();
                if (isOnTheAir) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));

                // Just move the highlighted track in the playlist
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * On connect, keeps the cache service and passes it the Audio275850_cache.dat name through
     * queueItem; on disconnect, clears the bound flag and cacheRef.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueItem("Audio275850_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheRef = null;
        }
    };

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from loader callbacks run where the dialogs can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, fetch and control state that onCreate restores, under the same keys. The
     * scroll offset is read from the live view only while track info is showing; otherwise
     * TrackInfoScrollY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service unless a binding is already requested or live, registers the
     * three receivers, and then synchronises the seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The mode might have changed recently
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.velvalin.ringtonessamsung.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED");
            iFilter.addAction("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.velvalin.ringtonessamsung.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; broadcasts sent without categories still
            // match.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Register set ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.velvalin.ringtonessamsung.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.velvalin.ringtonessamsung.Audio275850.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * A primary swatch of -1 means none, so the music controls keep their background; the accent
     * swatch goes to applyColorTheme, where -1 also means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch) {
        if (primarySwatch != -1) {
            toolbarSwatch = primarySwatch;
            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyColorTheme(accentSwatch);
    }

    /**
     * Tints the controls. The parameter hides the accentColor field, which this method neither
     * reads nor changes. Without a color, foregroundColor comes from the toolbar theme; if no
     * theme resolves either, it keeps its previous value.
     */
    private void applyColorTheme(int accentColor) {

        // Use the toolbar theme's primary color unless a color is given
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemeStyle(this, toolbarThemeResId));
            }
        } else {
            foregroundColor = accentColor;
        }

        // Set default indicator color
        indicatorColor = foregroundColor;

        // Set indicator color using the accent color of the toolbar theme
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        // The dimmed variant replaces the plain foreground copy only when the toolbar theme
        // resolves.
        if (toolbarThemeResId != 0) {
            indicatorColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.getThemeStyle(this, toolbarThemeResId), foregroundColor);
        }

        // Buttons, the title and both time texts take foregroundColor, while the shuffle and
        // repeat indicators take indicatorColor. Views missing from the layout are skipped.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
    }
}
