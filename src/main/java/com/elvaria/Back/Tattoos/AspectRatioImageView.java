/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the parent
 * offers. The adjust flags, ratios and reference id are read once from XML attributes and stay
 * fixed. At measure time the spec sizes minus padding give a maximum box, which the reference
 * ancestor can only shrink. Depending on the flags, the code then either scales the drawable to
 * fit both sides or keeps one side and derives the other. The result goes to ImageView.onMeasure
 * as EXACTLY specs.
 */
package com.elvaria.Back.Tattoos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Fractions of the reference ancestor's width and height that cap this view's content box.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute. The TypedArray must be recycled,
        // which happens once every field has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 1 adjusts the width, bit 2 the height, and a value
        // of 3 adjusts both.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // No reference view by default; both ratios default to 1, which also disables the ancestor
        // lookup.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the mode, and padding is removed so the limits apply to
        // the content box.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            View parentView;
            // Walks up the ancestors until one carries the reference id, and stops at the root.
            while ((parentView = parent instanceof View ? (View) parent : null) != null) {
                if (parentView.getId() == referenceViewId) {
                    break;
                }
                parent = parentView.getParent();
            }
            // A null parentView means the walk reached a non-View parent without finding the id,
            // so no limit is applied.
            if (parentView != null) {
                final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                if (lp != null) {
                    // A positive layout width is an explicit size in pixels. MATCH_PARENT,
                    // WRAP_CONTENT or 0 fall back to the width measured in the last pass. Example:
                    // lp.width 600, widthRatio 0.5 and padding 20 give a limit of 280.
                    double parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                    double parentHeight = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
                    double limitWidth = (parentWidth * widthRatio) - paddingHorizontal;
                    double limitHeight = (parentHeight * heightRatio) - paddingVertical;
                    // The reference view only ever shrinks the available space
                    if (limitWidth > 0.0 && maxWidth > limitWidth) {
                        maxWidth = limitWidth;
                    }
                    if (limitHeight > 0.0 && maxHeight > limitHeight) {
                        maxHeight = limitHeight;
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        // With no drawable there is no ratio to keep, so the limits computed above are ignored.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustWidth && adjustHeight) {
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                // Invalid drawable: just pass through arguments
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale makes both sides fit. Example: a 400x300 box and a 200x100
            // drawable give scales 2 and 3, so 2 is used and the content is 400x200 before
            // padding. Math.abs keeps the scale non-negative when padding exceeds the spec size.
            final double scale = Math.min(Math.abs(maxWidth / drawableWidth),
                    Math.abs(maxHeight / drawableHeight));
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(
                            (int) (drawableWidth * scale + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                            (int) (drawableHeight * scale + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
        } else {
            if (adjustWidth) {
                // Keep the given width and derive the height from the drawable
                final double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth <= 0) {
                    // Invalid drawable: just pass through arguments
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double drawableHeight = drawable.getIntrinsicHeight();
                // The width spec passes through unchanged. Example: maxWidth 300 and a 200x100
                // drawable give a height of 150 plus vertical padding. Adding 0.5 rounds to the
                // nearest pixel.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                        (int) (maxWidth * drawableHeight / drawableWidth + 0.5) + paddingVertical,
                        MeasureSpec.EXACTLY));
            } else if (adjustHeight) {
                // Keep the given height and derive the width from the drawable
                final double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight <= 0) {
                    // Invalid drawable: just pass through arguments
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double drawableWidth = drawable.getIntrinsicWidth();
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(
                        (int) (maxHeight * drawableWidth / drawableHeight + 0.5) + paddingHorizontal,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                // Neither flag is set, so the reference-view limits have no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
