/*
 * Measures an image view so its size follows the drawable's intrinsic aspect ratio. The
 * constructor reads the match flags, an optional anchor view id and width and height ratios from
 * XML attributes. onMeasure first removes padding from the offered size. It then optionally caps
 * that size at a fraction of the nearest ancestor whose id equals the anchor. Finally it replaces
 * one or both measure specs with EXACTLY sizes derived from the drawable before passing them to
 * ImageView.
 */
package com.melnetra.radio1077estrie;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 *  An ImageView that scales its drawable to fit the available width, height or both while
 *  preserving the drawable's aspect ratio.  The available size can optionally be limited to a
 *  ratio of the size of an ancestor view (the ratio anchor).
 */

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioAnchorId;
    /**
     * Fractions of the anchor's size used as an upper bound; both default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit mask: bit 1 matches width and bit 2 matches height. A value of 3
        // sets both, and the default 0 leaves measuring entirely to ImageView.
        matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // NO_ID, the default, disables the ancestor search in onMeasure.
        ratioAnchorId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Account for padding in reported view dimensions
        final int paddingH = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingV = this.getPaddingTop() + this.getPaddingBottom();
        // Kept as doubles so the scale arithmetic below does not truncate through integer
        // division.
        double h = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        double w = MeasureSpec.getSize(widthMeasureSpec) - paddingH;

        // Limit the view size to the size of the anchor if specified
        if (ratioAnchorId != View.NO_ID && !(widthRatio == 1 && heightRatio == 1)) {
            ViewParent parent = getParent();
            // Walks up the parent chain to the first ancestor with the anchor id; if none matches,
            // w and h stay as offered.
            while (parent instanceof View) {
                View view = (View) parent;
                double anchorW = -1;
                double anchorH = -1;
                int viewId = view.getId();
                if (viewId == ratioAnchorId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead.
                        // Example: an anchor 400 wide with widthRatio 0.5 and 20 px of horizontal
                        // padding gives anchorW 180.
                        if (lp.width > 0) {
                            anchorW = lp.width * widthRatio - paddingH;
                        } else {
                            anchorW = view.getMeasuredWidth() * widthRatio - paddingH;
                        }
                        if (lp.height > 0) {
                            anchorH = lp.height * heightRatio - paddingV;
                        } else {
                            anchorH = view.getMeasuredHeight() * heightRatio - paddingV;
                        }
                        // The anchor can only shrink the available size, never enlarge it, and a
                        // non-positive bound is ignored.
                        if (anchorH > 0 && h > anchorH) {
                            h = anchorH;
                        }
                        if (anchorW > 0 && w > anchorW) {
                            w = anchorW;
                        }
                    }
                    // The search stops at the first matching ancestor, even one without layout
                    // params.
                    break;
                }
                parent = view.getParent();
            }
        }

        // Scale the drawable to the requested dimensions, keeping its aspect ratio
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double natW = drawable.getIntrinsicWidth();
                double natH = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so in that case the specs are
                // left unchanged.
                if (natW > 0 && natH > 0) {
                    // Fits inside both bounds by taking the smaller scale. Example: a 200x100
                    // drawable in 300x300 gives scales 1.5 and 3, so 1.5 wins and the result is
                    // 300x150 before padding is added back.
                    double scale = Math.min(Math.abs(w / natW), Math.abs(h / natH));
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    int scaledW = (int) (natW * scale + 0.5);
                    int scaledH = (int) (natH * scale + 0.5);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledW + paddingH, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledH + paddingV, MeasureSpec.EXACTLY);
                }
            } else if (matchWidth) {
                double natW = drawable.getIntrinsicWidth();
                if (natW > 0) {
                    double natH = drawable.getIntrinsicHeight();
                    // Width stays as offered and height follows the ratio. Example: w 300 with a
                    // 200x100 drawable gives height 150 plus the vertical padding.
                    int scaledH = (int) (w * natH / natW + 0.5) + paddingV;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledH, MeasureSpec.EXACTLY);
                }
            } else if (matchHeight) {
                double natH = drawable.getIntrinsicHeight();
                if (natH > 0) {
                    double natW = drawable.getIntrinsicWidth();
                    // Mirrors the width case. Example: h 150 with a 200x100 drawable gives width
                    // 300 plus the horizontal padding.
                    int scaledW = (int) (natW * h / natH + 0.5) + paddingH;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledW, MeasureSpec.EXACTLY);
                }
            }
        }
        // When no scaling case applied, the specs passed in reach ImageView unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
