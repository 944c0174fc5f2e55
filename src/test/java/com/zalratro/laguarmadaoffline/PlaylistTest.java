/*
 * Checks how Playlist's advance and previous move the current index under its repeat and shuffle
 * modes, on small lists of numbered tracks.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The repeat and shuffle rules of advance and previous.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Builds a playlist of size URL tracks, each with its own title and address, so an index alone
   * identifies a track.
   */
  private static Playlist list(int size) {
    List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      items.add(new AudioItem("Track " + i, "http://example.com/" + i + ".mp3", null, StreamInfo.URL));
    }
    return new Playlist("Audio527826/list", null, items);
  }

  @Test
  public void repeatOffStopsAtTheStartAndRepeatGoesRoundBackwards() {
    Playlist playlist = list(3);
    // At index 0, previous under the playlist's starting repeat mode returns false and leaves the
    // index at 0.
    assertFalse(playlist.previous());
    assertEquals(0, playlist.getCurrentIndex());

    // A manual move leaves the track in ONE_TRACK mode too.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    // Under ONE_TRACK, previous from index 0 wraps to the last of the three tracks, index 2.
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
    Playlist playlist = list(6);
    playlist.setCurrentIndex(3);
    playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(3);
    // Five manual advances from index 3, plus the starting track, must reach all six indices, so
    // the shuffled order repeats no track.
    for (int i = 1; i < 6; i++) {
      assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
      played.add(playlist.getCurrentIndex());
    }
    assertEquals(6, played.size());
    int last = playlist.getCurrentIndex();

    // Round the shuffled order's start back to its end.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // Index 3 is the start of the shuffled order, so previous under ALL_TRACKS wraps to the last
    // track played in the loop above.
    playlist.setCurrentIndex(3);
    assertTrue(playlist.previous());
    assertEquals(last, playlist.getCurrentIndex());
  }
}
