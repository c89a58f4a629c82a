/*
 * Drives AudioService without a screen, against Robolectric's shadow MediaPlayer. bind() builds a
 * three-track playlist from string arrays, registers a 3000 ms duration for each track's asset,
 * then binds and configures the service. Each test sends actions through start(), advances the
 * main looper so tracks prepare and end, and reads the service's broadcasts back as compact
 * strings through broadcasts() or states(). Both readers clear the recorded broadcasts, so each
 * assertion sees only what happened since the previous read.
 */
package com.velvalin.ringtonessamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as a screen drives it: bound, handed a playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.velvalin.ringtonessamsung.";
    private static final int DURATION = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in bind(), in creation order, so index 0 is the first
     * MediaPlayer the service makes in a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Playlist playlist;
    private AudioService service;

    /** The shipped playlist of Audio275844, built as its manager builds it, with media info for each track. */
    @Before
    public void bind() throws Exception {
        Resources res = app.getResources();
        // Collected in the order addTracks takes them: files, titles, descriptions, types.
        List<String[]> values = new ArrayList<>();
        for (String name : Arrays.asList("files", "titles", "descriptions", "types")) {
            values.add(res.getStringArray(res.getIdentifier("Audio275844_track_" + name, "array", app.getPackageName())));
        }
        playlist = new Playlist.PlaylistBuilder("Audio275844/playlist_759964_417767_275844", "Audio275844")
                .addTracks(values.get(0), values.get(1), values.get(2), values.get(3)).build();
        // The service opens each asset anew, so its data source is told by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A zero preparation delay means a track prepares as soon as the looper idles and ends
        // after 3000 ms of idling.
        for (int i = 0; i < playlist.tracks.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(source(i), new MediaInfo(DURATION, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // The binder's reference gives back the service instance itself, which the tests then
        // drive as a bound screen would.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        // Set before any action is sent, so every test starts from the same position and autoplay
        // setting.
        service.resumePosition = 0;
        service.setAutoPlay(false);
    }

    private DataSource source(int track) throws Exception {
        // Opens the asset as the service does, from the playlist folder plus the track's uri, so
        // the DataSource built here is the key the service's player looks up.
        try (AssetFileDescriptor file = app.getAssets().openFd(playlist.folder + "/" + playlist.tracks.get(track).uri)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    /** Starts an action as the screens do, then lets the main thread run for the given time. */
    private void start(String action, int index, long millis) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves out both the track index and the player type, as for next,
        // previous and pause, which act on the current track.
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        }
        // Flags are 0 and the start id is 1 for every call; idling 0 ms then runs only what is
        // already due, without letting a track reach its end.
        service.onStartCommand(intent, 0, 1);
        idle(millis);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts sent since the last call, each with its extra. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry the default category; one without it fails the test here.
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
            // Builds strings such as "STATE_CHANGED Preparing 0": the action without its prefix,
            // then the state and player type (-1 if absent), then any now-playing text or error
            // message, then any seek position.
            String name = i.getAction().replace(PREFIX + "broadcast.", "");
            if (i.hasExtra(PREFIX + "extra.STATE")) {
                name += " " + i.getStringExtra(PREFIX + "extra.STATE") + " " + i.getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1);
            }
            for (String extra : Arrays.asList("NOW_PLAYING_TEXT", "ERROR_MESSAGE")) {
                if (i.hasExtra(PREFIX + "extra." + extra)) {
                    name += " " + i.getStringExtra(PREFIX + "extra." + extra);
                }
            }
            if (i.hasExtra(PREFIX + "extra.SEEK_POSITION")) {
                name += " " + i.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
            }
            sent.add(name);
        }
        // Clearing means the next call reports only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /** The states and titles of the broadcasts since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String b : broadcasts()) {
            if (b.startsWith("STATE_CHANGED")) {
                // The second word is the state, e.g. "Playing".
                states.add(b.split(" ")[1]);
            } else if (b.startsWith("NOW_PLAYING_TEXT_CHANGED")) {
                // Titles can contain spaces, as "Bright Chime" does, so everything after the first
                // space is kept rather than split.
                states.add(b.substring(b.indexOf(' ') + 1));
            }
        }
        return states;
    }

    @Test
    public void nextAndPreviousMoveAndWrapAndKeepAPausedPlayerPaused() {
        // The tracks are Bright Chime, Double Beep and Low Bell at indexes 0 to 2. Play 0, next
        // gives 1, previous gives 0, previous again wraps to 2, and next wraps back to 0.
        start(service.getPlayAction(), 0, 0);
        start(service.getNextAction(), -1, 0);
        assertEquals(1, playlist.currentIndex);
        start(service.getPreviousAction(), -1, 0);
        start(service.getPreviousAction(), -1, 0);
        assertEquals(2, playlist.currentIndex);
        start(service.getNextAction(), -1, 0);
        // Every move while playing goes through Preparing, then the new title, then Playing.
        assertEquals(Arrays.asList("Preparing", "Bright Chime", "Playing", "Preparing", "Double Beep", "Playing",
                "Preparing", "Bright Chime", "Playing", "Preparing", "Low Bell", "Playing", "Preparing", "Bright Chime", "Playing"), states());
        start(service.getPauseAction(), -1, 0);
        // Next while paused prepares the new track but ends Paused rather than Playing.
        start(service.getNextAction(), -1, 0);
        assertEquals(Arrays.asList("Paused", "Preparing", "Double Beep", "Paused"), states());
    }

    /** Plays track first, then lets the tracks end until the player stops or plays limit tracks; says which played. */
    private List<String> playToTheEnd(int first, int limit) {
        start(service.getPlayAction(), first, 0);
        // Each pass idles one track length so the current track ends. With limit n, at most n
        // tracks start, and the loop stops early once the service reports stopped.
        for (int i = 1; i < limit && !service.isStopped(); i++) {
            idle(DURATION);
        }
        List<String> titles = new ArrayList<>();
        for (String s : states()) {
            // Keeps titles and any other state, so a final "Stopped" shows where playback ended.
            if (!Arrays.asList("Preparing", "Playing").contains(s)) {
                titles.add(s);
            }
        }
        return titles;
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF from index 1 plays Double Beep, then Low Bell, then stops at the end of the list
        // instead of wrapping.
        assertEquals(Arrays.asList("Double Beep", "Low Bell", "Stopped"), playToTheEnd(1, 5));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays Low Bell; limit 3 allows two track ends, so Low Bell plays three
        // times.
        assertEquals(Arrays.asList("Low Bell", "Low Bell", "Low Bell"), playToTheEnd(2, 3));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index to 0: Low Bell, Bright Chime, Double Beep, Low
        // Bell.
        assertEquals(Arrays.asList("Low Bell", "Bright Chime", "Double Beep", "Low Bell"), playToTheEnd(2, 4));
    }

    @Test
    public void shuffledEveryTrackPlaysOnceFromTheCurrentOne() {
        // As a screen turns shuffle on: set the mode, then shuffle.
        playlist.currentIndex = 1;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> played = playToTheEnd(1, 5);
        // Three tracks and then the stop: the current track plays first, and "Stopped" is the
        // fourth entry.
        assertEquals(Arrays.asList("Double Beep", "Stopped"), Arrays.asList(played.get(0), played.get(3)));
        // Sorting hides the shuffled order while still checking that each title appears exactly
        // once; "Stopped" sorts last.
        assertEquals(Arrays.asList("Bright Chime", "Double Beep", "Low Bell", "Stopped"), sorted(played));
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    @Test
    public void aTrackThatFailsToPrepareGivesAnError() throws Exception {
        // Registers track 1's source again, replacing the entry from bind(), with a preparation
        // delay of -1. The player is left preparing, so the test invokes the error listener
        // itself.
        ShadowMediaPlayer.addMediaInfo(source(1), new MediaInfo(DURATION, -1));
        start(service.getPlayAction(), 1, 0);
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        idle(DURATION);
        // The failure becomes Stopped followed by an ERROR naming the track's title, with no
        // Playing in between.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing 0", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Double Beep",
                "STATE_CHANGED Stopped 0", "ERROR Unable to play Double Beep"), broadcasts());
        assertTrue(service.isStopped());
    }
}
