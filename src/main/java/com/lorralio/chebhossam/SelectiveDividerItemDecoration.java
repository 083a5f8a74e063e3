/*
 * Reserves space for list dividers between RecyclerView items and draws them, skipping items that
 * opt out. The constructor takes the divider drawable from the theme's listDivider and the padding
 * from a dimension resource. getItemOffsets pads each child by the divider size plus padding, and
 * onDraw paints the drawable in the strip just before each child that passes the same test. Both
 * passes use shouldDrawDivider and skip layout position 0, so the reserved space and the painted
 * dividers match, and both switch on the orientation fixed at construction.
 */
package com.lorralio.chebhossam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView.ItemDecoration
 *
 * A decorator that draws dividers only before items that allow one.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by ViewHolders to decide, item by item, whether a divider comes before them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    /**
     * Extra space in pixels reserved before each divided item, on top of the divider's own size.
     */
    private int basePadding;
    /**
     * Extra space at the list's ends: before the first item after the header, and after the last
     * item.
     */
    private int edgeOffset;
    private int orientation;
    /**
     * When true, position 0 is treated as a header, so the start edge offset moves to position 1.
     */
    private boolean headerEnabled;
    /**
     * Fallback for holders that do not implement Selectable; it starts false, so such items get no
     * divider.
     */
    private boolean selectAllByDefault;

    public SelectiveDividerItemDecoration(Context ctx, AttributeSet attrs, int orientation) {
        final TypedArray styledAttrs = ctx.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });
        divider = styledAttrs.getDrawable(0);
        styledAttrs.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        headerEnabled = true;
        basePadding = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = basePadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof Selectable) {
            return ((Selectable)holder).isSelectable();
        }
        return selectAllByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int pos = parent.getChildLayoutPosition(view);

        int topOffset = 0;
        int bottomOffset = 0;

        // With the header on, position 1 gets the start edge. Because of the else, a list whose
        // last item is also that position gets only the top edge.
        if (pos == (headerEnabled ? 1 : 0)) {
            topOffset = edgeOffset;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            bottomOffset = edgeOffset;
        }

        // Example, vertical, header on, divider height 2, basePadding 16: position 1 gets a top of
        // 16 + 16 + 2 = 34, a later divided item gets 16 + 2 = 18, and position 0 gets no divider
        // space.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            topOffset += basePadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + topOffset, 0, bottomOffset);
            } else {
                // Horizontal lists put the same amounts on the left and right instead of the top
                // and bottom.
                outRect.set(divider.getIntrinsicWidth() + topOffset, 0, bottomOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();

            // As in getItemOffsets, only the item at position 0 never gets a divider before it.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if ((parent.getChildLayoutPosition(child) == 0) || !shouldDrawDivider(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Rounding the translation keeps the divider attached to its child while the child
                // animates. The divider goes in the space reserved above the child.
                final int childMarginDelta = (int) (child.getTranslationY() + 0.5f);
                // Example: child top 100, top margin 0, translation 0 and divider height 2 give
                // bounds 98 to 100, so the divider sits directly against the child.
                int top = child.getTop() - params.topMargin + childMarginDelta - intrinsicHeight;

                // The divider spans the parent's width inside its horizontal padding.
                divider.setBounds(left, top, right, top + intrinsicHeight);
                divider.draw(canvas);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int intrinsicWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if ((parent.getChildLayoutPosition(child) == 0) || !shouldDrawDivider(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The horizontal pass mirrors the vertical one, using translationX and placing the
                // divider just left of the child's left margin.
                final int childMarginDelta = (int) (child.getTranslationX() + 0.5f);
                int left = child.getLeft() - params.leftMargin + childMarginDelta - intrinsicWidth;

                divider.setBounds(left, top, left + intrinsicWidth, bottom);
                divider.draw(canvas);
            }
        }
    }

}
