/*
 * Tests AudioCacheService by calling onStartCommand and its public methods directly, with a
 * TrackServer serving the tracks. Under Robolectric a service start only queues an intent, so
 * runStartedServices plays the host's part: it runs each queued FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater intent on the test thread and idles the main looper so that
 * their broadcasts arrive. Every broadcast is recorded in events by a LocalBroadcastManager
 * receiver, which setUp registers and tearDown removes. The tests cover tracks already cached,
 * deletion, failures, cancelling, saving and loading the cache file, merging files, and a download
 * finished after the current file changed.
 */
package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev378700.app440170.";

    private TrackServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** The cache's broadcasts, as "ACTION extra", extra being the status, FROM_URI or FILENAME. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the last dot-separated part, for example "DOWNLOADED" from the full
            // broadcast action.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String extra = intent.getStringExtra(PREFIX + "extra.STATUS");
            // STATUS is preferred, then FROM_URI, then FILENAME, giving entries such as "SAVED
            // saved_cache.dat".
            extra = extra != null ? extra : intent.getStringExtra(PREFIX + "extra.FROM_URI");
            events.add(action + " " + (extra != null ? extra : intent.getStringExtra(PREFIX + "extra.FILENAME")));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // The filter lists the default category so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager outlives the test: its receivers go with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private void startCacheService() {
        // Only created: each test delivers commands itself through onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** The host's part: runs each service started so far, as Android would, and their broadcasts. */
    private void runStartedServices() {
        Intent intent;
        // Idles first, so work the service posted has queued its starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the queue, including services queued by the ones just run, such as a saver after
        // a download.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            // Delivers the broadcasts of the service just run before the next one starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent command(String action, String url) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        return intent.putExtra(PREFIX + "extra.FROM_URI", url);
    }

    private String download(String url) {
        // Start id 1; the returned path is where the service keeps the file for that URL.
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        runStartedServices();
        return service.getFilePath(url);
    }

    @Test
    public void answersAlreadyInCacheForATrackItHoldsAndDeletesIt() throws Exception {
        String url = server.url("/track.mp3");
        String path = download(url);
        events.clear();

        service.onStartCommand(command("DOWNLOAD", url), 0, 2);
        // A cached track starts no downloader; the status and ALREADY_IN_CACHE broadcasts come
        // only after the looper idles.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + url), events);
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(command("DELETE", url), 0, 3);
        // Deletion finishes off the test thread, so the test waits for its broadcast before
        // checking the file.
        MainLooper.waitFor(() -> events.contains("DELETED " + url));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    }

    @Test
    public void aFailedDownloadIsReportedWithItsUrlAndMessage() {
        String url = server.url("/missing.mp3");
        List<Intent> errors = new ArrayList<>();
        // A second receiver keeps the whole intent, because events does not record the FILE and
        // ERROR_MESSAGE extras.
        BroadcastReceiver errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
        download(url);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertEquals(url, errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
        // The server answers 404 for this path, and the message begins with that status.
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
    }

    @Test
    public void cancelsARunningOrAQueuedDownloadAndLeavesNoFile() throws Exception {
        String url = server.url("/slow.mp3");
        String queued = server.url("/queued.mp3");
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download runs on its own thread so that cancels can arrive in the middle of it;
        // halfSent waits until the server has sent part of the body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        server.halfSent.await();
        service.onStartCommand(command("DOWNLOAD", queued), 0, 2);
        // Captured now and handled only after its cancel, to show that a cancelled queued track is
        // not fetched.
        Intent queuedRequest = shadowOf(app).getNextStartedService();

        // A cancel for the queued track leaves the running download alone.
        service.cancelDownload(queued);
        // The cancel request is handed to the busy downloader through onStartCommand, as Android
        // delivers a start to a running service.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(url).status);
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // Lets the server finish sending so the worker thread can end.
        server.resume.countDown();
        worker.join();
        downloader.onHandleIntent(queuedRequest);
        shadowOf(Looper.getMainLooper()).idle();

        // The CANCEL requests also reach the downloader's queue, where they must not count as
        // downloads without a path, which would end in ERROR.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING",
                "STATUS_CHANGE CANCELLED", "STATUS_CHANGE CANCELLED"), events);
        for (String cancelled : new String[] {url, queued}) {
            assertFalse(new File(service.getFilePath(cancelled)).exists());
            assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(cancelled).status);
        }
    }

    @Test
    public void savesItsCacheFileAndLoadsItInAnotherInstance() throws Exception {
        String url = server.url("/saved.mp3");
        // Naming the file starts work that runs in runStartedServices, and the download then saves
        // the cache under that name.
        service.setCurrentFile("saved_cache.dat");
        runStartedServices();
        download(url);
        assertTrue(events.contains("SAVED saved_cache.dat"));

        controller.destroy();
        // Clears the in-memory cache for this name, so the new instance has to read it from the
        // file.
        AudioCacheService.putCache("saved_cache.dat", null);
        startCacheService();
        // An item gathered before the file is named is kept when it loads.
        String queued = server.url("/queued.mp3");
        service.setItemStatus(queued, CacheItem.Status.QUEUED);
        service.setCurrentFile("saved_cache.dat");
        runStartedServices();

        assertTrue(events.contains("LOADED saved_cache.dat"));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(queued).status);
    }

    @Test
    public void mergesAnotherCacheFileIntoTheCurrentOneAndDeletesThatFile() throws Exception {
        String oldUrl = server.url("/old.mp3");
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setFileName(oldUrl, "old.mp3");
        old.setDownloaded(oldUrl, true);
        // Writes a second cache file holding one downloaded track, to be merged into
        // audio_cache.dat.
        AudioCacheSaver.write(app, "Audio55739_cache.dat", old);
        service.setCurrentFile("audio_cache.dat");
        runStartedServices();
        service.setItemStatus(server.url("/queued.mp3"), CacheItem.Status.QUEUED);

        service.loadAndMergeFile("Audio55739_cache.dat");
        runStartedServices();

        assertTrue(events.contains("LOADED Audio55739_cache.dat"));
        assertTrue(service.isDownloaded(oldUrl));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(server.url("/queued.mp3")).status);
        // The merged file is deleted asynchronously, so the test waits; a second merge then finds
        // no file and starts nothing.
        MainLooper.waitFor(() -> ! app.getFileStreamPath("Audio55739_cache.dat").exists());
        service.loadAndMergeFile("Audio55739_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
        // The merged map is saved under the current name.
        Intent saveIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(saveIfChanged, 0, 2);
        // A change made while that save runs is saved by the next save of changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        service.setItemStatus(server.url("/queued.mp3"), CacheItem.Status.CANCELLED);
        runStartedServices();
        assertTrue(events.contains("SAVED audio_cache.dat"));
        // The change made during the first save leaves the map changed, so this save starts the
        // saver again.
        service.onStartCommand(saveIfChanged, 0, 3);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void recordsADownloadInTheCacheFileThatWasCurrentWhenItStarted() throws Exception {
        String url = server.url("/first.mp3");
        service.setCurrentFile("first_cache.dat");
        runStartedServices();
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        // Switched before the download runs, so the result must go to first_cache.dat, not to the
        // current file.
        service.setCurrentFile("second_cache.dat");
        runStartedServices();

        assertTrue(events.contains("DOWNLOADED " + url));
        assertFalse(service.hasItem(url));
        // Drops the cached map so that first_cache.dat is read from disk, showing the download
        // recorded in it.
        AudioCacheService.putCache("first_cache.dat", null);
        service.setCurrentFile("first_cache.dat");
        runStartedServices();
        assertTrue(service.isDownloaded(url));
        // The downloaded file holds exactly the bytes the server sent.
        assertArrayEquals(TrackServer.bytes(TrackServer.SMALL), Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }
}
