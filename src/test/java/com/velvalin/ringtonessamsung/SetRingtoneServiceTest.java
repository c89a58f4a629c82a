/*
 * Checks the service end to end by starting it with the same extras the screens use and then
 * reading back what it left. The private helper runs one track of one kind and hands back the
 * single broadcast it sent. The tests then check the system default for that kind. They also check
 * the MediaStore row behind that default and the file that row points to. The helper clears
 * recorded broadcasts after each run, so several runs in one test stay separate.
 */
package com.velvalin.ringtonessamsung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service started as the screens start it: a playlist's asset track set as one kind of sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Each extra and each broadcast action is this prefix plus a short name. The tests build
     * extras and compare actions this way.
     */
    private static final String PREFIX = "com.velvalin.ringtonessamsung.SetRingtoneService.";
    /**
     * The asset folder the service copies from. The success test reads low_bell.wav from this same
     * folder, so it can compare the copy byte for byte.
     */
    private static final String FOLDER = "Audio275844/playlist_759964_417767_275844";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on a track of the playlist; gives the one broadcast it sent. */
    private Intent run(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(AudioItem.Type.ASSET, file, "Low Bell", null))
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // buildIntentService runs the work on this thread. Any broadcast is already recorded when
        // this line returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // Copy the list before clearing it. Otherwise clearBroadcastIntents would empty the list
        // this method returns.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        // Each run must send exactly one broadcast, whether it succeeds or fails.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return sent.get(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops only when read returns -1 at the end of the stream. A read of 0 bytes
            // just writes nothing.
            for (int count; (count = stream.read(buffer)) >= 0; )
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    @Test
    public void eachKindGetsTheCopiedTrackAsItsDefault() throws Exception {
        // types, dirs and columns are parallel arrays. Index i pairs a kind with its public folder
        // and its MediaStore flag column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] asset = read(app.getAssets().open(FOLDER + "/low_bell.wav"));
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", run("low_bell.wav", types[i]).getAction());
            // After a successful run, the default for the kind is a MediaStore uri. The query
            // below reads the copied file's path and flag from it.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, columns[i]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                // In the shared folder for the kind (MediaStore may add a number to the name).
                File copy = new File(c.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
                // The flag column for this kind is set to 1 on the copied track.
                assertEquals(1, c.getInt(1));
            }
        }
    }

    @Test
    public void aTrackMissingFromTheAssetsGivesErrorAndNoDefault() {
        // The asset does not exist in FOLDER, so the service must report an error rather than copy
        // anything.
        Intent error = run("no_such_tone.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("no_such_tone.wav"));
        // No default was ever set in this fresh environment, so null proves the failed run set
        // none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
