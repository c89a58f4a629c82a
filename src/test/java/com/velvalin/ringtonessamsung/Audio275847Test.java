package com.velvalin.ringtonessamsung;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.velvalin.ringtonessamsung.ScreenRunner.idleFor;
import static com.velvalin.ringtonessamsung.ScreenRunner.ok;
import static com.velvalin.ringtonessamsung.ScreenRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio275847 as the user drives it, with the services the app starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio275847Test {
    private static final String FOLDER = "Audio275847/playlist_759964_417767_275847";
    private static final String STATUS_PAGE = "<html><body>4,2,7,50,3,64,Hum of the Day</body></html>";
    private final ScreenRunner runner = new ScreenRunner();
    private final AudioService audio = runner.service(AudioService.class);

    @After
    public void stopServer() {
        runner.stopServer();
    }

    private Audio275847 open() {
        return runner.open(Audio275847.class).get();
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenLoaded() {
        ActivityController<Audio275847> first = runner.open(Audio275847.class);
        assertEquals("Tones and Hums", first.get().getTitle());
        assertEquals(Arrays.asList("Rising Tones", "Quick Pulse", "Soft Hum"), runner.rows(first.get()));
        assertEquals(Arrays.asList("Audio275847_PlaylistManager LOAD", "Audio275847_PlaylistManager EXPAND"), runner.ran);
        first.pause().stop().destroy();
        runner.run();
        runner.ran.clear();

        Audio275847 again = open();
        assertEquals(Arrays.asList("Audio275847_PlaylistManager LOAD", "Audio275847_PlaylistManager SAVE"), runner.ran);
        assertEquals(Arrays.asList("Rising Tones", "Quick Pulse", "Soft Hum"), runner.rows(again));
    }

    @Test
    public void aTappedRowPlaysPausesSeeksMovesAndStops() {
        Audio275847 screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals("Quick Pulse", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:02", text(screen.findViewById(R.id.time_total)));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        idleFor(1000);
        assertEquals("0:01", text(screen.findViewById(R.id.time_current)));

        runner.click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idleFor(0);
        assertEquals(1500, audio.getCurrentPosition());

        runner.click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Quick Pulse", audio.getCurrentItem().title);
        runner.click(screen, R.id.next);
        assertEquals("Soft Hum", text(screen.findViewById(R.id.track_title)));
        runner.click(screen, R.id.prev);
        assertEquals("Quick Pulse", audio.getCurrentItem().title);

        runner.option(screen, R.id.stop);
        runner.run();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen.findViewById(R.id.time_current)));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuAreKeptAcrossStarts() {
        ActivityController<Audio275847> controller = runner.open(Audio275847.class);
        Audio275847 screen = controller.get();
        runner.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        runner.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        runner.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        runner.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        runner.option(screen, R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        Audio275847 again = open();
        assertTrue(runner.menu(again).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(runner.menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        runner.option(again, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void shareFromTheMenuAndARowRefreshAndGoToCurrentTrack() {
        Audio275847 screen = open();
        runner.option(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Rising Tones", share.getStringExtra(Intent.EXTRA_TEXT));
        runner.contextMenu(screen, 2);
        runner.choose("Share");
        assertEquals("Listening to Soft Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        runner.ran.clear();
        runner.option(screen, R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));
        runner.run();
        assertEquals(Arrays.asList("Audio275847_PlaylistManager EXPAND"), runner.ran);
        assertNull(MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh)));

        runner.option(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsALocalTracksTags() throws Exception {
        for (int key : new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR})
            ShadowMediaMetadataRetriever.addMetadata(runner.asset(FOLDER + "/soft_hum.wav"), key, "Tag " + key);
        assertEquals("Soft Hum | Tag 2 | Tag 1 | Tag 8 | A steady low hum.", runner.trackInfo(open(), 2));
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrJustTheTitleOfAnUnreadableTrack() throws Exception {
        runner.saveStreamPlaylist("Audio275847", STATUS_PAGE);
        Audio275847 screen = open();
        assertEquals(Arrays.asList("Radio One", "Lost Tone"), runner.rows(screen));
        assertEquals("Radio One\n\nHum of the Day | The stream is on the air\nListeners: 4 (3 unique)\nPeak listeners: 7\n"
                + "Max listeners: 50\nBitrate: 64 kbit/s | Live all day.", runner.trackInfo(screen, 0));
        // A new screen: Robolectric prepares a managed dialog only when it makes it.
        assertEquals("Lost Tone | Gone.", runner.trackInfo(open(), 1));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        runner.saveStreamPlaylist("Audio275847", "<html><body>Welcome</body></html>");
        Audio275847 screen = open();
        assertEquals("Radio One | Live all day.", runner.trackInfo(screen, 0));
        runner.trackInfo(screen, 0);
        assertEquals(1, runner.statusAsked.get());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        runner.writeSettings(AppOpsManager.MODE_ERRORED);
        // The user was asked for storage before, so the reason comes first.
        shadowOf(runner.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio275847 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as ringtone");
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        runner.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ok();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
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
    public void aRefusedStoragePermissionSetsNothing() {
        Audio275847 screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as notification sound");
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        runner.run();
        assertFalse(runner.ran.contains("SetRingtoneService"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamOrATrackWithoutStorageIsNoSound() throws Exception {
        runner.saveStreamPlaylist("Audio275847", STATUS_PAGE);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio275847 screen = open();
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
    public void aDeviceWithoutAPhoneHasNoRingtone() {
        shadowOf(runner.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                runner.contextMenu(open(), 0));
    }

    @Test
    public void withoutAPlaylistPreviousAndNextSaySo() {
        Audio275847 screen = Robolectric.buildActivity(Audio275847.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
