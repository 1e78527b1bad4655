package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private TrackServer server;
    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private Intent request(String url, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private List<String> download(Intent intent) {
        broadcasts.clear();
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsIntoADirectoryUnderTheUrlsFileNameWithProgressEveryTwoMegabytes() throws Exception {
        File dir = new File(app.getFilesDir(), "downloads");
        dir.mkdirs();

        List<String> actions = download(request(server.url("/big.mp3"), dir.getPath()));

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions);
        File file = new File(dir, "big.mp3");
        assertEquals(file.getAbsolutePath(), broadcasts.get(3).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(TrackServer.bytes(TrackServer.BIG), Files.readAllBytes(file.toPath()));
        // 5% of 5 MB is under the 2 MB floor, so progress comes at 2 MB and 4 MB.
        assertEquals(TrackServer.BIG, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(2 << 20, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0), 8192);
        assertEquals(4 << 20, broadcasts.get(2).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0), 8192);
    }

    @Test
    public void refusesAMissingUrlAnUnacceptableMimeTypeAndAnHttpError() {
        File file = new File(app.getFilesDir(), "track.mp3");

        assertEquals(List.of("ERROR"), download(request(null, file.getPath())));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        assertEquals(List.of("DOWNLOADING", "ERROR"), download(request(server.url("/page.html"), file.getPath())));
        assertEquals("Unacceptable MIME type text/html: " + server.url("/page.html"),
                broadcasts.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(file.exists());

        assertEquals(List.of("DOWNLOADING", "ERROR"), download(request(server.url("/missing.mp3"), file.getPath())));
        assertFalse(file.exists());
    }
}
