package com.zalratro.laguarmadaoffline;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries by track address. The service changes them on the main thread,
 * the screens on their tasks' threads and the saver writes them out on its own, so every access
 * holds the map's lock; the listeners are called outside it.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map that holds nothing; the service puts a map of its own in its place.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_FORMAT = 1;

    private static String cacheDir = "";

    /**
     * AudioCacheService sets the folder that downloads go to when it is created.
     */
    static void setCacheDir(String dir)
    {
        cacheDir = dir;
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Insertion order is kept, so save writes entries in the order they were first made and load
     * rebuilds them in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The caller holds the lock, or owns a map no other thread sees yet, as load does. The key
     * gets an entry as a side effect.
     */
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key)
    {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Makes the entry if there is none. The status listener hears of real changes only, so a
     * screen that sets the state it reads back does not start another round of updates.
     */
    public void setStatus(String key, CacheItem.CacheState state)
    {
        StatusListener listener;
        synchronized (this)
        {
            CacheItem item = entry(key);
            if (item.state == state)
                return;
            item.state = state;
            listener = statusListener;
        }
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.keepOffline;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        entry(key).keepOffline = cached;
    }

    /**
     * The file of the entry under key. The screens pass an entry's own path, which names its file
     * already and is given back as it is.
     */
    public synchronized String getCachedPath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null)
            return item.path;
        // A key with no entry is given back as its own path, and a null key as "".
        return key != null ? key : "";
    }

    public synchronized void setPath(String key, String path)
    {
        entry(key).path = path;
    }

    /**
     * Stores the track's saved playback position.
     */
    public synchronized void setProgress(String key, int position)
    {
        entry(key).position = position;
    }

    public String getCacheDir()
    {
        return cacheDir;
    }

    /**
     * A file in the cache folder for the track: its last path segment, made safe for a file
     * name, after a hash of the whole address so that tracks of the same name do not meet.
     */
    public String generateTargetPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null)
            name = "";
        // A negative hash gives eight hex digits; -1 becomes "ffffffff". For example, ".../a
        // b.mp3" with hash 0x1f becomes "1f_a_b.mp3".
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir, name).getPath();
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        return new LinkedHashMap<>(items);
    }

    /**
     * Takes in other's entries. Where both maps hold a track, other's entry wins unless only this
     * map keeps its file; a kept file whose entry is replaced by one with another file is deleted,
     * and the delete listener is told.
     */
    public void merge(AudioCacheMap other)
    {
        List<String[]> replaced = new ArrayList<>();
        synchronized (this)
        {
            // The entries are copied under other's own lock, so the loop reads a fixed set while
            // other's lock is held only for the copy.
            for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Rules, with mine kept at /a: if theirs is not kept, mine stays; if theirs is
                // kept at /b, theirs wins and /a is deleted; if theirs is kept at /a, theirs wins
                // and nothing is deleted. When mine is not kept, theirs always wins.
                if (mine != null && mine.keepOffline)
                {
                    if (!theirs.keepOffline)
                        continue;
                    if (!mine.path.equals(theirs.path))
                        replaced.add(new String[] { entry.getKey(), mine.path });
                }
                // The entry object itself goes in, so both maps now hold the same CacheItem.
                items.put(entry.getKey(), theirs);
            }
        }
        // Files are deleted and the listener told after the lock is released, so disk work does
        // not block other threads.
        for (String[] file : replaced)
        {
            boolean deleted = new File(file[1]).delete();
            if (deleteListener != null)
                deleteListener.onDeleted(file[0], file[1], deleted);
        }
    }

    /**
     * Reads a map written by save from the app's files folder.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            if (in.readInt() != FILE_FORMAT)
                throw new IOException("not a cache file: " + filename);

            AudioCacheMap map = new AudioCacheMap(null);
            // A count of 0 or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.entry(in.readUTF());
                // valueOf throws IllegalArgumentException for a name CacheState does not have, and
                // the helper services catch it.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.keepOffline = in.readBoolean();
                item.path = in.readUTF();
                item.position = in.readInt();
            }
            return map;
        }
    }

    /**
     * Writes the map to the app's files folder under filename.
     */
    public synchronized void save(Context context, String filename) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            // Field order must match load: format, count, then for each entry the key, state name,
            // keep flag, path and position. Changing the layout means changing both methods and
            // FILE_FORMAT.
            out.writeInt(FILE_FORMAT);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.keepOffline);
                out.writeUTF(item.path);
                out.writeInt(item.position);
            }
        }
    }
}
