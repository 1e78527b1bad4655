package com.mivorio.dev378700.app440170;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for a screen under test, as Android would do it: the audio and cache services
 * are bound, every media source lasts three seconds, the services the screen and the cache start
 * are run, and the tests' own server stands in for the stand-in server at localhost:8000 (a
 * screen's playlist manager reads its arrays through served).
 */
final class ScreenHost {
    static TrackServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController;
    final ServiceController<AudioCacheService> cacheController;
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Class<? extends IntentService> manager;
    private FileDownloader downloader;
    private Thread worker;
    private final List<Intent> held = new ArrayList<Intent>();
    /** The data sources the media players were given, in order. */
    final List<DataSource> dataSources = new ArrayList<DataSource>();
    /** The last intent the screen started SetRingtoneService with. */
    Intent ringtoneIntent;

    /** Starts the server and the services; manager runs in place of the screen's playlist manager. */
    ScreenHost(Class<? extends IntentService> manager) throws IOException {
        this.manager = manager;
        server = new TrackServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            dataSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                cacheService.onBind(cache));
        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** The screen's arrays with the tests' server in place of the stand-in server. */
    static Resources served(final Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = res.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace("http://localhost:8000", server.url(""));
                }
                return values;
            }
        };
    }

    /** Runs the services started so far and those they start in turn, then 100 ms of the main looper. */
    void run() {
        for (int round = 0; round < 3; round++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audioService.onStartCommand(intent, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    if (intent.getAction() != null) {
                        cacheService.onStartCommand(intent, 0, 1);
                    }
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    ringtoneIntent = intent;
                } else {
                    handle(name.endsWith("_PlaylistManager") ? manager : intentService(name), intent);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(round == 0 ? 100 : 0));
        }
    }

    private static Class<? extends IntentService> intentService(String name) {
        try {
            return Class.forName(name).asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void handle(Class<? extends IntentService> type, Intent intent) {
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    /** The titles of a row's context menu items for the cache and playback (groups 11 to 19). */
    static List<String> cacheAndPlaybackItems(Activity activity, int position) {
        ContextMenuBuilder menu = contextMenuBuilder(activity, position);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Opens a row's context menu and picks the item with the given title. */
    static void contextMenu(Activity activity, int position, int titleId) {
        ContextMenuBuilder menu = contextMenuBuilder(activity, position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(chosen);
    }

    private static ContextMenuBuilder contextMenuBuilder(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** The list's row at this position, laid out on a 480 x 1600 window. */
    static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /**
     * Runs the download the screen started on a thread of its own, as the downloader does, until
     * the slow path's first half has arrived.
     */
    void startSlowDownload() throws InterruptedException {
        Intent request = nextStarted(FileDownloader.class);
        downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        server.halfSent.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the running downloader the requests started since: a cancel at once, a download is
     * held until the running one ends.
     */
    void deliverToDownloader() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                if (intent.getAction() != null) {
                    downloader.onStartCommand(intent, 0, 2);
                } else {
                    held.add(intent);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the requests started since, lets the running download end and runs the held ones. */
    void cancelSlowDownload() throws InterruptedException {
        deliverToDownloader();
        server.resume.countDown();
        worker.join();
        for (Intent request : held) {
            downloader.onHandleIntent(request);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent;
        while (! (intent = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(type.getName())) {
            // Binds are listed among the started services.
        }
        return intent;
    }

    /** The services go, and what they left in the app's statics and the LocalBroadcastManager. */
    void stop() {
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        server.stop();
    }
}
