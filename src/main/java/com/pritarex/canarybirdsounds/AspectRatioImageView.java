/*
 * Image view that sizes itself to keep its drawable's aspect ratio. Its constructor reads which
 * axes to adjust and an optional ancestor cap from XML attributes. In onMeasure it takes the spec
 * sizes minus padding as targets, may shrink them to a fraction of a chosen ancestor's size, then
 * derives exact specs from the drawable's intrinsic size. It falls back to the default measure
 * whenever no drawable, no adjust bit or no positive intrinsic size is present.
 */
package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Read attributes values
        final TypedArray aryAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 1 adjusts width, 2 adjusts height, and 3 enables both.
        this.adjustWidth = ((aryAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        this.adjustHeight = ((aryAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID means no ancestor cap; both ratios default to 1, which also disables the cap.
        this.targetViewId = aryAttrs.getResourceId(R.styleable.AspectRatioImageView_capAncestor, View.NO_ID);
        this.widthRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_capRatioX, 1f);
        this.heightRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_capRatioY, 1f);
        aryAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingHor = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingVer = this.getPaddingTop() + this.getPaddingBottom();
        // Targets are content sizes, so padding is removed here and added back to each computed
        // spec.
        double widthTarget = MeasureSpec.getSize(widthMeasureSpec) - paddingHor;
        double heightTarget = MeasureSpec.getSize(heightMeasureSpec) - paddingVer;
        if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Limit the target size to a fraction of the given ancestor's size
            View ancestorView = (getParent() instanceof View) ? (View)getParent() : null;
            // The walk stops at the first ancestor with the matching id; if none matches, it ends
            // at the root, whose parent is not a View, and no cap applies.
            while (ancestorView != null)
            {
                if (ancestorView.getId() == targetViewId)
                {
                    final ViewGroup.LayoutParams layoutParams = ancestorView.getLayoutParams();
                    if (layoutParams != null)
                    {
                        // A positive layout width is used directly; MATCH_PARENT or WRAP_CONTENT
                        // are negative, so the ancestor's last measured size is used instead.
                        // Example: layout width 400, ratio 0.5, padding 20 gives maxWidth 180.
                        final double maxWidth = (layoutParams.width > 0 ? (layoutParams.width * widthRatio - paddingHor)
                                : (ancestorView.getMeasuredWidth() * widthRatio - paddingHor));
                        final double maxHeight = (layoutParams.height > 0 ? (layoutParams.height * heightRatio - paddingVer)
                                : (ancestorView.getMeasuredHeight() * heightRatio - paddingVer));
                        // A cap only shrinks a target, and a cap of zero or below is ignored.
                        heightTarget = (maxHeight > 0.0 && heightTarget > maxHeight) ? maxHeight : heightTarget;
                        widthTarget = (maxWidth > 0.0 && widthTarget > maxWidth) ? maxWidth : widthTarget;
                    }

                    break;
                }

                ancestorView = (ancestorView.getParent() instanceof View) ? (View)ancestorView.getParent() : null;
            }
        }
        
        final Drawable draw = this.getDrawable();
        if (draw != null)
        {
            // With both bits set, the smaller scale fits the drawable inside both targets.
            // Example: a 200x100 drawable and 300x300 targets give ratios 1.5 and 3, so 1.5 is
            // used and the content is 300x150 before padding.
            if (adjustWidth && adjustHeight)
            {
                final double factorWidth = draw.getIntrinsicWidth();
                final double factorHeight = draw.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, which routes to the default measure.
                if (factorWidth > 0.0 && factorHeight > 0.0)
                {
                    final double ratioWidth = Math.abs(widthTarget / factorWidth);
                    final double ratioHeight = Math.abs(heightTarget / factorHeight);
                    final double ratio = Math.min(ratioWidth, ratioHeight);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    final int scaledWidth = (int)(factorWidth * ratio + 0.5) + paddingHor;
                    final int scaledHeight = (int)(ratio * factorHeight + 0.5) + paddingVer;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth)
            {
                final double factorWidth = draw.getIntrinsicWidth();
                if (factorWidth > 0.0)
                {
                    final int scaledHeight = (int)(widthTarget * draw.getIntrinsicHeight() / factorWidth + 0.5) + paddingVer;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight)
            {
                final double factorHeight = draw.getIntrinsicHeight();
                if (factorHeight > 0.0)
                {
                    final int scaledWidth = (int)(draw.getIntrinsicWidth() * heightTarget / factorHeight + 0.5) + paddingHor;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
