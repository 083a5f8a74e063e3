package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info (context menu entry 6) for each kind of track, through the running activity. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    private final AtomicInteger statusHits = new AtomicInteger();
    private volatile String statusPage;
    private ActivityController<Audio579366> controller;
    private Audio579366 activity;

    @Before public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusHits.incrementAndGet();
            final byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(Audio579366.class).setup();
        activity = controller.get();
        host.settle();
    }

    @After public void tearDown() {
        server.stop(0);
    }

    /** Makes the activity's track at index one of this type at this uri. */
    static AudioItem track(Audio579366 activity, int index, AudioItem.Type type, String uri) {
        final AudioItem item = ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(index);
        item.type = type;
        item.uri = uri;
        return item;
    }

    /** Chooses a track's context menu entry: the group is the action, the item id the track. */
    static void select(Audio579366 activity, int group, int index) {
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Asks for the info of the track, lets the task answer, and returns the dialog shown. */
    private Dialog info(int index) throws InterruptedException {
        // Robolectric's showDialog prepares a dialog only when it creates it (a device prepares it
        // on every show), so the last answer's dialog is closed for good first
        activity.removeDialog(2);
        select(activity, 6, index);
        for (int i = 0; (i < 500) && (activity.trackInfoTask != null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        final TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test public void bundledTrackShowsItsTags() throws Exception {
        // the device's decoder knows the tags of the bundled file
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final AssetFileDescriptor fd = host.app.getAssets().openFd("Audio579366/tone_a440.wav");
        final DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pitches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        final Dialog dialog = info(0);
        // no title tag: the track's own title
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("The Tuners", text(dialog, R.id.artist_text));
        assertEquals("Pitches", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("One second at 440 Hz", text(dialog, R.id.description_text));

        // a rotation brings the dialog back with its texts (Robolectric keeps no managed dialogs,
        // so the test does the system's restore step: create, prepare, show)
        controller.recreate();
        activity = controller.get();
        final Dialog restored = activity.onCreateDialog(2);
        restored.create();
        activity.onPrepareDialog(2, restored);
        restored.show();
        assertEquals("The Tuners", text(restored, R.id.artist_text));
        assertEquals("One second at 440 Hz", text(restored, R.id.description_text));

        // a rotation while the tags are read: the restored progress dialog is prepared before the
        // playlist is loaded again
        select(activity, 6, 0);
        controller.recreate();
        activity = controller.get();
        activity.onPrepareDialog(3, activity.onCreateDialog(3));
        host.settle();
        assertEquals("The Tuners", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test public void unreadableRemoteFileStillShowsTitleAndDescription() throws Exception {
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        track(activity, 1, AudioItem.Type.FILE, uri);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));

        final Dialog dialog = info(1);
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("One second at 523 Hz", text(dialog, R.id.description_text));
    }

    @Test public void liveStreamShowsTheServerStatusAndSkipsABadPageAfterwards() throws Exception {
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final String radio = track(activity, 1, AudioItem.Type.SHOUTCAST, base + "/;").uri;
        final String other = track(activity, 2, AudioItem.Type.SHOUTCAST, base + "/live").uri;
        final String nl = System.getProperty("line.separator");

        // the song title keeps its commas
        statusPage = "<html><head></head><body>12,1,40,100,9,128,Band, The - Song, Part 2</body></html>";
        Dialog dialog = info(1);
        assertEquals("Tone C" + nl + nl + "Band, The - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(activity.lastBad7Html);

        // a line of six fields is no status line: the dialog still closes on the plain title
        statusPage = "<html><body>12,1,40,100,9,128</body></html>";
        dialog = info(1);
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(radio, activity.lastBad7Html);

        // a page that is no status page at all
        statusPage = "<html><body><h1>SHOUTcast Administrator</h1></body></html>";
        info(2);
        assertEquals(other, activity.lastBad7Html);
        assertEquals(3, statusHits.get());

        // the remembered bad page is not asked again
        dialog = info(2);
        assertEquals(3, statusHits.get());
        assertEquals("Tone E", text(dialog, R.id.title_text));
        assertEquals("One second at 659 Hz", text(dialog, R.id.description_text));
    }
}
