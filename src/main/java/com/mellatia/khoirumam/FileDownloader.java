package com.mellatia.khoirumam;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, broadcasting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras copied over. A response
 * whose content type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the
 * download of its FROM_URI that was requested at or before its TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mellatia.khoirumam.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mellatia.khoirumam.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mellatia.khoirumam.extra.";

    private LocalBroadcastManager broadcastManager;
    /**
     * The latest CANCEL time of each uri, and the running download's uri, request time and
     * signal. Guarded by this service, since CANCEL arrives on the main thread.
     */
    private final Map<String, Long> cancelTimes = new HashMap<String, Long>();
    private String currentUri;
    private long currentTimestamp;
    private CancelSignal cancelSignal;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (cancelSignal != null) {
                cancelSignal.cancel();
                cancelSignal = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread so it can signal a download that is still running on the
        // worker thread. Other downloads, running or queued, go on.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            if (uri != null) {
                synchronized (this) {
                    cancelTimes.put(uri, time);
                    if (cancelSignal != null && uri.equals(currentUri) && currentTimestamp <= time) {
                        cancelSignal.cancel();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL also arrives here after onStartCommand has acted on it.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        CancelSignal signal = new DefaultCancelSignal();
        synchronized (this) {
            // A CANCEL that came while this request was queued stops it before it starts.
            Long cancelTime = cancelTimes.get(from);
            if (cancelTime != null && cancelTime >= timestamp) {
                signal.cancel();
            }
            currentUri = from;
            currentTimestamp = timestamp;
            cancelSignal = signal;
        }
        try {
            if (!signal.isCancelled()) {
                broadcast(intent, "DOWNLOADING");
                download(intent, from, new File(to), signal);
            }
            if (signal.isCancelled()) {
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            synchronized (this) {
                currentUri = null;
                cancelSignal = null;
            }
        }
    }

    /**
     * Writes the response body to the file, broadcasting PROGRESS about every percent (or every
     * 64 KiB when the size is unknown). A cancelled or failed download deletes what it wrote.
     */
    private void download(Intent intent, String from, File file, CancelSignal signal) throws IOException {
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            throw new IOException(file.getName() + " already exists");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        OutputStream out = null;
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Refused " + mimeType + " from " + from);
                    }
                }
            }
            long total = connection.getContentLength();
            long step = total > 0 ? Math.max(total / 100, 1) : 65536;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            int n;
            while (!signal.isCancelled() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (done - reported >= step) {
                    reported = done;
                    Intent progress = copy(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            in.close();
            out.close();
            out = null;
            if (signal.isCancelled()) {
                file.delete();
            }
        } catch (IOException e) {
            if (out != null) {
                out.close();
                file.delete();
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private Intent copy(Intent intent, String name) {
        Intent i = new Intent();
        i.setAction(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        return i;
    }

    private void broadcast(Intent intent, String name) {
        broadcastManager.sendBroadcast(copy(intent, name));
    }

    private void broadcastError(Intent intent, String message) {
        Intent i = copy(intent, "ERROR");
        i.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(i);
    }
}
