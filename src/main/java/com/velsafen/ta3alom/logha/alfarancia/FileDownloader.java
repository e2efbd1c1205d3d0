/*
 * Downloads one requested URL at a time to a file on a background worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
 * onStartCommand runs on the main thread for each start intent, acts on CANCEL requests at once
 * and then queues the intent; onHandleIntent takes queued requests in order and calls
 * downloadToFile, which hands a DownloadCallback to HttpDownloader for progress reports. The main
 * thread and the worker share downloadUri, requestTimestamp and the cancelled flags, which is why
 * those are volatile. Broadcasts carry the request's extras so a receiver can tell which request
 * they concern.
 */
package com.velsafen.ta3alom.logha.alfarancia;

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

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; each broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * URL and timestamp of the request most recently taken by onHandleIntent; onStartCommand
     * compares incoming cancel requests against them.
     */
    private volatile String downloadUri;
    private volatile long requestTimestamp;
    /**
     * Once true, onHandleIntent reports CANCELLED for the request instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Callback of the current download, kept in a field so a cancel arriving on the main thread
     * can also set its flag.
     */
    DownloadCallback callback;

    /**
     * Progress listener for a single download; it broadcasts PROGRESS with the request's extras
     * and returns its own cancelled flag on each report.
     */
    private final class DownloadCallback implements HttpDownloader.ProgressListener {
        private Intent intent;
        private String uri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadCallback(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Five percent of the total, but never below 2 MiB: a 100,000,000-byte file gives
            // 5,000,000, a 10,000,000-byte file gives max(500,000, 2,097,152) = 2,097,152, and an
            // unset total of 0 gives 2,097,152.
            return Math.max(((int) (totalBytes * 0.05)), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long byteCount) {
            // Progress broadcasts stop once cancelled; the returned flag reports the cancellation
            // to the caller.
            if (!cancelled) {
                broadcastProgress(uri, byteCount, totalBytes, intent);
            }

            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    
    private File downloadToFile(String fromPath, String toPath,
                                    final String acceptHeader,
                                    final Collection<String> unacceptableMimeTypes,
                                    final boolean overwrite,
                                    Intent intent) {
        // A null result means nothing was downloaded, and onHandleIntent then sends no DOWNLOADED
        // broadcast.
        if ((fromPath == null) || (toPath == null)) {
            return null;
        }

        File toFile = new File(toPath);

        // if toFile is a directory then we try and guess the filename from the source URL
        if (toFile.isDirectory()) {
            // For a directory target and a URL ending in /lesson.mp3 the file becomes that
            // directory plus lesson.mp3; the exception below is not caught in this class.
            String filename = URLUtil.guessFileName(fromPath, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // if we are not overwriting and the file already exists, then return it
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // create a wifi lock to keep the connection up during the download
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it no matter how
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // no lock for you!
                    e.printStackTrace();
                }
            }

            // download
            final String toPathOut = toFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                // Request extras go in first so the FROM_URI and TO_PATH values set below replace
                // any same-named request values.
                broadcast.putExtras(intent.getExtras());
            }

            broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", fromPath);
            broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH", toPathOut);
            localBroadcastManager.sendBroadcast(broadcast);

            // Stored in the field before the transfer starts so a cancel arriving mid-download can
            // reach it.
            callback = new DownloadCallback(fromPath, new Intent(intent));
            HttpDownloader.download(fromPath, toFile, acceptHeader, unacceptableMimeTypes, callback);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();

            // An I/O failure becomes an ERROR broadcast and a null result.
            broadcastError(fromPath, e.getMessage(), intent);
        } finally {
            // Runs on success and on failure alike, so the lock is not left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String path, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // a cancel-all intent carries no extras
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }

        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String path, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }

        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", path);
        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String path, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }

        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", path);
        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String path, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }

        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", path);
        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running on the worker thread stop reporting progress and end as
        // cancelled.
        cancelled = true;

        if (callback != null) {
            callback.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand; its queued copy is no download request.
        if ("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Saved in fields before downloading so onStartCommand on the main thread can match cancel
        // requests against this request.
        downloadUri = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velsafen.ta3alom.logha.alfarancia.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.OVERWRITE", true);

        if ((downloadUri == null) || (toPath == null)) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = downloadToFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after the download returns, so a cancel during the transfer reports CANCELLED
        // even when a file was returned.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        if (toFile != null) {
            broadcastDownloaded(downloadUri, toFile.getAbsolutePath(), intent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.action.CANCEL")) {
                    // check the file path and timestamp associated with the broadcast to make sure
                    // we're canceling the right download
                    String cancelUri = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TIMESTAMP", 0);
                    // A cancel matches in time when either side has no timestamp (0) or it was
                    // sent at or after the request: for a request at 1000, a cancel at 900 does
                    // not match, while one at 1000 or 1200 does.
                    boolean timestampMatches = ((timestamp == 0) || (requestTimestamp == 0) || (timestamp >= requestTimestamp));

                    // Since && binds tighter than ||, a cancel without FROM_URI stops the current
                    // download whatever its timestamp, while an empty FROM_URI never matches.
                    if ((cancelUri == null) || ((cancelUri.length() > 0) && cancelUri.equals(downloadUri)) && timestampMatches) {
                        cancelled = true;

                        if (callback != null) {
                            callback.cancelled = true;
                        }

                        broadcastCancelled(downloadUri, intent);
                        // stopSelf() ends the service, which runs onDestroy and sets the same
                        // flags again.
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
