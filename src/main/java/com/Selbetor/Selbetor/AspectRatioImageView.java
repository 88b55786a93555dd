/*
 * An ImageView that reads adjust flags, an ancestor view id and two ratios from its styled
 * attributes once, at construction. In onMeasure it first caps the space it may use by a fraction
 * of that ancestor's size. It then sizes itself from the drawable's intrinsic aspect ratio. With
 * both flags set the drawable is scaled uniformly to fit both limits, and with one flag the other
 * dimension is derived from it. With no flag, or no drawable, measurement is left entirely to
 * ImageView.
 */
package com.Selbetor.Selbetor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    // Flag bit 1: height follows the available width
    private final boolean adjustWidth;

    // Flag bit 2: width follows the available height
    private final boolean adjustHeight;

    // Keep view WidthRatio*(parent width) and HeightRatio*(parent height)
    private final double widthRatio;
    private final double heightRatio;

    // Resource id of parent View
    private final int parentResId;

    /**
     * Inflation entry point; delegates with defStyle 0, so styled defaults come only from the
     * attribute set and theme.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The styleable is read by raw index rather than by generated constant, so the attribute
        // order declared for AspectRatioImageView must match 0 to 3 as listed below.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute indices: 0 adjust flags, 1 parent id, 2 width ratio, 3 height ratio
        int adjust = a.getInt(0, 0);
        // Bit flags combine: an adjust value of 3 sets both adjustWidth and adjustHeight, while 0
        // leaves both off and measuring falls through to ImageView.
        adjustWidth = (adjust & 0x01) == 0x01;
        adjustHeight = (adjust & 0x02) == 0x02;
        // -1 means no ancestor was named, which disables the ancestor cap in onMeasure.
        parentResId = a.getResourceId(1, -1);
        widthRatio = a.getFloat(2, 1);
        heightRatio = a.getFloat(3, 1);
        // The TypedArray is recycled only after every value has been copied into final fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        double size;
        // The limits start as the spec size minus padding, i.e. the content area the parent
        // offers.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor cap is skipped when both ratios are 1, so an ancestor id alone has no
        // effect.
        if (parentResId != -1
                && !(widthRatio == 1 && heightRatio == 1)) {
            // The view is to keep  widthRatio*(parent width) and heightRatio*(parent height)

            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up through View ancestors only, stopping at the first id match or when the
            // chain reaches a non-View parent such as the view root.
            while (parent != null) {
                if (parent.getId() == parentResId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double width;
                        double height;
                        // A fixed positive layout size is preferred; MATCH_PARENT, WRAP_CONTENT
                        // and 0 fall back to the ancestor's last measured size, which is 0 if it
                        // has not yet been measured.
                        if (layoutParams.width > 0) {
                            width = widthRatio * layoutParams.width - horizontalPadding;
                        }
                        else {
                            width = widthRatio * parent.getMeasuredWidth() - horizontalPadding;
                        }
                        if (layoutParams.height > 0) {
                            height = heightRatio * layoutParams.height - verticalPadding;
                        }
                        else {
                            height = heightRatio * parent.getMeasuredHeight() - verticalPadding;
                        }
                        // The cap only ever shrinks a limit and ignores non-positive results, e.g.
                        // widthRatio 0.5, ancestor width 800 and padding 20 give 380, which
                        // replaces a maxWidth of 980.
                        if (height > 0 && maxHeight > height) {
                            maxHeight = height;
                        }
                        if (width > 0 && maxWidth > width) {
                            maxWidth = width;
                        }
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Non-positive intrinsic sizes, as reported by drawables without a natural size,
                // fall back to plain ImageView measuring.
                if (w > 0 && h > 0) {
                    // Scale the drawable to fit inside the available space
                    size = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    // Sizes are rounded by adding 0.5 before truncating, padding is added back,
                    // and EXACTLY forces ImageView to take these sizes.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w * size + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (size * h + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            }
            else if (adjustWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Height follows the width limit in the drawable's proportion: maxWidth 300
                    // and a 150x100 drawable give 300 * 100 / 150 = 200; the width spec is passed
                    // on unchanged.
                    size = maxWidth * d.getIntrinsicHeight() / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int) (size + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            }
            else if (adjustHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirror of the width case: the width is derived from maxHeight, and the
                    // height spec is passed on unchanged.
                    size = d.getIntrinsicWidth() * maxHeight / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (size + 0.5)
                            + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
    }
}
