/*
 * Work is split between two threads that share cancelTimes, which is why it is a concurrent map:
 * onStartCommand runs on the main thread as each intent arrives and records cancels at once, while
 * onHandleIntent runs the queued requests one by one on the service's worker thread. A download
 * checks isCancelled before it starts, after each read and after the copy ends. Each outcome goes
 * out as a local broadcast built by broadcast(), which copies every extra of the request into it.
 */
package com.vellano.g.ade.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per request to a file, one request at a time. Each request is told as
 * DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR; every broadcast carries all of
 * the request's extras. A CANCEL covers the requests for its url made before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.vellano.g.ade.offline.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.vellano.g.ade.offline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.vellano.g.ade.offline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.vellano.g.ade.offline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.vellano.g.ade.offline.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.vellano.g.ade.offline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.vellano.g.ade.offline.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.vellano.g.ade.offline.extra.ACCEPT_HEADER";
    /**
     * A request without a timestamp counts as 0, so any recorded cancel for its url covers it.
     */
    static final String EXTRA_TIMESTAMP = "com.vellano.g.ade.offline.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.vellano.g.ade.offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Sent only on PROGRESS broadcasts.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.vellano.g.ade.offline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.vellano.g.ade.offline.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.vellano.g.ade.offline.extra.ERROR_MESSAGE";

    /**
     * The time of the latest cancel for each url.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded at once, so it reaches a running download; it is then queued like any
     * request, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without a timestamp uses its arrival time. A later cancel for the same url
            // replaces the earlier one, and entries are never removed, so a new request for that
            // url must carry a later timestamp to run.
            if (key != null) cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a cancel stamped 1000 covers requests stamped 900 or 1000, but not one stamped
        // 1001.
        return (cancelTime != null) && (request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents also reach this queue, after onStartCommand has recorded them, and need
        // no work here.
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) return;
        if (isCancelled(request)) {
            send(BROADCAST_CANCELLED, request);
            return;
        }
        send(BROADCAST_DOWNLOADING, request);
        // TO_PATH must be set: new File throws on a null path.
        final File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // The output file has not been opened yet, so there is nothing to delete here.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code);
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(request, type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so receivers see a total of 0
            // in that case.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            final byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The chunk just read is dropped.
                    if (isCancelled(request)) break;
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends progress; after
                    // that, at most one PROGRESS goes out every 500 ms.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        final Intent progress = broadcast(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Checked again after the streams close, which covers both the break above and a
            // cancel recorded after the last read. The partial file is then removed.
            if (isCancelled(request)) {
                file.delete();
                send(BROADCAST_CANCELLED, request);
            } else {
                send(BROADCAST_DOWNLOADED, request);
            }
        } catch (IOException e) {
            // Covers a malformed url, connection failures and read or write errors; any partial
            // file is removed.
            file.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent broadcast(String action, Intent request) {
        final Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to
        // be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(action, request));
    }

    /**
     * The message is "HTTP " with the status code, the rejected content type, or the exception's
     * text.
     */
    private void sendError(Intent request, String message) {
        final Intent intent = broadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
