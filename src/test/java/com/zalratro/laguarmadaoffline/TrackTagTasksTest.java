package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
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
  private static final String FILE = "http://files.example.com/audio/song.mp3";

  private TrackInfo heardInfo;
  private int heard;

  private final MetadataListener listener = info -> {
    heardInfo = info;
    heard++;
  };

  @SafeVarargs
  private static <P> void run(MetadataLoader<P> task, P... params) throws Exception {
    task.execute(params);
    task.get(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void tag(DataSource source) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
  }

  @Test
  public void bundledFileTagsAreReadFromItsDescriptor() throws Exception {
    File file = File.createTempFile("track", ".mp3");
    file.deleteOnExit();
    Files.write(file.toPath(), new byte[64]);
    AssetFileDescriptor afd = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
    tag(DataSource.toDataSource(afd.getFileDescriptor(), 16, 32));

    run(new AssetFetchTask(listener), afd);

    assertEquals("The Band", heardInfo.artist);
    assertEquals("First Album", heardInfo.album);
    assertEquals("1999", heardInfo.year);
  }

  @Test
  public void remoteFileTagsAreReadFromItsAddress() throws Exception {
    tag(DataSource.toDataSource(FILE));

    run(new FileMetadataTask(listener), FILE);
    assertEquals("The Band", heardInfo.artist);
    assertEquals("1999", heardInfo.year);
  }

  @Test
  public void unreadableFileGivesNullTags() throws Exception {
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE),
        new IllegalArgumentException("not a media file"));

    run(new FileMetadataTask(listener), FILE);

    assertEquals(1, heard);
    assertNull(heardInfo);
  }
}
