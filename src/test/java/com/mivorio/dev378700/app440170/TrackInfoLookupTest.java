/*
 * Drives three background loaders against a local HTTP server and Robolectric's metadata retriever
 * and checks what they report. TrackInfoLoader reports through the statistics listener, while
 * MetadataLoader and AssetInfoLoader report tags through the info listener. Both listeners append
 * to the one list heard, so each test asserts on the order and content of every callback. Each
 * task has to go through finish before anything is asserted, because the listeners are only called
 * once the main looper has run.
 */
package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String page = "";
    /**
     * Every request path in arrival order; it is filled on the server thread under its own lock.
     */
    private final List<String> paths = new ArrayList<>();
    private final List<Object> heard = new ArrayList<>();

    private final MetadataLoaderListener stats = new MetadataLoaderListener() {
        @Override
        public void onTrackDataLoaded(TrackData trackData) {
            heard.add(trackData);
        }

        @Override
        public void onMetadataError(String url, int code) {
            heard.add(url + " " + code);
        }
    };
    /**
     * The callbacks of both listeners share heard, so the expected lists mix strings, TrackData
     * and TrackInfo.
     */
    private final InfoListener tags = info -> heard.add(info);

    /** A Shoutcast-like server: /7.html for browsers, the stream (a few bytes) for others. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (paths) {
                paths.add(exchange.getRequestURI().getPath());
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only /7.html asked with a Mozilla agent gets the page; every other request, that
            // path included, gets a few audio bytes.
            boolean html = exchange.getRequestURI().getPath().equals("/7.html")
                    && agent != null && agent.contains("Mozilla");
            byte[] body = (html ? page : "ID3 audio").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
            // A length of -1 sends no body at all, whereas 0 would start a chunked reply.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Waits up to ten seconds for the background work, then idles the main looper so the posted
     * result reaches the listeners.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStatsPageWithoutAStatsLineIsReportedAsAFormatErrorThenAnEmptyResult() throws Exception {
        String stream = serve() + "/stream";
        page = "<html><body><h1>Status</h1>Stream 1, 128 kbps</body></html>";

        // With no stats line on the page, the test expects a single /7.html request, then error
        // code -3, then an empty TrackData.
        finish(new TrackInfoLoader(stats).execute(stream));

        assertEquals(Arrays.asList("/7.html"), paths);
        assertEquals(Arrays.asList(stream + " -3", TrackData.empty()), heard);
    }

    @Test
    public void tagsOfARemoteFileAndOfAnAssetComeFromTheRetriever() throws Exception {
        String url = serve() + "/music/track.mp3";
        // The shadow only answers for a data source equal to this one, built from the URL with no
        // headers.
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        File file = File.createTempFile("tone", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource local = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        DataSource broken = DataSource.toDataSource(url + "?broken", new HashMap<String, String>());
        // Setting the data source to the ?broken URL throws, and the loader is expected to report
        // null.
        ShadowMediaMetadataRetriever.addException(broken, new IllegalArgumentException("unreadable"));

        finish(new MetadataLoader(tags).execute(url));
        finish(new AssetInfoLoader(tags).execute(asset));
        finish(new MetadataLoader(tags).execute(url + "?broken"));

        // One entry for each loader, in the order they ran, since finish waits for each before the
        // next starts.
        assertEquals(3, heard.size());
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(info.artist, info.album, info.year));
        info = (TrackInfo) heard.get(1);
        assertEquals(Arrays.asList("Asset artist", null, "2001"), Arrays.asList(info.artist, info.album, info.year));
        // The loader closes the asset's descriptor, which no caller keeps.
        assertFalse(asset.getFileDescriptor().valid());
        assertNull(heard.get(2));
    }
}
