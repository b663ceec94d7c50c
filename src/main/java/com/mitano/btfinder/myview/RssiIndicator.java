/*
 * Draws a row of six equal circles as a signal-strength meter, filling as many from the left as
 * the level derived from an RSSI value. setDeviceRssi maps a dBm reading to a level from 0 to 6
 * and requests a redraw. onDraw then paints lit circles with the active paint and the rest with
 * the inactive one. Radius, spacing, colours and fill or stroke styles come from
 * CircleFlowIndicator styled attributes, and onMeasure sizes the view to fit the six circles. As
 * an animation listener it hides itself when an animation ends.
 */
package com.mitano.btfinder.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.mitano.btfinder.R;

public class RssiIndicator extends View implements Animation.AnimationListener {

    /**
     * Style codes compared against the integers read from the styled attributes; any other code
     * falls to the switch defaults.
     */
    private static final int STYLE_STROKE = 0;
    private static final int STYLE_FILL = 1;

    private float mRadius = 6;

    /**
     * Drawn radii. initColors shrinks one of them by half the stroke width when that state is
     * outlined, so the stroke's outer edge stays at mRadius.
     */
    private float mRadiusInactive = mRadius;
    private float mRadiusActive = mRadius;
    private float spacing = 4;

    private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Public handle to this view as a listener, for attaching to an animation.
     */
    public Animation.AnimationListener animationListener = this;

    /**
     * Number of circles drawn active, from 0 to 6; set only by setDeviceRssi.
     */
    private int rssiLevel = 0;

    public RssiIndicator(Context context) {
        super(context);
        initColors(Color.WHITE, Color.WHITE, STYLE_FILL, STYLE_STROKE);
    }

    public RssiIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by position in the CircleFlowIndicator styleable. When an attribute
        // is absent, both colours default to green, the radius to 6 px and the spacing to 4 px.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);

        int activeType = typedArray.getInt(7, STYLE_FILL);
        int activeDefaultColor = Color.GREEN;
        int activeColor = typedArray.getColor(0, activeDefaultColor);
        int inactiveType = typedArray.getInt(6, STYLE_STROKE);
        int inactiveDefaultColor = Color.GREEN;
        int inactiveColor = typedArray.getColor(1, inactiveDefaultColor);
        mRadius = typedArray.getDimension(2, 6);
        // Both drawn radii restart from the read radius before initColors may shrink one of them.
        mRadiusActive = mRadius;
        mRadiusInactive = mRadius;
        spacing = typedArray.getDimension(3, 4);

        initColors(activeColor, inactiveColor, activeType, inactiveType);
    }


    private void initColors(final int activeColor, final int inactiveColor,
                            final int activeType, final int inactiveType) {
        switch (inactiveType) {
            case STYLE_FILL:
                mPaintInactive.setStyle(Paint.Style.FILL);
                break;
            case STYLE_STROKE:
            default:
                mPaintInactive.setStyle(Paint.Style.STROKE);
                // A stroke width of 0 is a hairline, so 1 divided by display density is used
                // instead. On a density-2 screen that gives 0.5, and the radius shrinks by 0.25.
                float strokeWidth = mPaintInactive.getStrokeWidth();
                if (strokeWidth == 0) {
                    strokeWidth = 1f / getResources().getDisplayMetrics().density;
                }
                mRadiusInactive -= strokeWidth / 2f;
                break;

        }
        mPaintInactive.setColor(inactiveColor);

        // Unknown active codes fall through to filled, while unknown inactive codes fall through
        // to outlined.
        switch (activeType) {
            default:
            case STYLE_FILL:
                mPaintActive.setStyle(Paint.Style.FILL);
                break;
            case STYLE_STROKE:
                mPaintActive.setStyle(Paint.Style.STROKE);
                float strokeWidth = mPaintInactive.getStrokeWidth();
                if (strokeWidth == 0) {
                    strokeWidth = 1f / getResources().getDisplayMetrics().density;
                }
                mRadiusActive -= strokeWidth / 2f;
                break;
        }
        mPaintActive.setColor(activeColor);
    }


    /**
     * Negates the dBm reading and buckets it. For example, -60 gives 60, which falls in 51 to 75
     * and lights five circles. A reading of -140 gives 140, above 128, and lights one. Readings
     * above -13, including 0 and positive values, give level 0 with no lit circles.
     */
    public void setDeviceRssi(int rssi) {
        final int temp = -rssi;

        if(13<= temp && temp<=50) {
            rssiLevel = 6;
        } else if(50 < temp && temp<=75) {
            rssiLevel = 5;
        } else if(75 < temp && temp<=95) {
            rssiLevel = 4;
        } else if(95 < temp && temp<=105) {
            rssiLevel = 3;
        } else if(105 < temp && temp<=128) {
            rssiLevel = 2;
        } else if(temp > 128) {
            rssiLevel = 1;
        } else {
            rssiLevel = 0;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Distance between circle centres is one diameter plus spacing. Radius 6 and spacing 4 put
        // the centres at left padding plus 6, 22, 38 and so on.
        final float radCircle = 2 * mRadius + spacing;
        final int count = 6, leftPadding = getPaddingLeft();
        for (int iLoop = 0; iLoop < count; iLoop++) {
            final float x = leftPadding + radCircle * iLoop + mRadius;
            final float y = getPaddingTop() + mRadius;

            // Circle i (counting from 0) is active when i < rssiLevel, so level 0 draws all six
            // inactive and level 6 draws all six active.
            if (iLoop+1 > rssiLevel) {
                canvas.drawCircle(x, y, mRadiusInactive, mPaintInactive);
            }
            else {
                canvas.drawCircle(x, y, mRadiusActive, mPaintActive);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            final int count = 6;
            // Natural width is six diameters plus five gaps; radius 6 and spacing 4 with no
            // padding give 72 + 20 = 92 px. AT_MOST caps this at the parent's size, while
            // UNSPECIFIED keeps it.
            result = (int) (getPaddingLeft() + getPaddingRight() + (mRadius * 2 * count) + (5 * spacing));
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // One diameter plus vertical padding and one extra pixel; radius 6 with no padding
            // gives 13.
            result = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Changes only the colour; the fill or stroke style chosen at construction stays.
     */
    public void setFillColor(final int color) {
        mPaintActive.setColor(color);
        invalidate();
    }

    /**
     * Changes only the colour of the inactive circles and redraws.
     */
    public void setStrokeColor(final int color) {
        mPaintInactive.setColor(color);
        invalidate();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Hides the view and frees its layout space once an animation using this listener finishes.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
