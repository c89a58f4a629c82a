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
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio275853 as the user drives it, with the services the app starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio275853Test {
    private static final String FOLDER = "Audio275853/playlist_759964_417767_275853";
    private static final String MANAGER = "com.velvalin.ringtonessamsung.Audio275853.PlaylistManager.";
    private final ScreenRunner runner = new ScreenRunner();
    private final AudioService audio = runner.service(AudioService.class);
    private HttpServer server;
    private final AtomicInteger asked = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private Audio275853 open() {
        return runner.open(Audio275853.class).get();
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

    /** A saved playlist: a live stream of a server on this machine that serves the page, and a missing asset. */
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
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "Radio");
        builder.addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "lost.wav"},
                new String[] {"Radio One", "Lost Tone"}, new String[] {"Live all day.", "Gone."}, new String[] {"live_stream", "asset"});
        new Playlist.PlaylistFile(builder.build()).save(runner.app, "Audio275853_playlist.json");
    }

    private void writeSettings(int mode) {
        shadowOf(runner.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), runner.app.getPackageName(), mode);
    }

    /** Chooses Track info on the row and gives what the dialog shows, its shown parts joined by " | ". */
    private String trackInfo(Activity screen, int row) throws Exception {
        runner.contextMenu(screen, row);
        runner.choose("Track info");
        runner.finishTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder(text(dialog.findViewById(R.id.title_text)));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
                shown.append(" | ").append(text(dialog.findViewById(id)));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        return shown.toString();
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenLoaded() {
        ActivityController<Audio275853> first = runner.open(Audio275853.class);
        assertEquals(Arrays.asList("Falling Tones", "Triple Beep", "Long Tone"), runner.rows(first.get()));
        assertEquals(Arrays.asList("Audio275853_PlaylistManager LOAD", "Audio275853_PlaylistManager EXPAND"), runner.ran);
        assertEquals("Beeps and Tones", first.get().getTitle());
        first.pause().stop().destroy();
        runner.run();
        runner.ran.clear();

        Audio275853 again = open();
        assertEquals(Arrays.asList("Audio275853_PlaylistManager LOAD", "Audio275853_PlaylistManager SAVE"), runner.ran);
        assertEquals(Arrays.asList("Falling Tones", "Triple Beep", "Long Tone"), runner.rows(again));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() {
        Audio275853 screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals("Long Tone", audio.getCurrentItem().title);
        assertEquals("Long Tone", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shows(screen, R.id.pause));
        assertFalse(shows(screen, R.id.play));
        idleFor(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseAndTheSeekBar() {
        Audio275853 screen = open();
        click(screen, R.id.play);
        assertEquals("Falling Tones", audio.getCurrentItem().title);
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
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayerStopStopsIt() {
        Audio275853 screen = open();
        click(screen, R.id.play);
        click(screen, R.id.next);
        assertEquals("Triple Beep", audio.getCurrentItem().title);
        assertEquals("Triple Beep", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Falling Tones", audio.getCurrentItem().title);

        runner.option(screen, R.id.stop);
        runner.run();
        assertTrue(audio.isStopped());
        assertTrue(shows(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuAreKeptAcrossStarts() {
        ActivityController<Audio275853> controller = runner.open(Audio275853.class);
        Audio275853 screen = controller.get();
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        runner.option(screen, R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        Audio275853 again = open();
        assertTrue(runner.menu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(runner.menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        runner.option(again, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(again, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void shareRefreshAndGoToCurrentTrackFromTheMenu() {
        Audio275853 screen = open();
        runner.option(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Falling Tones", share.getStringExtra(Intent.EXTRA_TEXT));
        click(screen, R.id.play);
        runner.option(screen, R.id.share);
        assertEquals("Listening to Falling Tones", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        runner.ran.clear();
        runner.option(screen, R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));
        runner.run();
        assertEquals(Arrays.asList("Audio275853_PlaylistManager EXPAND"), runner.ran);
        assertNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));

        runner.option(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedExpansionStopsTheRefreshSpinner() {
        Audio275853 screen = open();
        runner.option(screen, R.id.refresh);
        screen.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
        idleFor(0);
        assertNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));
    }

    @Test
    public void trackInfoShowsALocalTracksTags() throws Exception {
        for (int key : new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR})
            ShadowMediaMetadataRetriever.addMetadata(runner.asset(FOLDER + "/triple_beep.wav"), key, "Tag " + key);
        assertEquals("Triple Beep | Tag 2 | Tag 1 | Tag 8 | Three short beeps.", trackInfo(open(), 1));
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrJustTheTitleOfAnUnreadableTrack() throws Exception {
        saveStreamPlaylist("<html><body>3,1,9,100,2,128,Song of the Hour</body></html>");
        Audio275853 screen = open();
        assertEquals("Radio One\n\nSong of the Hour | The stream is on the air\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
                + "Max listeners: 100\nBitrate: 128 kbit/s | Live all day.", trackInfo(screen, 0));
        // A new screen: Robolectric prepares a managed dialog only when it makes it.
        assertEquals("Lost Tone | Gone.", trackInfo(open(), 1));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        saveStreamPlaylist("<html><body>Welcome</body></html>");
        Audio275853 screen = open();
        assertEquals("Radio One | Live all day.", trackInfo(screen, 0));
        trackInfo(screen, 0);
        assertEquals(1, asked.get());
    }

    @Test
    public void setAsRingtoneAfterTheWriteSettingsAndStoragePermissionSteps() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio275853 screen = open();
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

        runner.contextMenu(screen, 1);
        runner.choose("Set as notification sound");
        runner.contextMenu(screen, 2);
        runner.choose("Set as alarm sound");
        runner.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRefusedWriteSettingsOrStoragePermissionSetsNothing() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio275853 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        runner.contextMenu(screen, 0);
        runner.choose("Set as notification sound");
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        runner.run();
        assertFalse(runner.ran.contains("SetRingtoneService"));
    }

    @Test
    public void withoutStorageOrForALiveStreamNoSoundIsSet() throws Exception {
        saveStreamPlaylist("<html><body>Welcome</body></html>");
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio275853 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        runner.contextMenu(screen, 1);
        runner.choose("Set as notification sound");
        assertEquals("Unable to set the notification sound: there is no storage", ShadowToast.getTextOfLatestToast());
        runner.run();
        assertFalse(runner.ran.contains("SetRingtoneService"));
    }

    @Test
    public void shareARowFromItsContextMenu() {
        Audio275853 screen = open();
        runner.contextMenu(screen, 2);
        runner.choose("Share");
        assertEquals("Listening to Long Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPlaylistNextAndPreviousSaySo() {
        Audio275853 screen = Robolectric.buildActivity(Audio275853.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceWithoutAPhoneHasNoRingtone() {
        shadowOf(runner.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                runner.contextMenu(open(), 0));
    }
}
