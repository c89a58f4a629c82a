/*
 * Owns one MediaPlayer, made on the first play and reused for every track. play() resets the
 * player, sets its source and prepares it asynchronously. onPrepared then starts it or leaves it
 * paused according to autoPlay, and onCompletion moves the playlist on or stops. Every state
 * change goes through setState, which copies it into the shared playlist and broadcasts it with
 * the player type. Screens hand over the playlist and settings through the binder and send
 * commands as start intents, which run on the main thread.
 */
package com.velvalin.ringtonessamsung;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands it. A screen binds it (with the action
 * com.velvalin.ringtonessamsung.audio.action.START), then starts it with the actions of
 * getPlayAction() ... getNextAction(); the service reports by broadcasts with CATEGORY_DEFAULT. An asset track comes from the playlist's folder, any other from its file path
 * or web address. At the end of a track the playlist's repeat and shuffle modes choose the next.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared; only Playing and Paused mean the player holds
     * a prepared track.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "com.velvalin.ringtonessamsung.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.velvalin.ringtonessamsung.audio.action.PAUSE";
    static final String ACTION_STOP = "com.velvalin.ringtonessamsung.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.velvalin.ringtonessamsung.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.velvalin.ringtonessamsung.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.velvalin.ringtonessamsung.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.velvalin.ringtonessamsung.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.velvalin.ringtonessamsung.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.velvalin.ringtonessamsung.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.velvalin.ringtonessamsung.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.velvalin.ringtonessamsung.broadcast.ERROR";

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int resumePosition;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Shared with the screen that set it: currentIndex, playerState and the modes are written
     * straight into it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** Whether the track being prepared starts playing when ready, or waits paused. */
    private boolean autoPlay;
    /**
     * Sent with every state broadcast; a bind or start intent carrying EXTRA_PLAYER_TYPE replaces
     * it, and one without the extra keeps the old value.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Only PLAY uses the index; without the extra it is track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            autoPlay = true;
            // The paused track goes on where it was; any other starts from the beginning.
            if (isPaused() && currentItem.isSameItem(track(index))) {
                playlist.currentIndex = index;
                player.start();
                setState(PlayerState.Playing);
            } else {
                // play() ignores an index outside the playlist, leaving the state as it was.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Cleared even when nothing plays, so a track still Preparing waits paused once ready.
            autoPlay = false;
            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (playlist != null && (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))) {
            // A paused player stays paused on the track it moves to.
            autoPlay = !isPaused();
            if (ACTION_PREVIOUS.equals(action)) {
                playlist.previous();
            } else {
                // The boolean next() returns is ignored here; play() takes whatever index the
                // playlist then holds.
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            play(playlist.currentIndex);
        }
        // With START_NOT_STICKY, the system does not recreate a killed service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Seeking before start, so playback begins at the saved position; zero or below starts at
        // the beginning.
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
        }
        // Cleared after every prepare, so a position applies only to the first track prepared
        // after it was set.
        resumePosition = 0;
        if (autoPlay) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Set so the next track starts on its own once prepared.
        autoPlay = true;
        // When there is no playlist or next() returns false, the player is reset and the state
        // goes to Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.currentIndex);
        } else {
            stop();
        }
    }

    /** Stops, then reports the track that could not be played. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Also called from play() when the source cannot be opened; currentItem is the track
        // play() had just set. Returning true marks the error handled, so MediaPlayer does not
        // call onCompletion after it.
        stop();
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, currentItem.title)));
        return true;
    }

    /** The playlist's track at index, or null. */
    private AudioItem track(int index) {
        // With three tracks, indexes 0 to 2 give a track; -1 or 3 give null.
        return playlist != null && index >= 0 && index < playlist.tracks.size() ? playlist.tracks.get(index) : null;
    }

    /** Makes track index of the playlist the current one and prepares it; nothing without such a track. */
    private void play(int index) {
        AudioItem item = track(index);
        if (item == null) {
            return;
        }
        // The index and current item change before anything can fail, so an error message names
        // this track.
        playlist.currentIndex = index;
        currentItem = item;
        // The listeners are set only once, on the first player; every later track reuses it.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset() returns the player to idle, which setDataSource needs, also after an earlier
        // error or track.
        player.reset();
        setState(PlayerState.Preparing);
        // These broadcasts go out before preparing, so screens show the new track even if its
        // source then fails.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // The asset path joins the playlist's folder and the item's uri, e.g. folder tones
                // and uri a.mp3 give tones/a.mp3; the offset and length select that file inside
                // the APK.
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // An unreadable source is handled like a player error: stop, then an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        if (player != null) {
            // reset() rather than release(), so play() can reuse the player; without a player the
            // state still goes to Stopped.
            player.reset();
        }
        setState(PlayerState.Stopped);
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // Mirrored into the playlist, so whoever holds it sees the state without listening for
            // broadcasts.
            playlist.playerState = state;
        }
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and the getters then report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a track is ready in the player, playing or paused. */
    public boolean hasCurrentTrack() {
        return isPlaying() || isPaused();
    }

    /** True when the current track comes from a web address. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    /** In milliseconds; -1 without a track ready. */
    public int getCurrentPosition() {
        // The player is queried only while it holds a prepared track; before the first track it is
        // null.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 without a track ready. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    /** The current track's title, or "" before the first track. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Seeks only with a prepared track; the broadcast carries the requested position, not
        // where the player lands.
        if (hasCurrentTrack()) {
            player.seekTo(position);
            sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }
}
