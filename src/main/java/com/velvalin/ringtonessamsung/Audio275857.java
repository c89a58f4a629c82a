/*
 * Playback screen whose playlist comes from Audio275857_PlaylistManager: onCreate asks the manager
 * to load the saved file, its broadcast then either hands the playlist over or triggers a rebuild
 * from resource arrays, and onStop saves it back. Between onStart and onStop the screen is bound
 * to AudioService and listens to its broadcasts, but the controls act on the service only while it
 * holds this same playlist. Track info goes through dialog 3 (fetching) and dialog 2 (result),
 * with the helper runnables and listeners writing the trackInfo fields. Sound requests carry
 * pendingRequestCode and pendingTrackIndex through the write-settings and storage grants.
 */
package com.velvalin.ringtonessamsung;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen for playlist 275857, loaded, expanded and saved through Audio275857_PlaylistManager. It
 * binds to AudioService for playback. The user can play tracks, change repeat and shuffle, view
 * track info, share, or set a track as ringtone, notification or alarm sound.
 */
public class Audio275857 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Path given to the seed playlist built in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio275857/playlist_759964_417767_275857";
    private static final String PLAYLIST_FILE = "Audio275857_playlist.json";
    /**
     * Prefixes that are joined with a suffix such as LOAD or PLAYLIST_LOADED to form the manager's
     * actions, broadcasts and extras; the extra prefix carries no screen name.
     */
    private static final String MANAGER_ACTION = "com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST = "com.velvalin.ringtonessamsung.Audio275857.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA = "com.velvalin.ringtonessamsung.PlaylistManager.extra.";
    private static final String STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * One checker is shared by all instances; ParentChecker has no fields.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Playlist playlist;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private AudioService audioService;
    /**
     * Both receivers are made once and registered in onStart and unregistered in onStop.
     */
    private final AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();
    private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
    /**
     * Made while the activity is constructed, so it posts to the main thread; the track info
     * results are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Colour of the controls until onToolbarSwatchReady replaces it; inactiveColor starts the
     * same.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Flips on every blink tick; the tick shows the time when it is true and hides it otherwise.
     */
    private boolean blinkVisible;
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was asked for before the options menu existed; onCreateOptionsMenu
     * shows it then.
     */
    private boolean startProgressWhenReady;
    /** The kind of sound asked for (1 ringtone, 2 notification, 3 alarm) and the track's index, while permissions are asked; -1 for none. */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Contents of dialog 2, written by showTrackInfo and the Audio275857 helper runnables and
     * listeners, read in onPrepareDialog and saved across recreation in a fixed order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 holds track info; dialog 2's dismiss listener clears it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /** The uri of a live stream whose status could not be read, which is not asked again. */
    volatile String lastBadHtml;
    /**
     * Item whose info the next dialog 3 fetches; set by the Track info menu item and cleared by
     * prepareTrackInfoView.
     */
    private AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, made in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /** On connect, the service and the screen settle on one playlist, and the controls show the service's state. */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder must be the app's ServiceBinder; its serviceReference leads to the
            // AudioService object itself.
            Audio275857.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // A playlist that has not loaded yet is synced later, when the manager's broadcast
            // arrives.
            if (Audio275857.this.playlist != null) {
                Audio275857.this.syncServicePlaylist(Audio275857.this.playlist);
            }
            Audio275857.this.updateSeekBar();
            // A service already paused on this playlist makes the elapsed time blink at once.
            if (Audio275857.this.isPlayingPlaylist() && Audio275857.this.audioService.isPaused()) {
                Audio275857.this.blinkTimer.start();
            }
            Audio275857.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    /** Shows the position once a second while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself once the service is gone or not playing; updateSeekBar posts it
            // again.
            if (Audio275857.this.audioService != null && Audio275857.this.audioService.isPlaying()) {
                Audio275857.this.showPosition(Audio275857.this.audioService.getCurrentPosition());
                // Posted on the seek bar so that removeCallbacks on the seek bar can cancel it.
                Audio275857.this.seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /** While paused, the elapsed time blinks; invisible rather than gone, so the layout keeps still. */
    private final Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Visibility follows the flag before it flips, so successive ticks alternate between
            // shown and hidden.
            Audio275857.this.currentTimeView.setVisibility(Audio275857.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            Audio275857.this.blinkVisible = !Audio275857.this.blinkVisible;
        }
    });

    @Override
    public void onCreate(final Bundle bundle) {
        // The base onCreate lays out audio_main and sets up the toolbar, so the views found below
        // already exist.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio275857_activity_title);
        // The controls stub is inflated with music_controls before any of its buttons are looked
        // up.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        viewStub.setLayoutResource(R.layout.music_controls);
        viewStub.inflate();
        // All six buttons share onClick, which tells them apart by view id.
        for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            this.findViewById(id).setOnClickListener(this);
        }
        this.currentTimeView = this.findViewById(R.id.time_current);
        this.seekBar = this.findViewById(R.id.seekbar);
        // Only the user's moves seek, so progress set from code does not feed back into seekTo.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            public void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
                // Moves are also ignored while the service holds another playlist, so dragging
                // never seeks a track that is not from this list.
                if (fromUser && Audio275857.this.isPlayingPlaylist()) {
                    Audio275857.this.audioService.seekTo(position);
                    Audio275857.this.currentTimeView.setText(TimeFormatter.format(position));
                }
            }
        });
        // The list's own size does not depend on its contents, so adapter changes do not relayout
        // the RecyclerView itself.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Reads back what onSaveInstanceState wrote under the same keys; the TrackInfo array is
        // read by position: title, artist, album, year, shoutcast, description.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            final String[] trackInfo = bundle.getStringArray("TrackInfo");
            this.trackInfoTitle = trackInfo[0];
            this.trackInfoArtist = trackInfo[1];
            this.trackInfoAlbum = trackInfo[2];
            this.trackInfoYear = trackInfo[3];
            this.trackInfoShoutcast = trackInfo[4];
            this.trackInfoDescription = trackInfo[5];
        }
        // A manager that is already loading or expanding answers the receiver registered in onStart.
        if (!Audio275857_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist older than a day is expanded anew.
            final Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Audio275857_PlaylistManager.class);
            intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
            intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            this.startService(intent);
        } else if (Audio275857_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
        }
        // The volume keys set the media volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound from start to stop.
        final Intent intent = new Intent("com.velvalin.ringtonessamsung.audio.action.START", null, this, AudioService.class);
        // Player type 0 is passed with every request this screen sends to the service.
        intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
        this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        final IntentFilter audioFilter = new IntentFilter("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioFilter.addAction("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED");
        audioFilter.addAction("com.velvalin.ringtonessamsung.broadcast.ERROR");
        audioFilter.addCategory("android.intent.category.DEFAULT");
        // Receivers live only from start to stop, so broadcasts sent while stopped are missed and
        // updateSeekBar below catches up.
        this.registerReceiver(this.audioServiceReceiver, audioFilter);
        final IntentFilter managerFilter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
        managerFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
        managerFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
        managerFilter.addAction(MANAGER_BROADCAST + "ERROR");
        managerFilter.addCategory("android.intent.category.DEFAULT");
        this.registerReceiver(this.playlistManagerReceiver, managerFilter);
        // The service may not be connected yet; then the bar is disabled until onServiceConnected
        // calls updateSeekBar again.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding; an expansion started here saves its
        // own result because SAVE_AFTER_EXPANDING is set.
        if (!Audio275857_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        this.unbindService(this.serviceConnection);
        this.unregisterReceiver(this.audioServiceReceiver);
        this.unregisterReceiver(this.playlistManagerReceiver);
        // Blinking and position updates stop with the screen; onServiceConnected and updateSeekBar
        // start them again.
        this.blinkTimer.stop();
        this.seekBar.removeCallbacks(this.progressUpdater);
        // Hidden here because the receiver that would hide it is no longer registered.
        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            // A fetch still running is cancelled, with interruption allowed.
            this.trackInfoTask.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        // Saved as one array in this order; onCreate reads it back by index, so the two must
        // change together.
        bundle.putStringArray("TrackInfo", new String[] { this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription });
    }

    /** The manager builds the playlist from the seed it is handed and the four track arrays, then saves it. */
    private void expandPlaylist() {
        final Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, this, Audio275857_PlaylistManager.class);
        // The seed carries only the path and is handed over through the manager's static current
        // playlist, not the intent.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = PLAYLIST_ID;
        Audio275857_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio275857_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio275857_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio275857_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio275857_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an expansion error.
        this.showRefreshAction();
    }

    private void savePlaylist() {
        final Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Audio275857_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The playlist goes through the manager's static slot, like the seed in expandPlaylist;
        // the intent carries only the file name.
        Audio275857_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    void refreshList() {
        // The adapter is made once, with this screen as item click and context menu listener;
        // later playlists only replace its data.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio275857));
        } else {
            ((PlaylistAdapter)this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    /** Hands the playlist, with the service's current track and state, to a service that holds none or the same one. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service holding a different playlist keeps it, and the controls stay detached
            // because isPlayingPlaylist is then false.
            if (servicePlaylist == null || servicePlaylist.isSamePlaylist(newPlaylist)) {
                if (servicePlaylist != null) {
                    // The incoming playlist takes over the service's current item and state, so
                    // reloading during playback does not move to another track; -1 means the item
                    // is not in it, and the loaded index stays.
                    final int index = newPlaylist.indexOfItem(this.audioService.getCurrentItem());
                    if (index != -1) {
                        newPlaylist.setCurrentIndex(index);
                    }
                    newPlaylist.playerState = this.audioService.getState();
                }
                this.audioService.setPlaylist(newPlaylist);
                // The resume position is reset whenever a playlist is handed over, here and in
                // playTrackAt.
                this.audioService.resumePosition = 0;
            }
        }
    }

    /** True only when the service holds this screen's playlist; the controls act on the service only then. */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /** The seek bar, times, title and buttons follow the service while it holds this playlist; else the bar is off. */
    private void updateSeekBar() {
        if (this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                // The bar's range is the track's duration, so its progress is in the same units as
                // getCurrentPosition.
                this.seekBar.setMax(this.audioService.getDuration());
                this.setTitleText(this.audioService.getNowPlayingText());
                this.showPosition(this.audioService.getCurrentPosition());
                ((TextView)this.findViewById(R.id.time_total)).setText(TimeFormatter.format(this.audioService.getDuration()));
                // Removed before posting, so repeated calls leave one updater running rather than
                // several.
                this.seekBar.removeCallbacks(this.progressUpdater);
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            } else {
                // No current track: the bar rests at 0 but stays enabled.
                this.seekBar.setProgress(0);
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
        }
    }

    private void showPosition(final int position) {
        // Negative positions are clamped: a position of -1 sets progress 0 and shows the time for
        // 0.
        this.seekBar.setProgress(Math.max(position, 0));
        this.currentTimeView.setText(TimeFormatter.format(Math.max(position, 0)));
    }

    private void stopBlinking() {
        this.blinkTimer.stop();
        // Made visible again because the last tick may have left it hidden.
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Exactly one of play and pause shows: pause while playing, play otherwise.
        this.findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTitleText(final String text) {
        ((TextView)this.findViewById(R.id.track_title)).setText(text);
    }

    /** Hands this playlist to the service and plays its track at index. */
    private void playTrackAt(final int index) {
        // Does nothing until the service is bound and the playlist loaded.
        if (this.audioService != null && this.playlist != null) {
            this.playlist.setCurrentIndex(index);
            // Hands this playlist over even when the service held another one, unlike
            // syncServicePlaylist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            // The service is started with its own play action and the track index, so it plays
            // that track from this playlist.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", index);
            intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            // The controls are refreshed for the playlist just handed over.
            this.updateSeekBar();
        }
    }

    @Override
    public void onItemClick(final int index) {
        // A negative index never starts playback.
        if (index >= 0) {
            this.playTrackAt(index);
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.play) {
            // Play uses the playlist's current index, or 0 with no playlist, in which case
            // playTrackAt does nothing.
            this.playTrackAt(this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        } else if (id == R.id.pause) {
            // Pause is sent whenever the service is bound, whatever playlist it holds.
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves when it plays this playlist; otherwise only the selection moves.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(id == R.id.prev ? this.audioService.getPreviousAction() : this.audioService.getNextAction(), null, this, AudioService.class));
            } else if (this.playlist != null) {
                if (id == R.id.prev) {
                    this.playlist.previous();
                } else {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // The adapter exists here because a playlist is set only by the manager's
                // receiver, which calls refreshList right after.
                this.recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A tap toggles between the two modes, and the toast says which one is now on.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                default:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /** Repeat and shuffle are kept for all the screens in the preferences of "AudioActivity". */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF is used when nothing has been stored yet.
        return Playlist.RepeatMode.valueOf(this.getModePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(this.getModePreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /** Applies the mode to this playlist and the service's, keeps it, and shows the message if there is one. */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // This playlist and the service's playlist both get the mode; a null entry (no playlist
        // yet, or no service) is skipped.
        for (final Playlist list : new Playlist[] { this.playlist, this.audioService != null ? this.audioService.getPlaylist() : null }) {
            if (list != null) {
                list.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // Choosing SHUFFLE reshuffles the list each time; choosing SEQUENTIAL only
                    // sets the mode.
                    list.shuffle();
                }
            }
        }
        this.keepMode("PLAYLIST_MODE", shuffleMode.name(), message);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            // The service is told through setRepeatMode, the local playlist by its field.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.keepMode("REPEAT_MODE", repeatMode.name(), message);
    }

    private void keepMode(final String key, final String mode, final String message) {
        // commit writes at once, before updateModeIndicators reads the preference back.
        this.getModePreferences().edit().putString(key, mode).commit();
        this.updateModeIndicators();
        // Menu choices pass null, so they change the mode without a toast.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** An indicator in the active colour is on; repeat shows its one-track icon for ONE_TRACK. */
    private void updateModeIndicators() {
        final ImageButton shuffle = this.findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter(this.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? this.activeColor : this.inactiveColor, PorterDuff.Mode.SRC_IN);
        final Playlist.RepeatMode repeatMode = this.getRepeatMode();
        final ImageButton repeat = this.findViewById(R.id.indicator_repeat);
        repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        // Example: ALL_TRACKS shows the plain repeat icon in the active colour, OFF shows it in
        // the inactive colour.
        repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? this.inactiveColor : this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    /** The controls take the toolbar's colour and its text's, dimmed for an indicator that is off; -1 keeps a colour. */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        if (toolbarColor != -1) {
            this.findViewById(R.id.music_controls).setBackgroundColor(toolbarColor);
        }
        if (foregroundColor != -1) {
            this.activeColor = foregroundColor;
        }
        // The inactive colour starts equal to the active one and is dimmed only when a toolbar
        // theme exists; without one, indicators that are on and off look the same.
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.activeColor);
        }
        // The playback buttons always use the active colour.
        for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            ((ImageView)this.findViewById(id)).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        for (final int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            ((TextView)this.findViewById(id)).setTextColor(this.activeColor);
        }
        // Done last, so the indicators pick up both new colours.
        this.updateModeIndicators();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        final MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        // Kept so showRefreshAction and hideRefreshAction can swap its action view later.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // A spinner asked for before the menu existed is shown now.
        if (this.startProgressWhenReady) {
            this.showRefreshAction();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /** Checks the submenu items of the kept modes. */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The shuffle entry checked comes from the kept preference, not from the playlist.
        menu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        final Playlist.RepeatMode repeatMode = this.getRepeatMode();
        // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and
        // anything else checks repeat_mode_off.
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
                // Menu choices set the mode with a null message, so no toast appears.
                this.setRepeatMode(menuItem.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : menuItem.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                this.setShuffleMode(menuItem.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.refresh:
                // Refresh rebuilds the playlist from the resource arrays and saves it.
                this.expandPlaylist();
                return true;
            case R.id.share:
                // The track the service plays, else the selected track of this playlist.
                final AudioItem item = this.audioService != null && this.audioService.hasCurrentTrack() ? this.audioService.getCurrentItem() : this.playlist != null ? this.playlist.getCurrentItem() : null;
                // An empty text makes share use the app's name instead.
                this.share(item != null ? this.describeTrack(item) : "");
                return true;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop goes to the service whatever playlist it holds.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /** The refresh item's spinner; before the menu exists, it starts when the menu is made. */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            // Cleared so that onCreateOptionsMenu does not show it a second time.
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        // Also cleared when no menu exists yet, so a spinner that was asked for earlier never
        // appears.
        this.startProgressWhenReady = false;
    }

    /** "Listening to" the title, with its artist, album and year in brackets and a web track's uri; or the uri alone. */
    private String describeTrack(final AudioItem audioItem) {
        // With no title the text is the uri alone, or empty when the uri is null.
        String text = audioItem.uri != null ? audioItem.uri : "";
        if (audioItem.title != null && audioItem.title.length() > 0) {
            String tags = "";
            for (final String tag : new String[] { audioItem.artist, audioItem.album, audioItem.year }) {
                if (tag != null && tag.length() > 0) {
                    // Example: artist A, no album and year 1999 give the tags "A, 1999".
                    tags += (tags.length() > 0 ? ", " : "") + tag;
                }
            }
            // Example: title T with those tags and an item that is not a url gives "T (A, 1999)";
            // a url item also gets " " and its uri at the end.
            text = audioItem.title + (tags.length() > 0 ? " (" + tags + ")" : "") + (audioItem.isUrl() ? " " + audioItem.uri : "");
        }
        // listening_to is a format string that takes the text as its argument.
        return this.getString(R.string.listening_to, text);
    }

    /** Sends the text, or a general one with the app's name when it is empty. */
    private void share(String text) {
        if (text.length() == 0) {
            // The app's name goes into the same listening_to string that a track's text would.
            text = this.getString(R.string.listening_to, AppBrandResolver.getBrandName(this, AppBrandResolver.getBrandCode(this)));
        }
        // A plain text SEND intent, started directly without a chooser.
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(intent);
    }

    /** The group ids (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the row index as the item id. */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        final AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        // With no playlist, or no item at that index, the menu gets neither a header nor items.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            // Only a device with a phone has a ringtone.
            if (this.hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        switch (menuItem.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // Setting a system sound needs the write-settings grant first, then storage.
                this.pendingRequestCode = menuItem.getGroupId();
                // The item id carries the row index set in onCreateItemContextMenu.
                this.pendingTrackIndex = itemId;
                // Example: Alarm sound on row 5 stores 3 and 5; when the settings grant is already
                // held, the storage check follows at once.
                if (this.canWriteSettings()) {
                    this.setAudioWithPermission();
                } else {
                    // true: OK on this dialog opens the system's write-settings screen rather than
                    // asking for storage.
                    this.showConfirmDialog(R.string.write_settings_permission_request, true);
                }
                return true;
            case 4:
                this.share(this.describeTrack(this.playlist.getItem(itemId)));
                return true;
            case 6:
                // showDialog(3) starts the fetch in onPrepareDialog.
                this.gettingTrackInfoItem = this.playlist.getItem(itemId);
                this.showDialog(3);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private boolean canWriteSettings() {
        // Before API level M there is no write-settings grant, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** False only for a device that reports no phone radio. */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void clearPendingRequest() {
        // -1 is the value meaning no request; onActivityResult checks for it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /** Sets the pending sound once storage may be written, asking for it first (the request code is the kind of sound). */
    private void setAudioWithPermission() {
        if (ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own message comes first and its
            // OK makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, STORAGE_PERMISSION)) {
                this.showConfirmDialog(R.string.file_save_permission_request, false);
            } else {
                // The request code is 1, 2 or 3, the kind of sound, which
                // onRequestPermissionsResult checks by range.
                ActivityCompat.requestPermissions(this, new String[] { STORAGE_PERMISSION }, this.pendingRequestCode);
            }
        } else {
            this.setAudioAs(this.pendingTrackIndex, this.pendingRequestCode);
            // Cleared once the sound has been handed over.
            this.clearPendingRequest();
        }
    }

    /** OK goes on to the system's write-settings screen, or to the storage request; cancel drops the request. */
    private void showConfirmDialog(final int message, final boolean writeSettings) {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // The negative button drops the pending request.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    Audio275857.this.clearPendingRequest();
                } else if (writeSettings) {
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.velvalin.ringtonessamsung"));
                    // Code 50 marks this return in onActivityResult.
                    Audio275857.this.startActivityForResult(intent, 50);
                } else {
                    // Uses pendingRequestCode as the request code, as setAudioWithPermission does.
                    ActivityCompat.requestPermissions(Audio275857.this, new String[] { STORAGE_PERMISSION }, Audio275857.this.pendingRequestCode);
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Backing out of the dialog drops the request too.
            public void onCancel(final DialogInterface dialogInterface) {
                Audio275857.this.clearPendingRequest();
            }
        }).create().show();
    }

    /** Request 50 comes back from the write-settings screen: the grant is checked again. */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            // The grant is checked directly rather than through resultCode, and a request must
            // still be pending, since cancelling sets it to -1.
            if (this.canWriteSettings() && this.pendingRequestCode != -1) {
                this.setAudioWithPermission();
            } else {
                this.clearPendingRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are this screen's storage requests, and the code also tells the kind of
        // sound.
        if (requestCode >= 1 && requestCode <= 3) {
            // An empty result counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAudioAs(this.pendingTrackIndex, requestCode);
            }
            // Cleared whether or not the grant was given.
            this.clearPendingRequest();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Hands the track at index to SetRingtoneService as the kind of sound (1 ringtone, 2 notification, 3 alarm), or says why not. */
    private void setAudioAs(final int index, final int kind) {
        // SetRingtoneService takes RingtoneManager's types.
        final int type = kind == 3 ? RingtoneManager.TYPE_ALARM : kind;
        // RingtoneManager's types are 1 ringtone, 2 notification and 4 alarm, so kinds 1 and 2
        // pass through and kind 3 becomes 4; e.g. kind 3 gives TYPE_ALARM and the alarm_sound name
        // for the messages.
        final String typeName = this.getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        final AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        // Checks run in order and only the first that fails shows its toast: storage not mounted,
        // no item, a live stream, then a ringtone on a device without a phone.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else if (type == RingtoneManager.TYPE_RINGTONE && !this.hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_ITEM", item);
            // The folder goes along with the item; onPrepareDialog also joins folder and uri when
            // it opens an asset.
            intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // The track info dialog; onPrepareDialog fills its view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK only closes the dialog; any way of closing clears showingTrackInfo, the flag
                // onPrepareDialog and onSaveInstanceState use.
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(final DialogInterface dialogInterface) {
                        Audio275857.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // While the info is fetched; cancelling it cancels the fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio275857.this.trackInfoTask != null) {
                            Audio275857.this.trackInfoTask.cancel(true);
                            // prepareTrackInfoView then forgets the task and item, and
                            // removeDialog makes the next dialog 3 a new one.
                            Audio275857.this.prepareTrackInfoView();
                            Audio275857.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Preparing dialog 2 fills it; preparing dialog 3 fetches a stream's status or a track's tags for dialog 2. */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo holds, i.e. after showTrackInfo or a
        // listener has set the fields.
        if (id == 2 && this.showingTrackInfo) {
            ((TextView)this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            // Each section hides itself when its value is empty, so a local track shows no
            // shoutcast section.
            this.showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            this.showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            this.showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
            this.showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
            this.showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
        } else if (id == 3) {
            // Runs on every showDialog(3), so each showing starts one fetch for the pending item.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item == null) {
                // Posted rather than run now, since dialog 3 is still being shown.
                this.handler.post(new Audio275857UnableToLoadRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose status page could not be read is not asked again.
                if (!item.uri.equals(this.lastBadHtml)) {
                    final RemoteTrackInfoLoader remoteTrackInfoLoader = new RemoteTrackInfoLoader(new Audio275857TrackInfoCallback(this, item));
                    this.trackInfoTask = remoteTrackInfoLoader;
                    // The item's uri is passed, and the callback records it when the status comes
                    // back as -1 or -3.
                    remoteTrackInfoLoader.execute(item.uri);
                } else {
                    // showTrackInfo tells the shared empty result apart by reference and adds no
                    // status for it.
                    this.showTrackInfo(item, TrackInfo2.empty());
                }
            } else if (item.isAsset()) {
                try {
                    // Assets are opened under the playlist's folder: folder "a" and uri "b.mp3"
                    // open "a/b.mp3"; with no playlist the uri is opened from the asset root.
                    final AssetFileDescriptor file = this.getAssets().openFd((this.playlist != null ? this.playlist.folder + "/" : "") + item.uri);
                    final AssetTrackInfoLoader assetTrackInfoLoader = new AssetTrackInfoLoader(new Audio275857TrackInfoListener(this, item));
                    this.trackInfoTask = assetTrackInfoLoader;
                    assetTrackInfoLoader.execute(file);
                } catch (IOException ex) {
                    // A missing asset still opens dialog 2, with the item's own title and
                    // description.
                    this.handler.post(new Audio275857FallbackInfoRunnable(this, item));
                }
            } else {
                // Any other item is read from its uri by FileTrackInfoTask.
                final FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(new Audio275857TrackInfoListener(this, item));
                this.trackInfoTask = fileTrackInfoTask;
                fileTrackInfoTask.execute(item.uri);
            }
        }
    }

    /** A section's heading, line and text show together, or are all gone when the value is empty. */
    private void showTrackInfoSection(final int heading, final int line, final int text, final String value) {
        // Example: an empty year hides year_heading, year_line and year_text together.
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(heading).setVisibility(visibility);
        this.trackInfoView.findViewById(line).setVisibility(visibility);
        final TextView textView = this.trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /** Shows a live stream's status in dialog 2, or its title alone without one; posted, as dialog 3 may be opening. */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Cleared at once on the calling thread, before the posted part runs.
        this.prepareTrackInfoView();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Audio275857.this.removeDialog(3);
                final String lineBreak = System.getProperty("line.separator");
                Audio275857.this.trackInfoTitle = item.title;
                Audio275857.this.trackInfoShoutcast = "";
                // Compared by reference with the shared empty instance; the empty result leaves
                // only the item's title and no status.
                if (trackInfo != TrackInfo2.empty()) {
                    if (trackInfo.getSongTitle().length() > 0) {
                        // Example: item title Radio and song title X give Radio, a blank line,
                        // then X.
                        Audio275857.this.trackInfoTitle += lineBreak + lineBreak + trackInfo.getSongTitle();
                    }
                    // Five lines of status: online or offline, current and unique listeners, peak
                    // listeners, maximum listeners, bitrate.
                    Audio275857.this.trackInfoShoutcast = Audio275857.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineBreak + Audio275857.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineBreak + Audio275857.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + lineBreak + Audio275857.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + lineBreak + Audio275857.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                // Artist, album and year are blanked for a stream.
                Audio275857.this.trackInfoArtist = "";
                Audio275857.this.trackInfoAlbum = "";
                Audio275857.this.trackInfoYear = "";
                Audio275857.this.trackInfoDescription = item.description;
                Audio275857.this.showingTrackInfo = true;
                Audio275857.this.showDialog(2);
            }
        });
    }

    /** The fetch is over: no task to cancel and no track pending. */
    void prepareTrackInfoView() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio275857_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names ParentChecker tries when deciding whether Up is shown.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio275857.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A loaded or expanded playlist becomes this screen's, with the kept modes; one that could not be loaded is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean expanded = (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action);
            if (expanded || (MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action)) {
                // The playlist arrives through the manager's static slot, not through the
                // broadcast.
                final Playlist currentPlaylist = Audio275857_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The kept modes replace whatever modes the loaded or expanded playlist
                    // carried.
                    currentPlaylist.repeatMode = Audio275857.this.getRepeatMode();
                    currentPlaylist.shuffleMode = Audio275857.this.getShuffleMode();
                    // Synced before it becomes this screen's, so it takes the service's current
                    // track when the service holds the same list.
                    Audio275857.this.syncServicePlaylist(currentPlaylist);
                    Audio275857.this.playlist = currentPlaylist;
                    Audio275857.this.refreshList();
                    Audio275857.this.updateModeIndicators();
                    Audio275857.this.updateSeekBar();
                }
                if (expanded) {
                    Audio275857.this.hideRefreshAction();
                }
            } else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // With no usable saved file the playlist is built again from the resource arrays.
                Audio275857.this.expandPlaylist();
            } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                Audio275857.this.hideRefreshAction();
            }
        }
    }

    /** The controls follow the service's broadcasts while it plays this screen's playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so the controls keep their state.
            if (!Audio275857.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED".equals(action)) {
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.velvalin.ringtonessamsung.extra.STATE"));
                // Playing refreshes the controls and starts the position updater again through
                // updateSeekBar.
                if (state == AudioService.PlayerState.Playing) {
                    Audio275857.this.updateSeekBar();
                } else {
                    // Preparing shows the pause button; any other state shows play.
                    Audio275857.this.updatePlayPauseButtons(state == AudioService.PlayerState.Preparing);
                }
                // While paused, the elapsed time blinks.
                if (state == AudioService.PlayerState.Paused) {
                    Audio275857.this.blinkTimer.start();
                } else {
                    Audio275857.this.stopBlinking();
                }
                // Example: on Stopped the bar and time go to 0 and the title is cleared.
                if (state == AudioService.PlayerState.Preparing || state == AudioService.PlayerState.Stopped) {
                    Audio275857.this.showPosition(0);
                }
                if (state == AudioService.PlayerState.Stopped) {
                    Audio275857.this.setTitleText("");
                }
                // The rows show the current track.
                Audio275857.this.recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED".equals(action)) {
                // 0 when the extra is missing.
                Audio275857.this.showPosition(intent.getIntExtra("com.velvalin.ringtonessamsung.extra.SEEK_POSITION", 0));
            } else if ("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string.
                Audio275857.this.setTitleText(text != null && text.length() > 0 ? text : Audio275857.this.getString(R.string.no_track));
            } else {
                // ERROR is the only registered action left, so its message becomes the title.
                Audio275857.this.setTitleText(intent.getStringExtra("com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE"));
            }
        }
    }
}
