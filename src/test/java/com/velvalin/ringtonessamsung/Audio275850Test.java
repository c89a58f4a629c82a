package com.velvalin.ringtonessamsung;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.velvalin.ringtonessamsung.ScreenRunner.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import java.util.Arrays;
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

/** Audio275850 as the user drives it, with the services the app starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio275850Test {
    private static final String FOLDER = "Audio275850/playlist_759964_417767_275850";
    private static final String STATUS_PAGE = "<html><body>5,1,7,50,4,64,Ping Song</body></html>";
    private final ScreenRunner runner = new ScreenRunner();
    private final AudioService audio = runner.service(AudioService.class);

    @After
    public void stopServer() {
        runner.stopServer();
    }

    private Audio275850 open() {
        return runner.open(Audio275850.class).get();
    }

    private static String text(Activity screen, int id) {
        return ScreenRunner.text(screen.findViewById(id));
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenLoaded() {
        ActivityController<Audio275850> first = runner.open(Audio275850.class);
        assertEquals("Alarms and Pings", first.get().getTitle());
        assertEquals(Arrays.asList("Morning Alarm", "Two Notes", "Short Ping"), runner.rows(first.get()));
        assertEquals(Arrays.asList("Audio275850_PlaylistManager LOAD", "Audio275850_PlaylistManager EXPAND"), runner.ran);
        first.pause().stop().destroy();
        runner.run();
        runner.ran.clear();

        Audio275850 again = open();
        assertEquals(Arrays.asList("Audio275850_PlaylistManager LOAD", "Audio275850_PlaylistManager SAVE"), runner.ran);
        assertEquals(Arrays.asList("Morning Alarm", "Two Notes", "Short Ping"), runner.rows(again));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() {
        Audio275850 screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals("Short Ping", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shows(screen, R.id.pause));
        assertFalse(shows(screen, R.id.play));
        idleFor(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseAndTheSeekBar() {
        Audio275850 screen = open();
        runner.click(screen, R.id.play);
        assertEquals("Morning Alarm", audio.getCurrentItem().title);
        runner.click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shows(screen, R.id.play));
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        idleFor(0);
        assertEquals(1200, audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
        runner.click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shows(screen, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayerStopStopsIt() {
        Audio275850 screen = open();
        runner.click(screen, R.id.play);
        runner.click(screen, R.id.next);
        assertEquals("Two Notes", audio.getCurrentItem().title);
        assertEquals("Two Notes", text(screen, R.id.track_title));
        runner.click(screen, R.id.prev);
        assertEquals("Morning Alarm", audio.getCurrentItem().title);

        runner.option(screen, R.id.stop);
        runner.run();
        assertTrue(audio.isStopped());
        assertTrue(shows(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuAreKeptAcrossStarts() {
        ActivityController<Audio275850> controller = runner.open(Audio275850.class);
        Audio275850 screen = controller.get();
        runner.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        runner.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        runner.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        runner.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        runner.option(screen, R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        Audio275850 again = open();
        assertTrue(runner.menu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(runner.menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        runner.option(again, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void shareRefreshAndGoToCurrentTrackFromTheMenu() {
        Audio275850 screen = open();
        runner.click(screen, R.id.play);
        runner.option(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Alarm", share.getStringExtra(Intent.EXTRA_TEXT));

        runner.ran.clear();
        runner.option(screen, R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));
        runner.run();
        assertEquals("Audio275850_PlaylistManager EXPAND", runner.ran.get(0));
        assertNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));
        assertTrue(audio.isPlaying());

        runner.option(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsALocalTracksTags() throws Exception {
        for (int key : new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR})
            ShadowMediaMetadataRetriever.addMetadata(runner.asset(FOLDER + "/two_notes.wav"), key, "Tag " + key);
        assertEquals("Two Notes | Tag 2 | Tag 1 | Tag 8 | A high note, then a low one.", runner.trackInfo(open(), 1));
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrJustTheTitleOfAnUnreadableTrack() throws Exception {
        runner.saveStreamPlaylist("Audio275850", STATUS_PAGE);
        Audio275850 screen = open();
        assertEquals(Arrays.asList("Radio One", "Lost Tone"), runner.rows(screen));
        assertEquals("Radio One\n\nPing Song | The stream is on the air\nListeners: 5 (4 unique)\nPeak listeners: 7\n"
                + "Max listeners: 50\nBitrate: 64 kbit/s | Live all day.", runner.trackInfo(screen, 0));
        // A new screen: Robolectric prepares a managed dialog only when it makes it.
        assertEquals("Lost Tone | Gone.", runner.trackInfo(open(), 1));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        runner.saveStreamPlaylist("Audio275850", "<html><body>Welcome</body></html>");
        Audio275850 screen = open();
        assertEquals("Radio One | Live all day.", runner.trackInfo(screen, 0));
        runner.trackInfo(screen, 0);
        assertEquals(1, runner.statusAsked.get());
    }

    @Test
    public void trackInfoWithoutAChosenTrackSaysSo() {
        Audio275850 screen = open();
        screen.showDialog(3);
        idleFor(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAfterTheWriteSettingsAndStoragePermissionSteps() {
        runner.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio275850 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        runner.writeSettings(AppOpsManager.MODE_ALLOWED);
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
    public void refusedPermissionsSetNothing() {
        runner.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio275850 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        runner.writeSettings(AppOpsManager.MODE_ALLOWED);
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        runner.run();
        assertFalse(runner.ran.contains("SetRingtoneService"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsNoSound() throws Exception {
        runner.saveStreamPlaylist("Audio275850", STATUS_PAGE);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio275850 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        runner.contextMenu(screen, 1);
        runner.choose("Set as alarm sound");
        assertEquals("Unable to set the alarm sound: there is no storage", ShadowToast.getTextOfLatestToast());
        runner.run();
        assertFalse(runner.ran.contains("SetRingtoneService"));
    }

    @Test
    public void aDeviceWithoutAPhoneHasNoRingtone() {
        shadowOf(runner.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                runner.contextMenu(open(), 0));
    }

    @Test
    public void shareARowFromItsContextMenu() {
        Audio275850 screen = open();
        runner.contextMenu(screen, 1);
        runner.choose("Share");
        assertEquals("Listening to Two Notes", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPlaylistNextAndPreviousSaySo() {
        Audio275850 screen = Robolectric.buildActivity(Audio275850.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
