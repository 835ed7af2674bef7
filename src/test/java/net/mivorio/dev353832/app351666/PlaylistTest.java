/*
 * Checks the Playlist and AudioItem rules under Robolectric. It covers index bounds and the -1
 * state that means no current track, how next and previous move under each repeat mode, shuffling,
 * the two sameness checks, AudioItem matching and parceling, and which resource arrays count as
 * expandable. Every list is built by the playlist helper, so two lists of the same size hold equal
 * tracks, and the sameness and indexOf checks rely on that.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers' and screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The application is needed so that isExpandable can look up its resource arrays.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a list of tracks named t0.wav, t1.wav and so on, each of type ASSET; for example,
     * three tracks give t0.wav, t1.wav and t2.wav.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "ASSET";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, null);
        // The same array is passed three times, so each track's uri, title and third value are the
        // same name.
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void indexRules() {
        Playlist p = playlist("a", 3);
        // A new list has no current track: its index is -1 and its current item is null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        assertFalse(p.isValidIndex(-1) || p.isValidIndex(3));
        assertNull(p.getItem(3));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(-1, p.indexOfUri("none.wav"));
        assertEquals(2, p.indexOfUri("t2.wav"));
        // The item comes from another Playlist instance, so indexOf must find it by its content
        // and not by reference.
        assertEquals(1, p.indexOf(playlist("b", 3).getItem(1)));
        p.setCurrentIndex(1);
        assertTrue(p.isCurrentIndex(1));
        assertEquals("t1.wav", p.getCurrentItem().uri);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", 3);
        // From -1, a manual next goes to the first track, and previous at index 0 stays at 0 in
        // the default mode.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // ONE_TRACK keeps index 2 on a manual next, while ALL_TRACKS wraps from the last track to
        // the first and previous wraps back.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // An empty list has nothing to move to, so it stays at -1.
        Playlist empty = playlist("e", 0);
        empty.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndChangesTheOrder() {
        // Twenty tracks give 20! orders, so a shuffle that returns the starting order, which would
        // fail this test, is very unlikely.
        Playlist p = playlist("a", 20);
        Playlist copy = playlist("a", 20);
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        assertTrue(p.hasSameOrder(copy) && p.hasSameOrder(p));
        p.shuffle();
        // This is an identity check: the very same object must stay current after the shuffle.
        assertTrue(current == p.getCurrentItem());
        assertFalse(p.hasSameOrder(copy));
        assertEquals(20, p.size());
    }

    @Test
    public void sameIdSameContentSameInstance() {
        Playlist p = playlist("a", 3);
        Playlist copy = playlist("a", 3);
        // isSameAs fails for a list that differs only in id, and isSame also fails once the
        // current index differs.
        assertFalse(p.isSameAs(null) || p.isSame(null));
        assertTrue(p.isSameAs(copy) && p.isSame(copy));
        assertFalse(p.isSameAs(playlist("b", 3)));
        copy.setCurrentIndex(1);
        assertFalse(p.isSame(copy));
        assertTrue(copy.isSame(copy));
    }

    @Test
    public void audioItemsMatchByUriAndTitleAndSurviveAParcel() {
        Playlist p = playlist("a", 2);
        AudioItem item = p.getItem(0);
        // matches is false for null, for another track and even between two empty items, while
        // areSame treats two nulls as the same.
        assertFalse(item.matches(null) || item.matches(p.getItem(1)) || AudioItem.empty().matches(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null) && AudioItem.areSame(item, playlist("b", 2).getItem(0)));
        // A local asset name has no shareable uri.
        assertFalse(AudioItem.areSame(null, item) || item.hasShareableUri());

        Parcel parcel = Parcel.obtain();
        // year is set before writing, so the round trip shows that this field is parceled too.
        item.year = "1999";
        parcel.writeParcelable(item, 0);
        // The parcel is rewound so that reading starts at the written item.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(back.matches(item) && back.isAsset());
        assertEquals("1999", back.year);
    }

    @Test
    public void onlyScreensWithAnExpandableTrackAreExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio41077_track_types, R.array.Audio41077_track_files));
        // A list without an expandable entry (here an empty one) is not.
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));
    }
}
