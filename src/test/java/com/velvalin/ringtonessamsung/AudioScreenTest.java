/*
 * Runs every test once for each of the six screens listed by screens(), each row naming the
 * screen's class, a reader for its playlist manager's saved status, whether reopening saves the
 * loaded playlist again, its title and its three rows. ScreenRunner opens the screens, runs the
 * services they start and records their names in ran, and drives clicks, menus and dialogs. Tests
 * then check the player service, toasts, started activities and the device's default sounds.
 * Queued work only happens when a test calls runner.run, idleFor or finishTasks, so each assertion
 * follows one of these.
 */
package com.velvalin.ringtonessamsung;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.velvalin.ringtonessamsung.ScreenRunner.idleFor;
import static com.velvalin.ringtonessamsung.ScreenRunner.ok;
import static com.velvalin.ringtonessamsung.ScreenRunner.shows;
import static com.velvalin.ringtonessamsung.ScreenRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each of the six screens as the user drives it, with the services the app starts and binds: the
 * jobs they all have, each through the screen's own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Comma-separated stream status; the expected track info further down shows 3 as listeners, 9
     * as peak, 100 as maximum, 2 as unique listeners, 128 as bitrate and the last field as the
     * song.
     */
    private static final String STATUS_PAGE = "<html><body>3,1,9,100,2,128,Song of the Hour</body></html>";

    /** The screen's name, its manager's status, whether a loaded playlist is saved again, its title, rows, and the last row's file and description. */
    private static Object[] screen(String name, Function<ContextWrapper, PlaylistStatus> status, boolean savesLoaded, String title,
            String first, String second, String third, String thirdFile, String thirdDescription) {
        // The three titles become one list so they can be compared with the rows a screen shows,
        // in order.
        return new Object[] {name, status, savesLoaded, title, Arrays.asList(first, second, third), thirdFile, thirdDescription};
    }

    /**
     * {0} names each run after its screen, so a failure says which screen it was.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                screen("Audio275844", Audio275844_PlaylistManager::getStatus, true, "Chimes and Bells",
                        "Bright Chime", "Double Beep", "Low Bell", "low_bell.wav", "One low, soft note."),
                screen("Audio275847", Audio275847_PlaylistManager::getStatus, true, "Tones and Hums",
                        "Rising Tones", "Quick Pulse", "Soft Hum", "soft_hum.wav", "A steady low hum."),
                screen("Audio275850", Audio275850_PlaylistManager::getStatus, true, "Alarms and Pings",
                        "Morning Alarm", "Two Notes", "Short Ping", "short_ping.wav", "One short, high ping."),
                screen("Audio275853", Audio275853_PlaylistManager::readStatus, true, "Beeps and Tones",
                        "Falling Tones", "Triple Beep", "Long Tone", "long_tone.wav", "One even middle note."),
                screen("Audio275855", Audio275855_PlaylistManager::readStatus, true, "Pulses and Chords",
                        "High Ping", "Slow Pulse", "Warm Chord", "warm_chord.wav", "Three notes sounded together."),
                screen("Audio275857", Audio275857_PlaylistManager::getStatus, false, "Bells and Ticks",
                        "Doorbell", "Ticker", "Calm Tone", "calm_tone.wav", "A quiet, gentle note."));
    }

    private final String name;
    private final Class<? extends Activity> type;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final boolean savesLoaded;
    private final String title;
    private final List<String> rows;
    private final String thirdFile;
    private final String thirdDescription;
    private final ScreenRunner runner = new ScreenRunner();
    private final AudioService audio = runner.service(AudioService.class);

    public AudioScreenTest(String name, Function<ContextWrapper, PlaylistStatus> status, boolean savesLoaded, String title,
            List<String> rows, String thirdFile, String thirdDescription) throws ClassNotFoundException {
        this.name = name;
        // The screen's class is found by joining this package's name with the screen name, so each
        // name must match an Activity class in the package.
        this.type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        this.status = status;
        this.savesLoaded = savesLoaded;
        this.title = title;
        this.rows = rows;
        this.thirdFile = thirdFile;
        this.thirdDescription = thirdDescription;
    }

    @After
    public void stopServer() {
        runner.stopServer();
    }

    private Activity open() {
        return runner.open(type).get();
    }

    private String manager(String action) {
        // Builds the label runner.ran holds for a playlist manager run, for example
        // "Audio275844_PlaylistManager LOAD".
        return name + "_PlaylistManager " + action;
    }

    private Uri sound(int type) {
        // Null while no default sound of that type has been set.
        return RingtoneManager.getActualDefaultRingtoneUri(runner.app, type);
    }

    private String shared(Activity screen) {
        // Takes the next activity the screen started, which must exist, and returns the text it
        // was asked to share.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private View refreshSpinner(Activity screen) {
        // Not null while a refresh is running and null once it ends, as the refresh tests check.
        return MenuItemCompat.getActionView(runner.menu(screen).findItem(R.id.refresh));
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenLoaded() {
        ActivityController<? extends Activity> first = runner.open(type);
        assertEquals(title, first.get().getTitle());
        assertEquals(rows, runner.rows(first.get()));
        // A first open loads the playlist, then expands it, and leaves the manager's status at
        // SAVED.
        assertEquals(Arrays.asList(manager("LOAD"), manager("EXPAND")), runner.ran);
        assertEquals(PlaylistStatus.SAVED, status.apply(runner.app));
        first.pause().stop().destroy();
        // Runs what the destroyed screen left queued, and clearing ran afterwards leaves only the
        // second open's runs to compare.
        runner.run();
        runner.ran.clear();

        Activity again = open();
        // On a second open every screen loads the saved playlist; all but Audio275857 also save it
        // again.
        assertEquals(savesLoaded ? Arrays.asList(manager("LOAD"), manager("SAVE")) : Arrays.asList(manager("LOAD")), runner.ran);
        assertEquals(rows, runner.rows(again));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() {
        Activity screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runner.run();
        assertTrue(audio.isPlaying());
        assertEquals(rows.get(1), audio.getCurrentItem().title);
        assertEquals(rows.get(1), text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shows(screen, R.id.pause));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After one second of play the current time reads 0:01.
        idleFor(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseAndTheSeekBar() {
        Activity screen = open();
        runner.click(screen, R.id.play);
        assertEquals(rows.get(0), audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());

        runner.click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shows(screen, R.id.play));
        // After 500 ms paused the current time is hidden; it is shown again once play resumes.
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user would, with fromUser true, so the player seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idleFor(0);
        assertEquals(1500, audio.getCurrentPosition());
        // 1500 ms shows as 0:01, because only whole seconds are shown.
        assertEquals("0:01", text(screen, R.id.time_current));

        runner.click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(rows.get(0), audio.getCurrentItem().title);
        assertTrue(shows(screen, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayerRoundTheListStopStopsIt() {
        Activity screen = open();
        runner.click(screen, R.id.play);
        // Previous from the first row wraps round to the last, and next from the last wraps back
        // to the first.
        runner.click(screen, R.id.prev);
        assertEquals(rows.get(2), audio.getCurrentItem().title);
        assertEquals(rows.get(2), text(screen, R.id.track_title));
        runner.click(screen, R.id.next);
        assertEquals(rows.get(0), audio.getCurrentItem().title);
        runner.click(screen, R.id.next);
        assertEquals(rows.get(1), audio.getCurrentItem().title);
        assertEquals(rows.get(1), text(screen, R.id.track_title));
        runner.click(screen, R.id.prev);
        assertEquals(rows.get(0), audio.getCurrentItem().title);

        // Stop from the options menu stops the player, resets the time to 0:00 and blanks the
        // title.
        runner.option(screen, R.id.stop);
        runner.run();
        assertTrue(audio.isStopped());
        assertTrue(shows(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuAreKeptAcrossStarts() {
        ActivityController<? extends Activity> controller = runner.open(type);
        Activity screen = controller.get();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Starting from off, each tap on the repeat indicator moves to the next mode and says so
        // in a toast: one track, all tracks, then off.
        for (int i = 0; i < 3; i++) {
            runner.click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        runner.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        runner.option(screen, R.id.repeat_mode_all);
        runner.option(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        // Each mode picked from the menu must survive closing and reopening the screen, along with
        // the shuffle turned on above.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all};
        for (int i = 0; i < 2; i++) {
            runner.option(controller.get(), items[i]);
            controller.pause().stop().destroy();
            controller = runner.open(type);
            assertTrue(runner.menu(controller.get()).findItem(items[i]).isChecked());
            assertTrue(runner.menu(controller.get()).findItem(R.id.shuffle_mode_on).isChecked());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        runner.option(controller.get(), R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Tapping the shuffle indicator turns shuffle back on after the menu turned it off.
        runner.click(controller.get(), R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void shareTheChosenOrPlayingTrackRefreshWhilePlayingAndGoToCurrentTrack() {
        Activity screen = open();
        // With nothing playing, share names the selected track: the first row at first, and the
        // second after next is pressed.
        runner.option(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + rows.get(0), share.getStringExtra(Intent.EXTRA_TEXT));
        runner.click(screen, R.id.next);
        runner.option(screen, R.id.share);
        assertEquals("Listening to " + rows.get(1), shared(screen));
        runner.click(screen, R.id.play);
        runner.option(screen, R.id.share);
        assertEquals("Listening to " + rows.get(1), shared(screen));

        runner.ran.clear();
        // A refresh while playing only expands the playlist again, shows the spinner until that
        // ends and keeps the track playing.
        runner.option(screen, R.id.refresh);
        assertNotNull(refreshSpinner(screen));
        runner.run();
        assertEquals(Arrays.asList(manager("EXPAND")), runner.ran);
        assertNull(refreshSpinner(screen));
        assertTrue(audio.isPlaying());

        runner.option(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedExpansionStopsTheRefreshSpinner() {
        Activity screen = open();
        runner.option(screen, R.id.refresh);
        // A hand-made ERROR broadcast with ERROR_EXPANDING stands for an expansion that failed; it
        // must still stop the spinner.
        screen.sendBroadcast(new Intent("com.velvalin.ringtonessamsung." + name + ".PlaylistManager.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
        idleFor(0);
        assertNull(refreshSpinner(screen));
    }

    @Test
    public void trackInfoShowsALocalTracksTagsAlsoAfterTheScreenIsMadeAnew() throws Exception {
        // Drops the first five characters of the name, so Audio275844 gives the folder
        // Audio275844/playlist_759964_417767_275844.
        String folder = name + "/playlist_759964_417767_" + name.substring(5);
        // The artist, album and year keys are 2, 1 and 8, so each tag's text names its key.
        for (int key : new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR})
            ShadowMediaMetadataRetriever.addMetadata(runner.asset(folder + "/" + thirdFile), key, "Tag " + key);
        ActivityController<? extends Activity> controller = runner.open(type);
        runner.contextMenu(controller.get(), 2);
        runner.choose("Track info");
        runner.finishTasks();
        // The expected info puts the title first, then artist, album and year, then the row's
        // description.
        String shown = rows.get(2) + " | Tag 2 | Tag 1 | Tag 8 | " + thirdDescription;
        assertEquals(shown, ScreenRunner.shownTrackInfo());
        // Making the screen anew must show the same info again once queued work has run.
        controller.recreate();
        runner.run();
        assertEquals(shown, ScreenRunner.shownTrackInfo());
    }

    @Test
    public void aLookupPendingWhenTheScreenIsMadeAnewEndsInTheTrackInfo() throws Exception {
        ActivityController<? extends Activity> controller = runner.open(type);
        runner.contextMenu(controller.get(), 2);
        // The lookup waits behind this until the screen is made anew.
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor, so the lookup started by the choice below waits
        // until busy is counted down after recreate.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        runner.choose("Track info");
        controller.recreate();
        // Android prepares the restored progress dialog before the playlist loads; Robolectric leaves it to the test.
        controller.get().showDialog(3);
        // Released only after the new screen and its dialog exist, so the lookup finishes against
        // the new screen.
        busy.countDown();
        runner.run();
        runner.finishTasks();
        assertTrue(ScreenRunner.shownTrackInfo().startsWith(rows.get(2)));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAWebTracksTagsOrTheTitleOfAnUnreadableTrack() throws Exception {
        // Saves a playlist for this screen whose stream row points at a status page answering with
        // the given HTML.
        runner.saveStreamPlaylist(name, STATUS_PAGE);
        // Only the web track gets a tag; the second row's track gets none.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(runner.host + "/tone.mp3"), METADATA_KEY_ARTIST, "Web Band");
        Activity screen = open();
        assertEquals(Arrays.asList("Radio One", "Lost Tone", "Web Tone"), runner.rows(screen));
        // The stream's info is its title, then the song and status lines built from the status
        // page, then its description.
        assertEquals("Radio One\n\nSong of the Hour | The stream is on the air\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
                + "Max listeners: 100\nBitrate: 128 kbit/s | Live all day.", runner.trackInfo(screen, 0));
        // New screens: Robolectric prepares a managed dialog only when it makes it.
        assertEquals("Lost Tone | Gone.", runner.trackInfo(open(), 1));
        assertEquals("Web Tone | Web Band | From the web.", runner.trackInfo(open(), 2));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // A page without the comma-separated fields gives only the title and description.
        runner.saveStreamPlaylist(name, "<html><body>Welcome</body></html>");
        Activity screen = open();
        assertEquals("Radio One | Live all day.", runner.trackInfo(screen, 0));
        runner.trackInfo(screen, 0);
        // Two lookups but one status request: after a page without status the stream is not asked
        // again.
        assertEquals(1, runner.statusAsked.get());
    }

    @Test
    public void trackInfoWithoutAChosenTrackSaysSo() {
        Activity screen = open();
        // Showing this dialog with no row chosen must end in a toast, not in track info.
        screen.showDialog(3);
        idleFor(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        // Write settings is refused at first, so setting a sound has to pass through the system
        // settings screen.
        runner.writeSettings(AppOpsManager.MODE_ERRORED);
        // The user was asked for storage before, so the reason comes first.
        shadowOf(runner.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Activity screen = open();
        runner.contextMenu(screen, 1);
        runner.choose("Set as ringtone");
        // Confirms the explanation dialog, which opens the write settings screen for a result.
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        runner.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the setting is granted and the result comes back, a second explanation comes before
        // any permission request, because the rationale flag is set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        ok();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Ringtone requests use code 1; the loop in the next test shows notification using 2 and
        // alarm 3.
        assertEquals(1, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, so the screen goes on to start
        // SetRingtoneService.
        screen.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {0});
        runner.run();
        assertEquals(Arrays.asList(manager("LOAD"), manager("EXPAND"), "SetRingtoneService"), runner.ran);
        assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the other two sounds are set with no further steps.
        runner.contextMenu(screen, 0);
        runner.choose("Set as notification sound");
        runner.contextMenu(screen, 2);
        runner.choose("Set as alarm sound");
        runner.run();
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aCancelledWriteSettingsStepOrARefusedStoragePermissionSetsNothing() {
        runner.writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        ok();
        // A cancelled settings screen ends the attempt before any permission is requested.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        runner.writeSettings(AppOpsManager.MODE_ALLOWED);
        String[] kinds = {"Set as notification sound", "Set as alarm sound"};
        for (int code = 2; code <= 3; code++) {
            runner.contextMenu(screen, 0);
            runner.choose(kinds[code - 2]);
            assertEquals(code, shadowOf(screen).getLastRequestedPermission().requestCode);
            // -1 is PackageManager.PERMISSION_DENIED, so neither sound is set.
            screen.onRequestPermissionsResult(code, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        }
        runner.run();
        assertFalse(runner.ran.contains("SetRingtoneService"));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrATrackWithoutStorageIsNoSound() throws Exception {
        runner.saveStreamPlaylist(name, STATUS_PAGE);
        shadowOf(runner.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity screen = open();
        runner.contextMenu(screen, 0);
        runner.choose("Set as alarm sound");
        // A live stream is refused with a toast before any permission or storage step.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With external storage unmounted even a normal track cannot be set.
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
        // With no phone the context menu has no ringtone entry.
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                runner.contextMenu(open(), 0));
    }

    @Test
    public void shareARowFromItsContextMenu() {
        Activity screen = open();
        runner.contextMenu(screen, 2);
        runner.choose("Share");
        assertEquals("Listening to " + rows.get(2), shared(screen));
    }

    @Test
    public void withoutAPlaylistNextAndPreviousSaySo() {
        // Built directly, not through runner, so the screen has no playlist and next and previous
        // each give the same toast.
        Activity screen = Robolectric.buildActivity(type).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
