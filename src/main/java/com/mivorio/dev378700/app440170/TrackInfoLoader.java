package com.mivorio.dev378700.app440170;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast stats from /7.html on the stream's server. Run with the stream
 * url: execute(url). The page body is one line of comma-separated values, in this order:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title (the title, last, may itself hold commas).
 */
final class TrackInfoLoader extends AsyncTask<String, Void, TrackData> implements TrackInfoTask {
    /** The server answered, but not with the page. */
    static final int ERROR_HTTP = -1;
    /** The server could not be reached or the page not read. */
    static final int ERROR_CONNECTION = -2;
    /** The page holds no stats line. */
    static final int ERROR_FORMAT = -3;

    private final MetadataLoaderListener listener;
    private String url;
    private int error;

    TrackInfoLoader(MetadataLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A Shoutcast server sends the stream itself, not the page, to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            String type = connection.getContentType();
            int at = (type == null) ? -1 : type.indexOf("charset=");
            String charset = (at < 0) ? "ISO-8859-1" : type.substring(at + 8).trim();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            String[] values = Html.fromHtml(body.toString(charset)).toString().trim().split(",", 7);
            if (values.length == 7) {
                try {
                    return new TrackData(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                            Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                            Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
                } catch (NumberFormatException e) {
                    // not a stats line
                }
            }
            error = ERROR_FORMAT;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        if (trackData == null) {
            listener.onMetadataError(url, error);
            trackData = TrackData.empty();
        }
        listener.onTrackDataLoaded(trackData);
    }
}
