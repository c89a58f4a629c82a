package com.velvalin.ringtonessamsung;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio275857 as the user drives it, with the services the app starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio275857Test {
    private static final String FOLDER = "Audio275857/playlist_759964_417767_275857";
    private final ScreenRunner runner = new ScreenRunner();
    private final AudioService audio = runner.service(AudioService.class);
    private HttpServer server;
    private final AtomicInteger asked = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private Audio275857 open() {
        return runner.open(Audio275857.class).get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        runner.run();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A saved playlist for the screen to load: a live stream of a server on this machine, whose
     * status page is the given page, an asset that isn't there and a web track.
     */
    private void saveStreamPlaylist(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "Radio");
        builder.addTracks(new String[] {host + "/;stream.mp3", "lost.wav", host + "/tone.mp3"}, new String[] {"Radio One", "Lost Tone", "Web Tone"},
                new String[] {"Live all day.", "Gone.", "From the web."}, new String[] {"live_stream", "asset", "url"});
        new Playlist.PlaylistFile(builder.build()).save(runner.app, "Audio275857_playlist.json");
    }

    private void writeSettings(int mode) {
        shadowOf(runner.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), runner.app.getPackageName(), mode);
    }

    /** What the open track info dialog shows: the title, then each section shown. */
    private static String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder(text(dialog.findViewById(R.id.title_text)));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
                shown.append(" | ").append(text(dialog.findViewById(id)));
        return shown.toString();
    }

    private String trackInfo(Activity screen, int row) throws Exception {
        runner.contextMenu(screen, row);
        runner.choose("Track info");
        runner.finishTasks();
        String shown = shownTrackInfo();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        return shown;
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenLoaded() {
        ActivityController<Audio275857> first = runner.open(Audio275857.class);
        assertEquals("Bells and Ticks", first.get().getTitle());
        assertEquals(Arrays.asList("Doorbell", "Ticker", "Calm Tone"), runner.rows(first.get()));
        assertEquals(Arrays.asList("Audio275857_PlaylistManager LOAD", "Audio275857_PlaylistManager EXPAND"), runner.ran);
        assertEquals(PlaylistStatus.SAVED, Audio275857_PlaylistManager.getStatus(runner.app));
        first.pause().stop().destroy();
        runner.run();
        runner.ran.clear();

        Audio275857 again = open();
        assertEquals(Arrays.asList("Audio275857_PlaylistManager LOAD"), runner.ran);
        assertEquals(Arrays.asList("Doorbell", "Ticker", "Calm Tone"), runner.rows(again));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() {
        Audio275857 screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals("Calm Tone", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shows(screen, R.id.pause));
        assertFalse(shows(screen, R.id.play));
        idleFor(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseAndTheSeekBar() {
        Audio275857 screen = open();
        click(screen, R.id.play);
        assertEquals("Doorbell", audio.getCurrentItem().title);
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shows(screen, R.id.play));
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idleFor(0);
        assertEquals(1500, audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shows(screen, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayerStopStopsIt() {
        Audio275857 screen = open();
        click(screen, R.id.play);
        click(screen, R.id.prev);
        assertEquals("Calm Tone", audio.getCurrentItem().title);
        assertEquals("Calm Tone", text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("Doorbell", audio.getCurrentItem().title);

        runner.option(screen, R.id.stop);
        runner.run();
        assertTrue(audio.isStopped());
        assertTrue(shows(screen, R.id.play));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuAreKeptAcrossStarts() {
        ActivityController<Audio275857> controller = runner.open(Audio275857.class);
        Audio275857 screen = controller.get();
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        runner.option(screen, R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        Audio275857 again = open();
        assertTrue(runner.menu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(runner.menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        runner.option(again, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void shareRefreshAndGoToCurrentTrackFromTheMenu() {
        Audio275857 screen = open();
        runner.option(screen, R.id.share);
        assertEquals("Listening to Doorbell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(screen, R.id.next);
        runner.option(screen, R.id.share);
        assertEquals("Listening to Ticker", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        runner.ran.clear();
        runner.option(screen, R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));
        runner.run();
        assertEquals(Arrays.asList("Audio275857_PlaylistManager EXPAND"), runner.ran);
        assertNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));

        runner.option(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsALocalTracksTagsAlsoAfterTheScreenIsMadeAnew() throws Exception {
        for (int key : new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR})
            ShadowMediaMetadataRetriever.addMetadata(runner.asset(FOLDER + "/ticker.wav"), key, "Tag " + key);
        ActivityController<Audio275857> controller = runner.open(Audio275857.class);
        runner.contextMenu(controller.get(), 1);
        runner.choose("Track info");
        runner.finishTasks();
        assertEquals("Ticker | Tag 2 | Tag 1 | Tag 8 | Six fast ticks.", shownTrackInfo());
        controller.recreate();
        runner.run();
        assertEquals("Ticker | Tag 2 | Tag 1 | Tag 8 | Six fast ticks.", shownTrackInfo());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAWebTracksTagsOrTheTitleOfAnUnreadableTrack() throws Exception {
        saveStreamPlaylist("<html><body>3,1,9,100,2,128,Song of the Hour</body></html>");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3"),
                METADATA_KEY_ARTIST, "Web Band");
        Audio275857 screen = open();
        assertEquals(Arrays.asList("Radio One", "Lost Tone", "Web Tone"), runner.rows(screen));
        assertEquals("Radio One\n\nSong of the Hour | The stream is on the air\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
                + "Max listeners: 100\nBitrate: 128 kbit/s | Live all day.", trackInfo(screen, 0));
        // New screens: Robolectric prepares a managed dialog only when it makes it.
        assertEquals("Lost Tone | Gone.", trackInfo(open(), 1));
        assertEquals("Web Tone | Web Band | From the web.", trackInfo(open(), 2));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleIsNotAskedAgainAndIsNoSound() throws Exception {
        saveStreamPlaylist("<html><body>Welcome</body></html>");
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio275857 screen = open();
        assertEquals("Radio One | Live all day.", trackInfo(screen, 0));
        trackInfo(screen, 0);
        assertEquals(1, asked.get());

        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        runner.run();
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertFalse(runner.ran.contains("SetRingtoneService"));
    }

    @Test
    public void trackInfoWithoutATrackSaysItCannot() {
        Audio275857 screen = open();
        screen.showDialog(3);
        idleFor(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAfterTheWriteSettingsAndStoragePermissionSteps() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio275857 screen = open();
        runner.contextMenu(screen, 1);
        runner.choose("Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        runner.run();
        assertTrue(runner.ran.contains("SetRingtoneService"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE));

        runner.contextMenu(screen, 0);
        runner.choose("Set as notification sound");
        runner.contextMenu(screen, 2);
        runner.choose("Set as alarm sound");
        runner.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aCancelledWriteSettingsStepOrARefusedStoragePermissionSetsNothing() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio275857 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        runner.contextMenu(screen, 0);
        runner.choose("Set as notification sound");
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        runner.run();
        assertFalse(runner.ran.contains("SetRingtoneService"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareARowFromItsContextMenu() {
        Audio275857 screen = open();
        runner.contextMenu(screen, 2);
        runner.choose("Share");
        assertEquals("Listening to Calm Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPlaylistNextSaysSo() {
        Robolectric.buildActivity(Audio275857.class).setup().get().findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceWithoutAPhoneHasNoRingtone() {
        shadowOf(runner.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                runner.contextMenu(open(), 0));
    }
}
