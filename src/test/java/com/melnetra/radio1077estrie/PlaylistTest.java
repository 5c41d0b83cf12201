/*
 * Checks Playlist through a three-track list that each test builds fresh with threeTracks, so no
 * cursor or mode carries from one test to the next. The tests move the cursor with next, previous
 * and setCurrentIndex under each repeat mode and under shuffle. They read items back by index and
 * by URI, and ask isExpandable about two stations' resource arrays read through Robolectric's
 * application.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules the playlist jobs rest on: cursor moves, shuffle order, bad indices, expandable lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes three files but only two titles, no descriptions and three types. The first path
     * segment becomes the folder "Audio0", and the third item gets an empty title. The types make
     * item 0 an asset, item 1 downloadable and item 2 a stream, as itemsTypesAndBadIndices checks.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("Audio0/list", null)
                .expand(new String[] { "a.mp3", "http://localhost/b.mp3", "http://localhost/c" },
                        new String[] { "A", "B" }, new String[0], new String[] { "asset", "", "stream" })
                .getPlaylist();
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
        Playlist playlist = threeTracks();
        // On a fresh list the first next lands on index 0 and reports that it moved.
        assertTrue(playlist.next(Playlist.AddReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK does not wrap a manual next at the last track: false comes back and the cursor
        // stays on 2.
        assertFalse(playlist.next(Playlist.AddReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the same step wraps from 2 to 0, and previous then wraps back from 0 to
        // 2.
        assertTrue(playlist.next(Playlist.AddReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 stays at 0 instead of wrapping to 2.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        // 7 is past the last index 2, so the cursor keeps 0.
        playlist.setCurrentIndex(7);
        assertEquals("an invalid index is ignored", 0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndVisitsEveryTrackOnce() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 1 keeps track 1 current. The loop depends on next returning false
        // at the end of the shuffled order, and a set of three indices shows that every track was
        // reached.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AddReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        // Two steps back from the last of three shuffled positions reach the first, which must
        // still be index 1.
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        Playlist copy = threeTracks();
        // isSameAs holds against an unshuffled fresh copy while isIdenticalTo does not, so the
        // cursor, the modes or the shuffled order count only for the stricter check.
        assertTrue(copy.isSameAs(playlist));
        assertFalse(copy.isIdenticalTo(playlist));
    }

    @Test
    public void itemsTypesAndBadIndices() {
        Playlist playlist = threeTracks();
        // -1 and 3 lie just outside the three items and give null rather than an exception; getUri
        // follows the same rule.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(3));
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Audio0", playlist.folder);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).type.isStream());
        assertEquals(1, playlist.indexOfUri("http://localhost/b.mp3"));
        // areSame tells the empty item apart from a real one.
        assertFalse(AudioItem.areSame(AudioItem.empty(), playlist.getItem(0)));
    }

    @Test
    public void onlyAStationWithAPlsOrM3uStreamIsExpandable() {
        // Station 119407's arrays count as expandable and station 256291's do not, both read from
        // the application's resources.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio119407_track_types, R.array.Audio119407_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio256291_track_types, R.array.Audio256291_track_files));
    }
}
