/*
 * Fetches a stream server's status page off the main thread and parses it into a TrackInfo2.
 * doInBackground keeps the url and a status code in fields. It returns TrackInfo2.empty() when the
 * page can't be read or doesn't match. onPostExecute runs on the main thread and reads those
 * fields to decide whether onStatus comes before onTrackInfo.
 */
package com.velvalin.ringtonessamsung;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from the Shoutcast v1 status page "7.html" of the stream's
 * server. Its body holds one line: current listeners, stream status, peak, max and unique
 * listeners, bitrate and song title. A stream whose page can't be read, or isn't a status page,
 * gives TrackInfo2.empty() after onStatus with the stream's url.
 */
final class RemoteTrackInfoLoader extends TrackInfoTask<String, TrackInfo2> {
    /** onStatus codes: the page could not be read, or it is not a status page. */
    private static final int UNREADABLE = -1;
    /**
     * Both codes are negative; status stays 0 after a page is parsed, so onPostExecute calls
     * onStatus only for these.
     */
    private static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Seven comma-separated fields between the body tags. DOTALL lets the title span lines, and
     * the lazy title ends at the first closing tag. For example,
     * <body>3,1,10,100,7,128,Song</body> gives 3 current listeners, online 1, bitrate 128 and the
     * title Song.
     */
    private static final Pattern STATUS_LINE = Pattern.compile(
            "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Called on the main thread; onStatus comes before onTrackInfo. */
    interface TrackInfoCallback {
        void onTrackInfo(TrackInfo2 trackInfo);

        void onStatus(String url, int status);
    }

    private final TrackInfoCallback callback;
    private String url;
    private int status;

    RemoteTrackInfoLoader(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(final String... urls) {
        url = urls[0];
        final ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            // Resolving "/7.html" against the url keeps its scheme, host and port but replaces the
            // path. A url with path /stream on port 8000 becomes path /7.html on the same host and
            // port.
            final URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
            // A Shoutcast v1 server sends the page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final InputStream in = connection.getInputStream();
            final byte[] buffer = new byte[4096];
            // Reads to the end of the response and holds the whole page in memory before matching.
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
        }
        catch (IOException e) {
            status = UNREADABLE;
            return TrackInfo2.empty();
        }
        // The bytes are decoded with the platform's default charset, and find looks for the status
        // line anywhere in the page.
        final Matcher line = STATUS_LINE.matcher(new String(page.toByteArray()));
        if (!line.find()) {
            status = NOT_A_STATUS_PAGE;
            return TrackInfo2.empty();
        }
        // The six numbers are parsed in page order, which is the order of the TrackInfo2
        // constructor's parameters.
        return new TrackInfo2(Integer.parseInt(line.group(1)), Integer.parseInt(line.group(2)),
                Integer.parseInt(line.group(3)), Integer.parseInt(line.group(4)), Integer.parseInt(line.group(5)),
                Integer.parseInt(line.group(6)), line.group(7));
    }

    @Override
    protected void onPostExecute(final TrackInfo2 trackInfo) {
        // status starts at 0 and is set negative only on a failure, so a parsed page goes straight
        // to onTrackInfo.
        if (status < 0) {
            callback.onStatus(url, status);
        }
        callback.onTrackInfo(trackInfo);
    }
}
