package com.zalratro.laguarmadaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache file workers that AudioCacheService starts. Each request is handled in turn on the
 * worker thread and answered exactly once on LocalBroadcastManager, as AudioCacheService counts
 * on: it takes no other save or load of a file, and does not leave the foreground, until the
 * answer comes. A request still waiting or running when the worker is stopped is answered
 * CANCELLED.
 */
abstract class CacheHelperService extends IntentService
{
    private final List<Intent> unanswered = new ArrayList<>();

    CacheHelperService(String name)
    {
        super(name);
    }

    /**
     * The workers started with startForegroundService show the cache's notification at once.
     */
    final void showNotification(int id)
    {
        startForeground(id, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL)
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized (unanswered)
        {
            // The request is recorded before IntentService queues it, so onDestroy can answer it
            // CANCELLED even if the worker never reaches it.
            unanswered.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Takes the request's answer upon the caller; false when it was answered CANCELLED already.
     */
    final boolean claim(Intent request)
    {
        synchronized (unanswered)
        {
            // The lock means only one of the worker and onDestroy gets true for a request, so each
            // request is answered once.
            return unanswered.remove(request);
        }
    }

    /**
     * Sends the reply as the broadcast prefix + "broadcast." + what.
     */
    final void send(String prefix, String what, Intent reply)
    {
        reply.setAction(prefix + "broadcast." + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    abstract void answer(Intent request, String what);

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        List<Intent> left;
        // The list is emptied under the lock, so a later claim by the worker returns false and the
        // worker does not answer a second time.
        synchronized (unanswered)
        {
            left = new ArrayList<>(unanswered);
            unanswered.clear();
        }
        for (Intent request : left)
            answer(request, "CANCELLED");
    }
}
