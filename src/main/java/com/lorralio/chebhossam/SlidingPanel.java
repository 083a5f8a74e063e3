/*
 * A LinearLayout that animates its own disappearance. Hiding a visible panel starts a loaded fade
 * animation, and the animation's end listener finishes the hide. Visibility is saved with the
 * instance state, and restoring applies it directly without animating.
 */
package com.lorralio.chebhossam;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * The animation duration comes from the animationDuration attribute and defaults to 300 ms.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;

    private boolean expanded = false;

    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The attribute value overrides the 300 ms field default when it is present.
        duration = styledAttrs.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        styledAttrs.recycle();

        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        slideAnimation.setDuration(duration);
        // animationListener is a field initializer, so it is already set when this constructor
        // body runs.
        slideAnimation.setAnimationListener(animationListener);
    }

    /**
     * Hiding a shown panel plays slideAnimation first; animationListener then sets it GONE while
     * the animation is still attached, so that call is immediate.
     */
    @Override
    public void setVisibility(int visibility) {
        // Only a GONE request on a visible panel that is not already running slideAnimation is
        // animated. VISIBLE and INVISIBLE requests, and repeat GONE requests made mid-animation,
        // apply at once.
        if ((visibility == GONE) && (getVisibility() == VISIBLE) && (getAnimation() != slideAnimation)) {
            startAnimation(slideAnimation);
        } else {
            super.setVisibility(visibility);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Calls super to bypass the override, so a panel restored as GONE does not replay the
        // animation.
        super.setVisibility(savedState.visibility);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order writeToParcel writes them: superclass state first, then
         * visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * The framework uses this to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };
}
