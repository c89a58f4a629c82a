/*
 * Downloads run one at a time on the IntentService worker thread, while cancel requests arrive on
 * the main thread in onStartCommand. For that reason currentUrl and cancelled are volatile. A
 * download copies the response into path.part in 8192-byte blocks and checks the cancel flag
 * before each block. The part file is renamed to the target only after a copy that was not
 * cancelled. Every result broadcast repeats the request's url, path and autoplay flag, so a
 * receiver can match it to its request.
 */
package com.velvalin.ringtonessamsung;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, asking for ACCEPT_HEADER and
 * refusing an answer of a type in UNACCEPTABLE_MIME_TYPES. It answers DOWNLOADING once the server
 * has answered, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The file is written
 * beside TO_PATH and put in place whole, so TO_PATH exists only once it is complete.
 */
public class FileDownloader extends IntentService {
    /**
     * Non-null only while a download runs, so a cancel for a queued or finished url finds no
     * match.
     */
    private volatile String currentUrl;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL stops the running download of its url here, as the queue waits behind that download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL for a url still waiting in the queue matches nothing here; its download later
        // runs as usual.
        if ("com.velvalin.ringtonessamsung.FileDownloader.action.CANCEL".equals(intent.getAction())
                && intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI).equals(currentUrl))
            cancelled = true;
        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; a queued CANCEL ends here.
        if (intent.getAction() != null)
            return;
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        Intent result = new Intent();
        result.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        result.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The part file sits beside the target, e.g. /x/a.mp3 is written as /x/a.mp3.part.
        File part = new File(path + ".part");
        currentUrl = url;
        // Reset for each download, so a cancel of the previous one does not carry over.
        cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // Any code but 200 fails, e.g. a 404 gives the message url: 404 Not Found.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // Parameters are cut off, so audio/mpeg; charset=x gives audio/mpeg; a missing type
            // becomes the text null through String.valueOf.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException(url + " answered " + type);
            // Sent only after both checks, so a refused answer goes straight to ERROR without
            // DOWNLOADING.
            send(result, "DOWNLOADING");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops the copy within one
                // block.
                for (int count; !cancelled && (count = in.read(buffer)) >= 0; )
                    out.write(buffer, 0, count);
            } finally {
                // Closed in finally, so the part file is released even when a read fails.
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no file at either path.
                part.delete();
                send(result, "CANCELLED");
            } else if (part.renameTo(new File(path))) {
                send(result, "DOWNLOADED");
            } else {
                // This error reaches the catch below, which deletes the part file and sends ERROR.
                throw new IOException("unable to write " + path);
            }
        } catch (IOException e) {
            // Any failure, from connecting to renaming, removes the partial file; the message is
            // the exception's class and text.
            part.delete();
            send(result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()), "ERROR");
        } finally {
            // Cleared in every case, so a CANCEL arriving after this download ends matches
            // nothing.
            currentUrl = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(Intent result, String broadcast) {
        // A copy gets the action, so the same extras can go out more than once, as DOWNLOADING and
        // then DOWNLOADED.
        sendBroadcast(new Intent(result).setAction("com.velvalin.ringtonessamsung.FileDownloader.broadcast." + broadcast));
    }
}
