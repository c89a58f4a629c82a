/*
 * Handles one save at a time on the IntentService worker thread. It takes the parcelled index from
 * the intent and writes it with AudioCacheMap.write into a private app file, replacing what the
 * file held before. It then broadcasts SAVED or ERROR carrying only the file name.
 */
package com.velvalin.ringtonessamsung;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache index AUDIO_CACHE to the app's file named by FILENAME, and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        try {
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                cache.write(out);
            } finally {
                // Closed in finally even when writing fails; a failing close also turns the result
                // into ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.velvalin.ringtonessamsung.AudioCacheSaver.broadcast." + result)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
