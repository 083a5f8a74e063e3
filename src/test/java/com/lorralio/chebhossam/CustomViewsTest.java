/*
 * Robolectric tests for three custom views: an image view sized from its drawable's aspect ratio,
 * a panel that slides out when hidden, and a RecyclerView divider decoration that offsets and
 * draws only above selectable rows. Each test builds its view from an attribute set made in code
 * and drives measure, layout or visibility changes by hand. It then reads back measured sizes, the
 * running animation, restored state or the drawable's bounds. The activity field supplies the
 * context for every view.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own set-up activity;
     * the sliding panel test also uses it as the window that hosts the panel.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The drawable is always 200 x 100, a 2:1 ratio, so each expected size below is a
     * multiplication or division by 2.
     */
    private AspectRatioImageView image(final String fit, final String widthRatio) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            // The width ratio is tied to the view id recycler, which the capped case gives to a
            // FrameLayout that holds the view.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioViewId, "@id/recycler");
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // a 200 x 100 drawable
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * The width spec is EXACTLY and the height spec AT_MOST, so the view may choose any height up
     * to the limit; the result is {measured width, measured height}.
     */
    private static int[] measure(final View view, final int width, final int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFollowsItsFitFlagsAndRatios() {
        // Fit to width: 300 / 2 = 150 high, well under the 1000 limit.
        assertEquals(150, measure(image("width", null), 300, 1000)[1]);
        // Fit to height: 200 * 2 = 400 wide, so the measured width differs from the exact 300 the
        // spec asked for.
        assertEquals(400, measure(image("height", null), 300, 200)[0]);
        // both flags: the whole drawable fits inside 300 x 100, so 200 x 100
        final int[] both = measure(image("width|height", null), 300, 100);
        // Fitting by width alone would need 300 / 2 = 150 high, past the 100 limit, so the height
        // bounds it and the width becomes 100 * 2 = 200.
        assertEquals(200, both[0]);
        assertEquals(100, both[1]);
        // a 400 px wide ancestor at widthRatio 0.5 caps the width at 200
        final FrameLayout ancestor = new FrameLayout(activity);
        // This id must match the ratioViewId set by image(), or the view would find no ancestor to
        // cap it.
        ancestor.setId(R.id.recycler);
        final AspectRatioImageView capped = image("width|height", "0.5");
        ancestor.addView(capped);
        // The ancestor is never measured here, so these params carry its 400 px width; 400 * 0.5 =
        // 200.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // Without the cap, a 300 x 1000 box would give 300 x 150; the ratio brings the width down
        // to 200.
        assertEquals(200, measure(capped, 300, 1000)[0]);
    }

    @Test
    public void slidingPanelAnimatesOutWithItsDurationAndKeepsItsVisibility() {
        // The duration is given as the string "750" and read when the panel is constructed.
        final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "750").build();
        final SlidingPanel panel = new SlidingPanel(activity, attrs);
        // A view without an id saves no hierarchy state; the restored panel gets the same id so
        // its state is found under the same key.
        panel.setId(R.id.recycler);
        activity.setContentView(panel);
        // Hiding starts an animation instead of hiding at once: right after this call the panel
        // still reports VISIBLE and carries a 750 ms animation.
        panel.setVisibility(View.GONE);
        assertEquals(750, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 800 ms on the main looper passes the 750 ms duration, so the animation's end has set
        // GONE and cleared the animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(panel.getAnimation());

        final SparseArray<Parcelable> state = new SparseArray<>();
        // The state is saved after the animation ends, and a fresh panel comes back GONE, so the
        // visibility is carried in the saved state.
        panel.saveHierarchyState(state);
        final SlidingPanel restored = new SlidingPanel(activity, attrs);
        restored.setId(R.id.recycler);
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    /**
     * The decoration asks each row's holder through Selectable whether it may get a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean selectable;

        Holder(final View view, final boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        @Override
        public boolean isSelectable() {
            return selectable;
        }
    }

    @Test
    public void dividerOffsetsOnlySelectableRowsPastTheFirst() throws Exception {
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(final ViewGroup parent, final int type) {
                final View row = new View(activity);
                // Rows of 10 px in a 400 px list all fit, so layout creates a child view for each
                // of the four positions.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                // Only position 1 returns type 0, so rows 0, 2 and 3 are selectable.
                return new Holder(row, type == 1);
            }

            @Override
            public void onBindViewHolder(final Holder holder, final int position) {
            }

            @Override
            public int getItemViewType(final int position) {
                // rows 0, 2 and 3 are selectable, row 1 is not
                return position == 1 ? 0 : 1;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // Measuring and laying out by hand creates the child rows that getChildAt reads below;
        // without it the list has no children.
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);
        // The decoration is not yet added to the list, so getItemOffsets is called directly, with
        // a null state.
        final SelectiveDividerItemDecoration divider = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        final int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        final int[] tops = new int[4];
        for (int i = 0; i < 4; i++) {
            final Rect out = new Rect();
            divider.getItemOffsets(out, list.getChildAt(i), list, null);
            tops[i] = out.top;
        }
        // Row 0 sits at the header position and gets no top offset.
        assertEquals(0, tops[0]);
        // row 1 is the first content row after the header position, so it gets only the edge offset
        assertEquals(padding, tops[1]);
        // Rows 2 and 3 are both selectable content rows past the first, so they get the same
        // offset, at least the padding.
        assertEquals(tops[3], tops[2]);
        assertEquals(true, tops[2] >= padding);

        // drawn in the space reserved above the row, not over the row itself
        list.addItemDecoration(divider);
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);
        divider.onDraw(new Canvas(), list, null);
        // The drawable is a private field read by reflection; after onDraw its bounds are those of
        // the last divider drawn, above row 3.
        final Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        final Rect drawn = ((Drawable) field.get(divider)).getBounds();
        assertEquals(true, drawn.height() > 0);
        // Ending at row 3's top and starting no earlier than row 2's bottom puts the divider
        // wholly in the gap its offset reserved.
        assertEquals(list.getChildAt(3).getTop(), drawn.bottom);
        assertEquals(true, drawn.top >= list.getChildAt(2).getBottom());
    }
}
