package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A view that contains an image that should always maintain aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Whether width should follow the available width
     */
    private final boolean matchWidth;

    /**
     * Whether height should follow the available height
     */
    private final boolean matchHeight;

    /**
     * Reference to the ID of the view to scale dimensions against
     */
    private final int referenceId;

    /**
     * Ratio width to the dimensions of the reference view
     */
    private final double widthRatio;

    /**
     * Ratio height to the dimensions of the reference view
     */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read once here, so later changes to the style have no effect on a built view.
     * Defaults: no match flags, no reference view (View.NO_ID) and both ratios 1.0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray aAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // matchDimension is a flag set: bit 0x01 turns on matchWidth and bit 0x02 turns on matchHeight,
        // so a value of 3 turns on both.
        matchWidth = (aAttrs.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x01) == 0x01;
        matchHeight = (aAttrs.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x02) == 0x02;
        referenceId = aAttrs.getResourceId(R.styleable.AspectRatioImageView_referenceId, View.NO_ID);
        widthRatio = aAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = aAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycle only after every read, because the TypedArray must not be used once recycled.
        aAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double parentWidth, parentHeight;
        int horizontalPadding, verticalPadding;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidthMS = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeightMS = MeasureSpec.getSize(heightMeasureSpec);

        horizontalPadding = getPaddingLeft() + getPaddingRight();
        verticalPadding = getPaddingTop() + getPaddingBottom();

        // Start with the spec dimensions minus padding.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        parentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The reference is only looked up when an id is given and at least one ratio differs from
        // 1.0. With both ratios at 1.0, the spec size is kept even if a reference id is set.
        if (referenceId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
            // Traverse all parents until we reach the reference id
            View parent = (View) this.getParent();
            // Only ancestors are searched, so a sibling or child with the reference id never
            // matches.
            while (parent != null) {
                if (parent.getId() == referenceId) {
                    // Matching id, get dimensions from layout params or default measured ones.
                    ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();

                    // If we have the width, then use it but compute it against the ratio,
                    // otherwise use the measurement dimensions.

                    if (parentLayout != null) {
                        // A fixed layout size wins over the measured size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured size.
                        // Example: reference width 400, widthRatio 0.5 and padding 20 give 180.
                        double referenceWidth = (parentLayout.width > 0 ? parentLayout.width : parent.getMeasuredWidth()) * widthRatio
                                - horizontalPadding;
                        double referenceHeight = (parentLayout.height > 0 ? parentLayout.height : parent.getMeasuredHeight()) * heightRatio
                                - verticalPadding;

                        // Only shrink to the reference dimensions.
                        if (referenceWidth > 0 && parentWidth > referenceWidth) {
                            parentWidth = referenceWidth;
                        }
                        if (referenceHeight > 0 && parentHeight > referenceHeight) {
                            parentHeight = referenceHeight;
                        }
                    }
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Uses the smaller scale factor so the image fits both ways. Example: 300x300
            // available and a 600x400 image give factors 0.5 and 0.75. The view becomes 300x200
            // plus padding.
            if (matchWidth && matchHeight) {
                // Fit inside both dimensions
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the plain
                // spec.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScale = Math.abs(parentWidth / intrinsicWidth);
                    double heightScale = Math.abs(parentHeight / intrinsicHeight);
                    double min = Math.min(heightScale, widthScale);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * min + 0.5f) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * min + 0.5f) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Width keeps the incoming spec and height follows the image ratio. Example:
                    // 200 available with a 100x50 image gives height 100 plus vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + parentWidth * d.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: height keeps the spec and width is derived from
                    // the available height.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + parentHeight * d.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Probably Drawable was just not set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
