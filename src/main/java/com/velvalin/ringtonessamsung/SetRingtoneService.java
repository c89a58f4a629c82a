/*
 * Handles each request on the IntentService worker thread. It picks the shared folder and the
 * MediaStore flag column from the ringtone type and builds the row's values. It then opens the
 * asset, inserts the row, copies the asset into it and makes the new uri the default for that
 * type. Any IOException or RuntimeException becomes an ERROR broadcast carrying the exception's
 * text, and success sends RINGTONE_SET. Both broadcasts use action names under PREFIX with the
 * default category.
 */
package com.velvalin.ringtonessamsung;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an asset track (AUDIO_ITEM, in the playlist's AUDIO_FOLDER) as the RINGTONE_TYPE sound:
 * registers it with MediaStore as that kind, in the shared folder for that kind of sound, copies
 * it there and makes it the default. Answers RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Starts every extra and action name, which keeps them apart from other apps' names.
     */
    private static final String PREFIX = "com.velvalin.ringtonessamsung.SetRingtoneService.";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; any type other than ringtone or notification is treated
        // as an alarm.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory, column;
            if (type == RingtoneManager.TYPE_RINGTONE) {
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            } else {
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            // Only the last path segment names the copy, so "sounds/bell.mp3" gives "bell.mp3". An
            // empty title falls back to this name.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            values.put(column, true);
            // Since Android 10 MediaStore places the file itself, in the folder given by its relative path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Android 10 the code creates the public folder itself and gives MediaStore
                // the absolute path of the file.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // The asset path is folder/uri, or the uri alone when there is no folder. It is opened
            // before the insert, so a missing asset fails before any MediaStore row exists.
            InputStream in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            Uri uri;
            try {
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the provider won't add the row; turning that into an
                // IOException sends it to the ERROR broadcast.
                if (uri == null)
                    throw new IOException("unable to register " + name);
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    // The loop uses >= 0, so a zero-length read keeps the copy going; only -1 ends
                    // it.
                    for (int count; (count = in.read(buffer)) >= 0; )
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only after the copy completes without an exception, so the default is set to a
            // fully written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
