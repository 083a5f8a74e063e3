/*
 * Robolectric tests of Playlist: how next and previous walk a shuffled order, how the end of the
 * list follows the repeat mode, and how PlaylistExpander turns a podcast feed into file items.
 * build() is also used by PlaylistManagerTest and makes a playlist of numbered tracks through
 * Playlist.Builder. The expander test serves an RSS feed from a local HttpServer and stops it in
 * finally.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
   /**
    * Track i is file "t" + i + ".mp3" titled "Track i"; type is asset for 0, shoutcast for 1 and
    * file for the rest, so size 4 gives asset, shoutcast, file, file.
    */
   static Playlist build(final int size, final Playlist.ShuffleMode shuffleMode, final Playlist.RepeatMode repeatMode) {
      final String[] files = new String[size];
      final String[] titles = new String[size];
      final String[] types = new String[size];
      for (int i = 0; i < size; ++i) {
         files[i] = "t" + i + ".mp3";
         titles[i] = "Track " + i;
         types[i] = (i == 0 ? "asset" : i == 1 ? "shoutcast" : "file");
      }
      final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
      builder.id = "Audio579366/test";
      builder.source = Playlist.Builder.Source.RESOURCES;
      // The titles array is passed for both text arguments.
      builder.setTracks(files, titles, titles, types);
      builder.shuffleMode = shuffleMode;
      builder.repeatMode = repeatMode;
      return builder.build();
   }

   @Test public void shuffledPlaylistStepsThroughAPermutationStartingAtTheCurrentTrack() {
      final Playlist p = build(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
      p.setCurrentIndex(3);
      // Shuffling after setCurrentIndex(3) makes the order start at track 3.
      p.shuffle();
      final List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
      Collections.sort(sorted);
      // The sorted copy equals 0 to 5, so the order holds each index exactly once.
      assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
      assertEquals(3, (int) p.shuffleOrder.get(0));
      // Five manual steps visit order positions 1 to 5 in turn.
      for (int i = 1; i < 6; ++i) {
         assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
         assertEquals(p.shuffleOrder.get(i), (Integer) p.getCurrentIndex());
      }
      // a manual next wraps; previous walks the same order back
      assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
      // The wrap to position 0, track 3, happens although the repeat mode is OFF.
      assertEquals(3, p.getCurrentIndex());
      assertTrue(p.previous());
      // Previous from position 0 goes back to position 5.
      assertEquals(p.shuffleOrder.get(5), (Integer) p.getCurrentIndex());
   }

   @Test public void endOfListFollowsTheRepeatMode() {
      final Playlist p = build(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
      p.setCurrentIndex(2);
      // Sequential, repeat OFF, at the last index 2: an ended track reports false and the index
      // stays.
      assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(2, p.getCurrentIndex());
      p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      // ONE_TRACK replays index 2.
      assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(2, p.getCurrentIndex());
      p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // ALL_TRACKS wraps from 2 to 0.
      assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
      assertEquals(0, p.getCurrentIndex());
      // ONE_TRACK does not hold the user back
      p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      // A manual next under ONE_TRACK still moves from 0 to 1.
      assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
      assertEquals(1, p.getCurrentIndex());
   }

   @Test public void expanderTurnsFeedsIntoEpisodesAndFailsOnABadFeed() throws Exception {
      // Port 0 lets the system pick a free port, read back through getAddress.
      final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/feed.xml", exchange -> {
         // Item one has both a title and an itunes:title and an HTML description in CDATA; item
         // two has no enclosure; item three's enclosure has no type.
         final byte[] body = ("<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
               + "<title>Show</title><item><title>Ep 1</title><itunes:title>Other</itunes:title>"
               + "<description><![CDATA[<b>First</b>]]></description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
               + "<item><title>No audio</title></item>"
               + "<item><title>Ep 2</title><description>Second</description><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
               + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try {
         final String base = "http://127.0.0.1:" + server.getAddress().getPort();
         final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio579366/test", "Test");
         // Parallel arrays give each source's uri, title, description and type: the shoutcast
         // entry and a podcast feed to fetch.
         final Playlist p = expander.expand(new String[] {"live.pls", base + "/feed.xml"}, new String[] {"Live", "Feed"},
               new String[] {"", ""}, new String[] {"shoutcast", "podcast"}).getResult();
         assertEquals(Playlist.PlaylistExpander.State.FINISHED, expander.state);
         // The shoutcast entry stays as is; the feed gives two FILE items, using the plain title
         // over itunes:title, keeping the CDATA HTML raw, skipping the item without an enclosure
         // and accepting an enclosure with no type.
         assertEquals(Arrays.asList(new AudioItem("live.pls", "Live", "", AudioItem.Type.SHOUTCAST),
               new AudioItem("http://127.0.0.1/1.mp3", "Ep 1", "<b>First</b>", AudioItem.Type.FILE),
               new AudioItem("http://127.0.0.1/2.mp3", "Ep 2", "Second", AudioItem.Type.FILE)), p.items);
         assertEquals("Audio579366", p.folder);

         final Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Audio579366/test", "Test");
         // Only /feed.xml has a handler, so this path is not found; the expansion gives a null
         // result and the FAILED state.
         assertNull(failing.expand(new String[] {base + "/missing.xml"}, new String[] {"Feed"}, new String[] {""},
               new String[] {"podcast"}).getResult());
         assertEquals(Playlist.PlaylistExpander.State.FAILED, failing.state);
      } finally {
         // stop(0) returns without waiting for open exchanges.
         server.stop(0);
      }
   }
}
