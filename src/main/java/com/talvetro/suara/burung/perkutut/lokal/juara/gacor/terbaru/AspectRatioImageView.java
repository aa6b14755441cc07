package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView whose content box can be capped by a fraction of an ancestor's size, then sized to
 * keep the drawable's aspect ratio.
 */
public class AspectRatioImageView
        extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;

  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // adjust is a bit set: 0x1 turns on width adjustment and 0x2 turns on height adjustment,
    // so a value of 3 turns on both.
    adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
    adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);
    // NO_ID means no reference view. The check in onMeasure relies on this value.
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();

    double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // When both ratios are 1.0, the reference lookup is skipped even if an id is set.
    if (referenceViewId != NO_ID
        && (widthRatio != 1.0d || heightRatio != 1.0d)) {
      // There is a reference view defined and at least one of the ratios is set

      /**
       * Let's find the reference view in the hierarchy.
       * We walk through the parent hierarchy and assume that usually
       * referenced view is ancestor of this view.
       */
      View refView = null;
      ViewParent parent = getParent();
      // Only ancestors are searched. A sibling or child with that id is never found, and refView
      // ends null.
      while (parent != null) {
        if (!(parent instanceof View)) {
          // Not found the reference view
          break;
        }
        refView = (View) parent;
        if (refView.getId() == referenceViewId) {
          // Reference view found
          break;
        }
        // Parental recursion
        parent = parent.getParent();
        // This ancestor is not the reference view
        refView = null;
      }

      if (refView != null) {
        // We have a reference view

        ViewGroup.LayoutParams refViewLayoutParams = refView.getLayoutParams();
        if (refViewLayoutParams != null) {
          double refWidth = -1;
          double refHeight = -1;

          // Only a positive width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
          // negative, so the reference's measured width is used instead. That width can be 0
          // before the reference is measured, which makes refWidth negative and ignored below.
          if (refViewLayoutParams.width > 0) {
            // The reference view width in layout params is defined in pixels
            refWidth = refViewLayoutParams.width * widthRatio
                - paddingWidth;
          } else {
            // The reference view width is determined by the view
            refWidth = refView.getMeasuredWidth() * widthRatio - paddingWidth;

          }

          if (refViewLayoutParams.height > 0) {
            // The reference view height in layout params is defined in pixels
            refHeight = refViewLayoutParams.height * heightRatio
                - paddingHeight;
          } else {
            // The reference view height is determined by the view
            refHeight = refView.getMeasuredHeight() * heightRatio - paddingHeight;
          }


          // The reference can only shrink the box, never enlarge it. Example: spec 600 with
          // padding 20 gives width 580; a 800 px reference at ratio 0.5 gives 400 - 20 = 380, so
          // width becomes 380.
          if (refWidth > 0 && width > refWidth) {
            width = refWidth;
          }

          if (refHeight > 0 && height > refHeight) {
            height = refHeight;
          }

        }
      }
    }

    final Drawable dr = getDrawable();

    // A missing drawable, or a non-positive intrinsic size in the checked dimension, falls back to
    // default measuring.
    if (dr != null) {
      if (adjustWidth && adjustHeight) {
        double dw = dr.getIntrinsicWidth();
        double dh = dr.getIntrinsicHeight();

        if (dw > 0 && dh > 0) {
          // Scales the drawable to fit inside the box. Example: a 380x500 box and a 200x100
          // drawable give ratio min(1.9, 5) = 1.9, so 380x190 plus padding, both EXACTLY.
          double ratio = Math.abs(width / dw);
          ratio = Math.min(ratio, Math.abs(height / dh));
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) ((dw * ratio) + 0.5) + paddingWidth,
                  MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) ((dh * ratio) + 0.5) + paddingHeight,
                  MeasureSpec.EXACTLY)
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        double dw = dr.getIntrinsicWidth();

        if (dw > 0) {
          double dh = dr.getIntrinsicHeight();

          // Width keeps the incoming spec, and height is width * dh / dw. Example: width 380 with
          // a 200x100 drawable gives 190 plus padding.
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int) (((width * dh) / dw) + 0.5) + paddingHeight,
                  MeasureSpec.EXACTLY)
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        double dh = dr.getIntrinsicHeight();

        if (dh > 0) {
          double dw = dr.getIntrinsicWidth();

          // Width is height * dw / dh. Example: height 190 with a 200x100 drawable gives 380 plus
          // padding.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (((height * dw) / dh) + 0.5) + paddingWidth,
                  MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

  }

}
