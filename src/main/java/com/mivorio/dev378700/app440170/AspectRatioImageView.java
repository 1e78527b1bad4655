package com.mivorio.dev378700.app440170;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A view that maintains the aspect ratio of its image content.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioViewId;

    /**
     * Constructor
     *
     * @param context the application's context
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    } // AspectRatioImageView

    /**
     * Constructor
     *
     * @param context the application's context
     * @param attrs the attributes of the XML tag that is inflating the view
     * @param defStyleAttr an attribute in the current theme that contains a
     *                     reference to a style resource that supplies default
     *                     values for the view. Can be 0 to not look for
     *                     defaults.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView,
                defStyleAttr,
                0);

        // index 0: adjust flags (1 = width, 2 = height)
        adjustWidth = ((a.getInt(0, 0) & 1) == 1);
        adjustHeight = ((a.getInt(0, 0) & 2) == 2);

        // Index 2 holds the reference view id and -1 means none. Index 3 holds the width ratio and
        // index 1 the height ratio, and both ratios default to 1.0.
        ratioViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();
    } // AspectRatioImageView

    /**
     * Override to preserve aspect ratio; the ancestor with the configured
     * reference view id limits the available width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /*
         * Init
         */
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes with padding removed, taken from the spec whatever its mode.
        double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        double maxWidth = 0;
        double maxHeight = 0;

        /*
         * Try to get max width and height from reference view
         */
        if (this.ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = getParent() instanceof View ? (View)getParent() : null;

            while (p != null) {
                if (p.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();

                    if (null != lp) {
                        // An explicit positive layout size wins over the measured size.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // measured size, which may still be 0 before the first layout. Example:
                        // lp.width 600, widthRatio 0.5, hPadding 20 gives maxWidth 280.
                        double pWidth = (double)(lp.width > 0 ? lp.width : p.getMeasuredWidth());
                        maxWidth = pWidth * widthRatio - hPadding;

                        double pHeight = (lp.height > 0 ? (double)lp.height : (double)p.getMeasuredHeight());
                        maxHeight = pHeight * heightRatio - vPadding;

                        // Limits only shrink the size. A non-positive limit, such as one taken
                        // from a zero measured size, leaves the spec size unchanged.
                        if ((maxWidth > 0 && width > maxWidth)) {
                            width = maxWidth;
                        }

                        if ((maxHeight > 0 && height > maxHeight)) {
                            height = maxHeight;
                        }
                    }

                    // The walk stops at the nearest matching ancestor. If no ancestor matches, no
                    // limit is applied.
                    break;
                }

                p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }

        /*
         * Preserve aspect ratio
         */
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = (double)drawable.getIntrinsicWidth();
                double intrinsicHeight = (double)drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 here, so there is no aspect to
                // keep and the normal ImageView measure is used.
                if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
                    /** something is wrong: revert to original measure spec */
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The image is scaled to fit inside both limits. Example: content area 400x300 and
                // a 200x100 drawable give xRatio 2 and yRatio 3, so ratio 2 and a 400x200 result
                // before padding. Math.abs keeps the ratios non-negative when padding exceeds the
                // spec size.
                double xRatio = Math.abs(width / intrinsicWidth);
                double yRatio = Math.abs(height / intrinsicHeight);
                double ratio = Math.min(xRatio, yRatio);

                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel,
                // e.g. 199.6 becomes 200.
                int w = ((int)((intrinsicWidth * ratio) + 0.5)) + hPadding;
                int h = ((int)((intrinsicHeight * ratio) + 0.5)) + vPadding;

                // Both dimensions are EXACTLY, so the computed size is used whatever mode the
                // parent requested.
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            else if (adjustWidth) {
                double intrinsicWidth = (double)drawable.getIntrinsicWidth();
                double intrinsicHeight = (double)drawable.getIntrinsicHeight();

                if (intrinsicWidth <= 0.0) {
                    /** something is wrong: revert to original measure spec */
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // With only the width flag, the incoming width is kept and the height follows the
                // image aspect. Example: width 300 and a 200x100 drawable give h 150 plus
                // vPadding.
                int h = ((int)((width * intrinsicHeight / intrinsicWidth) + 0.5)) + vPadding;

                // The original width spec is passed on unchanged, so a cap from the reference view
                // affects only the derived height here.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            else if (adjustHeight) {
                double intrinsicWidth = (double)drawable.getIntrinsicWidth();
                double intrinsicHeight = (double)drawable.getIntrinsicHeight();

                if (intrinsicHeight <= 0.0) {
                    /** something is wrong: revert to original measure spec */
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // With only the height flag, the height is kept and the width follows the aspect.
                // Example: height 150 and a 200x100 drawable give w 300 plus hPadding.
                int w = ((int)((height * intrinsicWidth / intrinsicHeight) + 0.5)) + hPadding;

                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    } // onMeasure
} // AspectRatioImageView
