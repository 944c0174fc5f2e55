package com.zalratro.laguarmadaoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files folder, registers the map it holds
 * with AudioCacheService under that name and answers LOADED; a missing file is answered
 * FILE_NOT_FOUND, an unreadable one ERROR. Every answer echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheHelperService
{
    private static final String EXTRA_MERGE_AND_DELETE = "com.zalratro.laguarmadaoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        String result;
        try
        {
            cache = AudioCacheMap.load(this, filename);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IllegalArgumentException comes from a stored state name that CacheState does not
            // know.
            e.printStackTrace();
            result = "ERROR";
        }

        // The map is registered and the answer sent only when claim(intent) holds. A map read for
        // an unclaimed request is dropped.
        if (claim(intent))
        {
            // registered before LOADED goes out: the service looks the map up by name
            if (cache != null)
                AudioCacheService.registerCache(filename, cache);
            answer(intent, result);
        }
    }

    @Override
    void answer(Intent request, String what)
    {
        Intent reply = new Intent();
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The flag is handed back so the receiver knows what to do with the loaded map. It is
        // false when the request did not carry it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        send("com.zalratro.laguarmadaoffline.AudioCacheLoader.", what, reply);
    }
}
