/*
 * Checks that FileMetadataTask, given a remote file's address, reports the artist and year the
 * media retriever finds for it. Tags are registered on Robolectric's retriever for that address.
 * run executes a task, waits for its background work and idles the main looper so the listener
 * receives the TrackInfo.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The file tasks read tags through MediaMetadataRetriever; Robolectric's retriever is given the
 * tags a device's would find in the file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTagTasksTest {
  /**
   * Used both as the task's parameter and as the key the tags are stored under; the two must match
   * for the retriever to return them.
   */
  private static final String FILE = "http://files.example.com/audio/song.mp3";

  private TrackInfo heardInfo;

  /**
   * Keeps the last TrackInfo the task delivered.
   */
  private final MetadataListener listener = info -> heardInfo = info;

  @SafeVarargs
  private static <P> void run(MetadataLoader<P> task, P... params) throws Exception {
    task.execute(params);
    task.get(20, TimeUnit.SECONDS);
    // The result reaches the listener only through the main looper, so it is idled after the
    // background work ends.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void tag(DataSource source) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
  }

  @Test
  public void remoteFileTagsAreReadFromItsAddress() throws Exception {
    // Tags are keyed by this URL string, so they are found only when the task gives the retriever
    // the same string.
    tag(DataSource.toDataSource(FILE));

    run(new FileMetadataTask(listener), FILE);
    assertEquals("The Band", heardInfo.artist);
    assertEquals("1999", heardInfo.year);
  }
}
