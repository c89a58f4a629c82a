/*
 * Handles one request at a time on the IntentService worker thread. It opens the app-private file
 * named by EXTRA_FILENAME and parses it with AudioCacheMap.read. It then broadcasts LOADED with
 * the index or ERROR with a null index, and both carry the file name so a receiver can tell which
 * load answered.
 */
package com.velvalin.ringtonessamsung;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file named by FILENAME from the app's files and answers LOADED with it
 * (an empty index while there is no file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = new AudioCacheMap();
        try {
            InputStream in = openFileInput(fileName);
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                // Closed in finally, so a failed parse still releases the file.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet: the empty index is loaded
        } catch (IOException e) {
            // A read or parse failure, including a stream that ends early, leaves cache null,
            // which picks ERROR and puts a null AUDIO_CACHE extra.
            cache = null;
        }
        Intent result = new Intent("com.velvalin.ringtonessamsung.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(result);
    }
}
