/*
 * Sizes an ImageView so that one or both sides follow the drawable's intrinsic aspect ratio,
 * inside the space the parent offers minus padding. The constructor reads five styled attributes
 * once into final fields. onMeasure can then tighten that space to a fraction of a named
 * ancestor's size. It computes the target size and passes it to ImageView's own onMeasure as
 * EXACTLY specs. With no drawable, or with neither match flag set, measuring is plain ImageView
 * behaviour.
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    // Which dimension follows the drawable's aspect ratio.
    private final boolean matchWidth;
    private final boolean matchHeight;

    // Anchor view and the fractions of its size the image may take.
    private final int ratioAnchorId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute index 0 is a bit field: value 1 turns on matchWidth and value 2 turns on
        // matchHeight, so 3 sets both and the default 0 sets neither.
        matchWidth = (typeArray.getInt(0, 0) & 1) == 1;
        matchHeight = (typeArray.getInt(0, 0) & 2) == 2;
        // Indices 2, 3 and 1 give the anchor id and the width and height fractions; a missing id
        // stays View.NO_ID and missing fractions default to 1.0.
        ratioAnchorId = typeArray.getResourceId(2, View.NO_ID);
        widthRatio = typeArray.getFloat(3, 1.0F);
        heightRatio = typeArray.getFloat(1, 1.0F);
        // The TypedArray is released only after every value has been copied into a field.
        typeArray.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int heightSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // The limits describe the content area: spec size less padding, whatever the spec mode.
        // Padding is added back when the final size is built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // With both fractions at 1.0 the anchor is never looked up, even when an id is set.
        if (ratioAnchorId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parents and stops at the first ancestor with the anchor id. If none has
            // it, up to the root (null, or a window's parent that is no View), the limits stay at
            // the measure spec sizes.
            for (ViewParent vp = getParent(); ; vp = vp.getParent()) {
                if (!(vp instanceof View)) {
                    break;
                } else if (((View) vp).getId() == ratioAnchorId) {
                    double maxRatioWidth;
                    double maxRatioHeight;

                    ViewGroup.LayoutParams lp = ((View) vp).getLayoutParams();

                    if (lp != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the anchor's last measured width.
                        // Example: widthRatio 0.5, lp.width 800, paddingX 20 gives 0.5 * 800 - 20
                        // = 380.
                        if (lp.width > 0) {
                            maxRatioWidth = widthRatio * lp.width;
                        } else {
                            maxRatioWidth = widthRatio * ((View) vp).getMeasuredWidth();
                        }
                        maxRatioWidth -= paddingX;

                        if (lp.height > 0) {
                            maxRatioHeight = heightRatio * lp.height;
                        } else {
                            maxRatioHeight = heightRatio * ((View) vp).getMeasuredHeight();
                        }
                        maxRatioHeight -= paddingY;
                        // The anchor can only shrink a limit, and a non-positive result is
                        // ignored, so an anchor measured at 0 leaves the spec size in force.
                        if (maxRatioWidth > 0.0 && maxWidth > maxRatioWidth) {
                            maxWidth = maxRatioWidth;
                        }

                        if (maxRatioHeight > 0.0 && maxHeight > maxRatioHeight) {
                            maxHeight = maxRatioHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (matchWidth && matchHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0.0 && dHeight > 0.0) {
                    // Math.abs turns a negative limit (padding larger than the spec size) into a
                    // positive scale.
                    double scaleW = Math.abs(maxWidth / dWidth);
                    double scaleH = Math.abs(maxHeight / dHeight);
                    // The smaller scale makes the image fit both limits. Example: limits 300x400
                    // and a 100x50 drawable give scaleW 3, scaleH 8 and scale 3, so the content is
                    // 300x150 plus padding.
                    double scale = Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds the non-negative product to the
                    // nearest pixel.
                    int width = paddingX + (int) (0.5 + scale * dWidth);
                    int height = paddingY + (int) (0.5 + scale * dHeight);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0.0) {
                    double dHeight = d.getIntrinsicHeight();
                    // Height follows the width limit while the incoming width spec is passed on
                    // unchanged; maxWidth 300 and a 100x50 drawable give a content height of 150.
                    int height = paddingY + (int) (0.5 + maxWidth * dHeight / dWidth);
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0.0) {
                    double dWidth = d.getIntrinsicWidth();
                    // This mirrors the width case: width comes from the height limit and the
                    // height spec is kept.
                    int width = paddingX + (int) (0.5 + maxHeight * dWidth / dHeight);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

}
