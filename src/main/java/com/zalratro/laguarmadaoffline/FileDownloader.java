/*
 * Each start command becomes a Download record in the shared downloads list and a task on a
 * single-thread executor, so requests run one at a time in arrival order. The list, guarded by its
 * own lock, is what the main thread and the worker both check to decide who sends a request's
 * final answer. A download's started flag settles this: before it is set, cancel answers; after
 * it, the worker answers. When the list empties, the worker stops the service with the newest
 * start id, so a command that arrives later keeps the service running.
 */
package com.zalratro.laguarmadaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request after another on a worker thread, and
 * tells AudioCacheService on LocalBroadcastManager: DOWNLOADING when a download starts, PROGRESS
 * while bytes come in, then exactly one of DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * carries the request's extras. The body goes to a ".part" file beside the target, which takes
 * its place only when the download is complete. A CANCEL request is handled on the main thread,
 * so it reaches a download that is running.
 */
public class FileDownloader extends Service
{
    private static final String ACTION_CANCEL = "com.zalratro.laguarmadaoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zalratro.laguarmadaoffline.FileDownloader.broadcast.";
    /**
     * Milliseconds between PROGRESS broadcasts, so a fast download sends about two a second, plus
     * one final report.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private static class Download
    {
        final Intent request;
        /**
         * Read and written only under the downloads lock.
         */
        boolean started;
        /**
         * Volatile because the main thread sets it while the worker's copy loop reads it.
         */
        volatile boolean cancelled;

        Download(Intent request)
        {
            this.request = request;
        }
    }

    private final List<Download> downloads = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Updated under the lock, so stopSelf(lastStartId) stops the service only if no command,
     * cancels included, came after.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized (downloads)
        {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // A cancel with no address matches nothing, because of the null check in
                // cancel(String).
                cancel(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
            else
            {
                final Download download = new Download(intent);
                downloads.add(download);
                worker.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        download(download);
                    }
                });
            }
        }
        return START_NOT_STICKY;
    }

    private void cancel(String key)
    {
        // Iterates a copy because cancel(Download) may remove entries; every download with this
        // address is cancelled, whether waiting or running.
        for (Download download : new ArrayList<>(downloads))
            if (key != null && key.equals(download.request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))
                cancel(download);
    }

    /**
     * A waiting download is dropped and answered at once; a running one stops before it writes
     * its next block, and its worker answers.
     */
    private void cancel(Download download)
    {
        download.cancelled = true;
        if (!download.started)
        {
            // Once removed, the download's queued task returns without answering, so the answer
            // sent here is its only one.
            downloads.remove(download);
            send(reply("CANCELLED", download.request));
        }
    }

    private void download(Download download)
    {
        synchronized (downloads)
        {
            if (!downloads.contains(download))
                return;
            // Set under the lock, so any cancel from here on only flags the download and leaves
            // the answer to this worker.
            download.started = true;
        }

        Intent request = download.request;
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        // Stays ERROR unless the rename succeeds or the download was cancelled.
        String result = "ERROR";
        String errorMessage = null;

        send(reply("DOWNLOADING", request));
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            try
            {
                String accept = request.getStringExtra("com.zalratro.laguarmadaoffline.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);

                int code = connection.getResponseCode();
                // Any status outside 200 to 299, for example 404, becomes an error with the code
                // and the server's message.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.zalratro.laguarmadaoffline.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                    throw new IOException("unacceptable content type " + type);

                // This is -1 when the server sends no length, and PROGRESS passes it on unchanged.
                long total = connection.getContentLength();
                long progress = 0;
                long lastReport = System.currentTimeMillis();
                byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
                {
                    // The flag is checked after each read, so a cancel drops the block just read
                    // rather than writing it.
                    for (int count; (count = in.read(buffer)) >= 0 && !download.cancelled; )
                    {
                        out.write(buffer, 0, count);
                        progress += count;
                        if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL)
                        {
                            lastReport = System.currentTimeMillis();
                            sendProgress(request, progress, total);
                        }
                    }
                }
                // Throwing here sends cancellation through the catch, which deletes the part file
                // and answers CANCELLED.
                if (download.cancelled)
                    throw new IOException("cancelled");
                // A final report, so receivers see the full byte count even when the last periodic
                // report was under half a second ago.
                sendProgress(request, progress, total);

                // The target is replaced only here, so an incomplete body never sits under the
                // target's name.
                if (!part.renameTo(target))
                    throw new IOException("cannot write " + target);
                result = "DOWNLOADED";
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            part.delete();
            // Cancellation takes precedence, so a cancelled download whose read then fails still
            // answers CANCELLED with no message.
            if (download.cancelled)
                result = "CANCELLED";
            else
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        synchronized (downloads)
        {
            downloads.remove(download);
            // The removal and the answer share the lock, so a CANCEL or onDestroy arriving now no
            // longer finds this download and cannot answer it again.
            send(reply(result, request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage));
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }
    }

    private Intent reply(String what, Intent request)
    {
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match a reply to its request by
        // its addresses.
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void sendProgress(Intent request, long progress, long total)
    {
        send(reply("PROGRESS", request).putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress).putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
    }

    /**
     * Downloads still waiting are answered CANCELLED; the running one stops and answers.
     */
    @Override
    public void onDestroy()
    {
        synchronized (downloads)
        {
            // Waiting downloads are removed and answered here. Their queued tasks still run after
            // shutdown but return at once, while the running one finishes its loop and answers.
            for (Download download : new ArrayList<>(downloads))
                cancel(download);
        }
        worker.shutdown();
        super.onDestroy();
    }
}
