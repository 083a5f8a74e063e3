/*
 * Exercises the track screen activity under Robolectric. It covers where the playlist comes from
 * with and without a network, the refresh item's progress view, shuffle and repeat changes from
 * the indicator buttons and the options menu, and the share texts built from track fields. Each
 * test gets a new AppHost in setUp, starts the activity through start(), and reads the playlist
 * back through the RecyclerView's adapter. Results are checked in the activity's shared
 * preferences, the adapter's Playlist, and the AudioService instance that the host returns.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageButton;

import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The track screen's own jobs: where its list comes from, refresh, the shuffle and repeat modes,
 * and the share texts.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackScreenTest {
    /**
     * Replaced before every test by setUp; its app field is the context used for system services.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Builds and fully sets up the activity, then calls host.settle() before returning, because
     * every test reads the list only after that point.
     */
    private Audio579366 start() {
        final Audio579366 activity = Robolectric.buildActivity(Audio579366.class).setup().get();
        host.settle();
        return activity;
    }

    /**
     * The cast assumes the adapter on R.id.recycler is a TrackListAdapter and throws
     * ClassCastException otherwise.
     */
    private static Playlist playlist(final Audio579366 activity) {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void offlineTheListComesFromTheArraysWithoutRefresh() {
        // Clearing the active network before start() is what the offline expectations below rely
        // on.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Audio579366 activity = start();
        assertEquals(3, playlist(activity).size());
        assertEquals("Tone C", playlist(activity).getItem(1).title);
        assertEquals(PlaylistStatus.UNKNOWN, Audio579366_PlaylistManager.readStatus(activity));
        // findItem returning null means the refresh item is absent from the options menu, not
        // merely disabled.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void onlineTheListIsExpandedAndSavedAndRefreshShowsProgress() {
        final Audio579366 activity = start();
        assertEquals(3, playlist(activity).size());
        assertEquals(PlaylistStatus.SAVED, Audio579366_PlaylistManager.readStatus(activity));
        // Saving is confirmed two ways: by the stored status and by the JSON file in the app's
        // private files directory.
        assertTrue(activity.getFileStreamPath("Audio579366_playlist.json").exists());

        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // Right after the click the item's action view is expanded as progress. It collapses only
        // after settle(), and the status remains SAVED.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio579366_PlaylistManager.readStatus(activity));
    }

    @Test
    public void shuffleAndRepeatChangeFromTheBarAndTheMenu() {
        final Audio579366 activity = start();
        final SharedPreferences prefs = activity.getSharedPreferences("com.lorralio.chebhossam.AudioActivity", Context.MODE_PRIVATE);
        final ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Captures the filter before the toggle, so the test can tell that turning shuffle on
        // changes the button's look.
        final Object dimmed = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(dimmed, shuffle.getColorFilter());
        final Playlist list = playlist(activity);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // A set of size 3 shows the shuffle order holds three distinct entries for the three
        // tracks.
        assertEquals(3, new HashSet<>(list.shuffleOrder).size());
        // The service must hold the same shuffle order as the screen's playlist.
        assertEquals(list.shuffleOrder, host.service(AudioService.class).getPlaylist().shuffleOrder);

        final String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        final String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Three clicks step ONE_TRACK, ALL_TRACKS, OFF. Index i of both arrays is what click i
        // should produce, as a toast and as the stored name.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }

        // The menu sets a mode directly instead of cycling, and the change must reach both the
        // service and the screen's playlist.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    /**
     * Builds a context-menu item whose id is the track index and whose group id is 4. It passes
     * the item to onContextItemSelected and returns the text of the started share intent.
     */
    private String shareTrack(final Audio579366 activity, final int index) {
        final RoboMenuItem share = new RoboMenuItem(index);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTextsNameTheTrackWithWhatItHas() {
        final Audio579366 activity = start();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The options-menu share names the list and no single track.
        assertEquals("Listening to Tracks", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        final List<AudioItem> items = playlist(activity).items;
        // Fields are set directly on the playlist's items, so each share text below sees a
        // different mix of them.
        items.get(0).album = "Album";
        items.get(0).artist = "Artist";
        items.get(0).year = "2001";
        items.get(1).artist = "Artist";
        items.get(2).year = "2001";
        items.get(2).type = AudioItem.Type.FILE;
        items.get(2).uri = "http://127.0.0.1/e.mp3";
        // Traced: item 0 has album, artist and year, giving "(Album, Artist, 2001)". Item 1 has
        // only an artist, giving "(Artist)". Item 2 has a year, and as a FILE its uri follows the
        // parentheses.
        assertEquals("Listening to Tone A (Album, Artist, 2001)", shareTrack(activity, 0));
        assertEquals("Listening to Tone C (Artist)", shareTrack(activity, 1));
        assertEquals("Listening to Tone E (2001) http://127.0.0.1/e.mp3", shareTrack(activity, 2));
    }
}
