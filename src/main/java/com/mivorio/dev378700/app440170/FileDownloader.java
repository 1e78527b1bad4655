/*
 * Downloads one URI to a file path for each queued request intent, on the IntentService worker
 * thread, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local
 * broadcasts. onHandleIntent reads the extras, skips requests cancelled while queued, and calls
 * download, which holds a wifi lock and hands DownloadHelper a ProgressListener. onStartCommand
 * runs on the main thread before the intent is queued, so it acts on ACTION_CANCEL at once. It
 * either flags the running download through the volatile cancel fields or records the URI in
 * queuedCancels. The fields fromUri and timestamp describe the request being handled, and a cancel
 * is matched against them.
 */
package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel or by onDestroy, and read after download returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /** Set when onStartCommand cancels the running download: it sends CANCELLED itself. */
    private volatile boolean cancelSent;
    /**
     * EXTRA_TIMESTAMP of the request being handled, or 0 when it has none; onStartCommand compares
     * a cancel's timestamp against it.
     */
    private volatile long timestamp;

    public static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app440170.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev378700.app440170.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev378700.app440170.extra.ACCEPT_HEADER";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev378700.app440170.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev378700.app440170.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app440170.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev378700.app440170.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev378700.app440170.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev378700.app440170.extra.OVERWRITE";

    /**
     * Handled in onStartCommand: the cancel's EXTRA_FROM_URI picks the target, and a null URI
     * cancels whatever is running.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app440170.FileDownloader.action.CANCEL";

    /**
     * Every broadcast copies the triggering intent's extras and then sets EXTRA_FROM_URI, so
     * receivers can tie it back to their request.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev378700.app440170.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev378700.app440170.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev378700.app440170.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev378700.app440170.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app440170.FileDownloader.broadcast.ERROR";

    LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;

    /**
     * The URIs whose queued requests were cancelled, with the cancel's timestamp; a request no newer
     * than that is skipped when its turn comes.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * A new listener is made for each download; onStartCommand and onDestroy set its cancelled
     * flag.
     */
    ProgressListener progressListener;

    /**
     * Turns DownloadHelper's progress reports into PROGRESS broadcasts and hands the cancel flag
     * back to the helper.
     */
    final class ProgressListener implements DownloadHelper.Listener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                notifyProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }
            // Returns true once cancelled, and from then on no PROGRESS broadcast is sent.
            return cancelled;
        }

        @Override
        public final boolean isCancelled() {
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // For 104857600 total bytes, 5% is 5242880, which is above the 2097152 floor and is
            // used; for 10485760, 5% is 524288, so 2097152 is used; an unknown total of 0 also
            // gives 2097152.
            return Math.max((int)((double)totalBytes * 0.05), 1048576 * 2); // 5% of total or 2Mb if bigger
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null on null arguments or an IOException (after an ERROR
     * broadcast). An existing file with overwrite false is returned untouched with no transfer, so
     * onHandleIntent reports it as DOWNLOADED.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        WifiManager.WifiLock wifiLock = null;
        // The name is guessed from the URI alone, since no Content-Disposition or MIME type is
        // passed to guessFileName.
        if (file.isDirectory()) {
            // Destination is a directory. Guess name of file.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // This exception is not caught here or in onHandleIntent, so it leaves the service
            // rather than becoming an ERROR broadcast.
            if (filename == null) {
                // Unable to determine filename
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        if (overwrite || !file.exists()) {
            // Acquire wifi lock to prevent wifi being switched off and interrupting the
            // download
            WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        e.printStackTrace();
                    }
                }

                String toFile = file.getAbsolutePath();

                // Notify that we are downloading
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The request's extras go first, so the two puts below replace any
                    // EXTRA_FROM_URI and EXTRA_TO_PATH with the URI and the resolved absolute
                    // path.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toFile);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Call the utility to download the file
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                // An IOException from here becomes an ERROR broadcast and a null result; the
                // listener carries progress and cancellation.
                DownloadHelper.downloadFile(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            }
            catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), intent);
                // A null result keeps onHandleIntent from sending DOWNLOADED.
                file = null;
            }
            finally {
                // The isHeld check covers an acquire that failed above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void notifyProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message can be null when the exception carried none.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled both here and in its listener. If no cancel was
        // sent first, onHandleIntent then broadcasts CANCELLED itself.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Dealt with in onStartCommand; the super call there still queues it here.
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp reads as 0, which cancelCounts treats as matched by any
        // cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing EXTRA_OVERWRITE means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The ERROR broadcast may carry a null EXTRA_FROM_URI here.
        if (fromUri == null || toPath == null) {
            // No data provided
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else if (queuedCancels.containsKey(fromUri) && cancelCounts(queuedCancels.get(fromUri), timestamp)) {
            // Cancelled while queued; CANCELLED was sent then.
        }
        else {
            // Download file
            File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins over a returned file: a cancelled download sends CANCELLED once,
            // never DOWNLOADED.
            if (cancelled) {
                // cancelSent is false when only onDestroy set cancelled, so CANCELLED is sent here
                // instead.
                if (!cancelSent) {
                    sendCancelledBroadcast(fromUri, intent);
                }
            }
            else if (file != null) {
                // Return downloaded file
                notifyDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while a download may be running on the worker thread, so
        // cancels take effect without waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Only process this cancellation if the timestamp is not older than that of
                // the currently downloading file
                boolean timestampOk = cancelCounts(timestamp, this.timestamp);

                // A null URI cancels whatever is running, and an empty URI cancels nothing. A
                // cancel for the running URI that is older than its request falls into neither
                // branch and is ignored. stopSelf() without an id stops the service even with
                // requests still queued.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelSent = true;
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Carries the cancel intent's extras, not the download request's, and
                    // this.fromUri may be null if nothing has run yet.
                    sendCancelledBroadcast(this.fromUri, intent);
                    // Now that we've notified, stop the service
                    stopSelf();
                } else if (fromUri.length() > 0 && ! fromUri.equals(this.fromUri)) {
                    // Not the running download, so a queued request: it is skipped in onHandleIntent.
                    queuedCancels.put(fromUri, timestamp);
                    // CANCELLED is sent now, and onHandleIntent later skips the queued request
                    // without sending anything more.
                    sendCancelledBroadcast(fromUri, intent);
                }
            }
        }
        // Every intent, cancel ones included, goes through super, so it is queued and the service
        // stops itself after the queue drains as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    /** A cancel counts for a request it is not older than; a missing timestamp (0) always counts. */
    private static boolean cancelCounts(long cancelTimestamp, long requestTimestamp) {
        // Worked cases: cancel 0 or request 0 gives true, cancel 300 against request 300 gives
        // true, and cancel 299 against request 300 gives false.
        return cancelTimestamp == 0 || requestTimestamp == 0 || cancelTimestamp >= requestTimestamp;
    }

    /**
     * EXTRA_TO_PATH holds the resolved file path, which differs from the requested path when that
     * path named a directory.
     */
    private void notifyDownloadedBroadcast(String fromUri, String toFile, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
