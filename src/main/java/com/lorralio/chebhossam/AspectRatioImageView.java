/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The fit attribute picks
 * width, height or both. The space available is the measure-spec size minus padding. It can also
 * be capped by the size of a chosen ancestor view, multiplied by widthRatio and heightRatio.
 * onMeasure works out the target size and hands ImageView EXACTLY specs. It passes the incoming
 * specs through unchanged when there is no drawable, no fit flag, or a non-positive intrinsic
 * dimension.
 */
package com.lorralio.chebhossam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView which scales the drawable according to its aspect ratio. The size
 * of the drawable is constrained by the size of the ImageView and optionally by
 * the size of an ancestor View, scaled by the width and height ratios.
 */
public class AspectRatioImageView extends ImageView {
   /**
    * Set when bit 1 of fit is on; fit=3 turns on both fitWidth and fitHeight.
    */
   private final boolean fitWidth;
   private final boolean fitHeight;
   /**
    * Stays -1 when the attribute is absent, which turns off the ancestor cap.
    */
   private final int ratioViewId;
   /**
    * Multiplies the ancestor's size; defaults to 1.0, and when both ratios are 1.0 no ancestor
    * lookup happens.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // both fit flags are read from the same attribute
      fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
      fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
      ratioViewId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
      widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      // The TypedArray must be recycled once all values have been read.
      ta.recycle();
   }

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int paddingWidth = getPaddingLeft() + getPaddingRight();
      int paddingHeight = getPaddingTop() + getPaddingBottom();
      // Only the spec size is used, not its mode, so the result can be negative when padding is
      // larger than the size.
      double w = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
      double h = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

      if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
         View ratioView = null;
         ViewParent parent = getParent();
         // Walks up the parent chain and keeps the nearest ancestor whose id equals ratioViewId.
         while (parent != null) {
            View v = (View) parent;
            int id = v.getId();
            if (id == ratioViewId) {
               ratioView = v;
               break;
            }
            parent = v.getParent();
         }
         if (ratioView != null) {
            ViewGroup.LayoutParams layoutParams = ratioView.getLayoutParams();
            if (layoutParams != null) {
               // A fixed layout width (> 0) wins; MATCH_PARENT and WRAP_CONTENT are negative, so
               // the measured width is used instead. Example: width 400, widthRatio 0.5, padding
               // 20 gives maxW = 180.
               double maxW = (layoutParams.width > 0 ? layoutParams.width : ratioView.getMeasuredWidth()) * widthRatio - paddingWidth;
               double maxH = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingHeight : (ratioView.getMeasuredHeight() * heightRatio - paddingHeight);
               // A cap only shrinks w or h, and a non-positive cap, such as from an ancestor
               // measured at 0, is ignored.
               if (maxW > 0 && w > maxW) w = maxW;
               if (maxH > 0 && h > maxH) h = maxH;
            }
         }
      }

      final Drawable d = getDrawable();
      if (d != null) {
         if (fitWidth && fitHeight) {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
               // Takes the smaller scale so the drawable fits both ways; with w=300, h=200 and a
               // 600x300 drawable, the scales are 0.5 and 0.667, so 0.5 gives 300x150 plus
               // padding.
               final double ratio = Math.min(Math.abs(w / dw), Math.abs(h / dh));
               // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
               final int width = (int) (dw * ratio + 0.5) + paddingWidth;
               final int height = (int) (dh * ratio + 0.5) + paddingHeight;
               super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            } else {
               // Some drawables report -1 for intrinsic size, and then normal ImageView measuring
               // applies.
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (fitWidth) {
            double dw = d.getIntrinsicWidth();
            if (dw > 0) {
               // Height follows from width and the drawable's proportions, e.g. w=320 with a
               // 640x480 drawable gives 240 plus vertical padding; the width spec is passed
               // through unchanged.
               final int height = (int) (0.5 + w * d.getIntrinsicHeight() / dw) + paddingHeight;
               super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (fitHeight) {
            double dh = d.getIntrinsicHeight();
            if (dh > 0) {
               // Mirror of the fitWidth case: width comes from h times the drawable's
               // width/height.
               final int width = (int) (0.5 + h * d.getIntrinsicWidth() / dh) + paddingWidth;
               super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            // With no fit flag the ancestor cap has no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }

}
