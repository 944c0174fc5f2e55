package com.zalratro.laguarmadaoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the track
 * EXTRA_KEY is marked downloaded and kept at EXTRA_PATH in the map registered under
 * AUDIO_CACHE_FILENAME, or else in the map read from that file, and the file is written. The
 * answer, SAVED or ERROR, carries the request's extras, autoplay among them.
 */
public class AudioCacheUpdater extends CacheHelperService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        showNotification(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try
        {
            // The registered map is preferred, so a screen holding it sees the change. Otherwise
            // the file is read, and a missing file starts a new map that the save then creates.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    cache = new AudioCacheMap(null);
                }
            }

            // The keep flag and path are set before the status, so a status listener hearing
            // DOWNLOADED finds the path already in place.
            cache.setCached(key, true);
            cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // If the write fails the answer is ERROR, but a registered map already holds the
            // change.
            cache.save(this, filename);
        }
        catch (IOException | IllegalArgumentException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        if (claim(intent))
            answer(intent, result);
    }

    @Override
    void answer(Intent request, String what)
    {
        Intent reply = new Intent();
        // Every request extra goes back, so the receiver gets the track, path and autoplay flag it
        // asked with.
        reply.putExtras(request);
        send("com.zalratro.laguarmadaoffline.AudioCacheUpdater.", what, reply);
    }
}
