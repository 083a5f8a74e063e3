/*
 * Starts whatever activity the manifest names as the launcher, as the system would, then reads the
 * toolbar title, each attached track row and the player bar text. It prints these, renders the
 * decor view into target/screen.png, and only then checks them against the three bundled tones.
 * Because the screenshot is written before the asserts, a failing run still leaves the image to
 * inspect.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches the manifest's launcher activity, lets the host do the system's part,
 * prints what the screen shows and writes target/screen.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startShowsTheBundledTracks() throws Exception {
        final AppHost host = new AppHost();
        // The activity is looked up from the package manager rather than named here, so the test
        // follows whatever the manifest declares as launcher. If none is declared, launch is null
        // and the next line throws.
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        final Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out and have a size before the window is drawn.
        final Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        host.settle();

        final View window = activity.getWindow().getDecorView();
        final String title = String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final List<String> rows = new ArrayList<>();
        // Only rows the RecyclerView has attached as children are read, so a track laid out off
        // screen would be missing from rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            final ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.track_row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.track_row_description)).getText());
        }
        final String bar = text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total);

        System.out.println("Toolbar: " + title);
        for (String row : rows) {
            System.out.println("Track:   " + row);
        }
        System.out.println("Player:  " + bar);

        // The bitmap takes the decor view's laid-out size. The class's NATIVE graphics mode is
        // what makes draw fill it with real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Tracks", title);
        assertEquals(List.of("Tone A | One second at 440 Hz", "Tone C | One second at 523 Hz", "Tone E | One second at 659 Hz"), rows);
        // With nothing played yet the bar shows its empty title and zero times. The expected text
        // joins them with two spaces and " / ", giving "No track  0:00 / 0:00".
        assertEquals("No track  0:00 / 0:00", bar);
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
