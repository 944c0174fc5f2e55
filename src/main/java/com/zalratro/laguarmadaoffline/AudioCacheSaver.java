package com.zalratro.laguarmadaoffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file in the app's files folder
 * and answers SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends CacheHelperService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Only here, and not in AudioCacheLoader, is a notification shown for the service's work.
        showNotification(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a map registered with the service is written; this class never reads the file
        // first, so a name with no map answers ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null)
        {
            try
            {
                cache.save(this, filename);
                result = "SAVED";
            }
            catch (IOException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        if (claim(intent))
            answer(intent, result);
    }

    @Override
    void answer(Intent request, String what)
    {
        Intent reply = new Intent();
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The action is the prefix followed by SAVED or ERROR.
        send("com.zalratro.laguarmadaoffline.AudioCacheSaver.", what, reply);
    }
}
