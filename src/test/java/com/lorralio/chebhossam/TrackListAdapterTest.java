/*
 * Checks, under Robolectric, the long-press menu on the second row of the track list. It collects
 * the dialog's entries and compares them to the expected list, then chooses Play. Choosing Play
 * must make index 1 current in the adapter's playlist and start a service with a PLAY action that
 * carries that index.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {
   @Test public void longPressMenuChoiceReachesTheActivity() {
      final AppHost host = new AppHost();
      final Audio579366 activity = Robolectric.buildActivity(Audio579366.class).setup().get();
      host.settle();
      final RecyclerView list = activity.findViewById(R.id.recycler);
      // performLongClick returns true only when a listener handled the long press, so this also
      // asserts the row has one; child 1 is the same index checked at the end.
      assertTrue(list.getChildAt(1).performLongClick());
      // Idling the main looper runs the posted work, so the dialog exists before getLatestDialog
      // is read.
      shadowOf(Looper.getMainLooper()).idle();
      final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      final List<String> entries = new ArrayList<>();
      for (int i = 0; i < menu.getAdapter().getCount(); i++) {
         entries.add(String.valueOf(menu.getAdapter().getItem(i)));
      }
      // bundled tracks get no download entries, and no pause or stop while another track is current
      assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
            "Play", "Restart from the beginning"), entries);
      // Clicks by the position of "Play" in the collected entries, so the test keeps working if
      // the menu order changes.
      shadowOf(menu).performItemClick(entries.indexOf("Play"));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, ((TrackListAdapter) list.getAdapter()).playlist.getCurrentIndex());
      final Intent play = shadowOf(host.app).getNextStartedService();
      assertEquals("com.lorralio.chebhossam.audio.action.PLAY", play.getAction());
      // The -1 default can never equal 1, so a missing extra fails here.
      assertEquals(1, play.getIntExtra("com.lorralio.chebhossam.extra.TRACK_INDEX", -1));
   }
}
