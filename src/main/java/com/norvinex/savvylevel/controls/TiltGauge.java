package com.norvinex.savvylevel.controls;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvinex.savvylevel.R;

/**
 * Pitch or roll gauge: the tinted image turns by the angle (ten times when zoomed), the angle is
 * shown in figures at the top and the span offset below, and a red hitch mark shows the hitch
 * angle when hitch is enabled.
 */
public class TiltGauge extends FrameLayout
{
    private static final float ZOOMFACTOR = 10.0f;
    /** Angle text size and secondary text height, as fractions of the gauge height. */
    private static final float ANGLETEXTSIZE = 0.12f;
    private static final float SECONDARYHEIGHT = 0.14f;
    /** The hitch mark is two short level ticks at the sides, this long and thick. */
    private static final float MARKLENGTH = 0.08f;
    private static final float MARKSTROKE = 0.02f;

    private int styleColor = Color.BLACK;
    private Drawable drawableImage = null;
    private float angle = 0;
    private float hitchAngle = 0;
    private boolean zoom = false;
    private int animationSpeed = 200;

    private Image image;
    private HitchMark hitchMark;
    private AppCompatTextView angleText;
    private HitchSeeThroughText secondaryText;
    private ObjectAnimator animator = new ObjectAnimator();

    public TiltGauge(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setCustomAttributes(context, attrs);
        image = new Image(context, null);
        hitchMark = new HitchMark(context, null);
        hitchMark.setVisibility(View.INVISIBLE);
        angleText = new AppCompatTextView(context);
        angleText.setTextColor(styleColor);
        setAngleText();
        secondaryText = new HitchSeeThroughText(context, null);
        secondaryText.setTitleText("");
        secondaryText.setWidthAspectRatioToHeight(0, 2.5f, 1.5f);
        secondaryText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(image);
        addView(hitchMark);
        addView(angleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Full width, so the row is drawn (and its children attached) even before it has text.
        addView(secondaryText, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));

        animator.setPropertyName("rotation");
        animator.setInterpolator(new LinearInterpolator());
        animator.setTarget(image);
    }

    /**
     * Sizes the texts from the gauge height before the children are measured, so the change needs
     * no second layout pass (new layout params set in onSizeChanged would be ignored until one).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        angleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * ANGLETEXTSIZE);
        secondaryText.getLayoutParams().height = (int)(h * SECONDARYHEIGHT);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setIndicatorTypeface(Typeface typeface)
    {
        angleText.setTypeface(typeface, Typeface.BOLD);
        secondaryText.setIndicatorTypeface(typeface);
    }

    public void recycleBitmaps()
    {
        image.recycleBitmap();
        hitchMark.recycleBitmap();
    }

    public void setImage(int id)
    {
        drawableImage = getResources().getDrawable(id);
        image.redrawCanvas();
    }

    public void setStyleColor(int styleColor)
    {
        this.styleColor = styleColor;
        image.redrawCanvas();
        angleText.setTextColor(styleColor);
        secondaryText.setStyleColor(styleColor);
    }

    /**
     * 0 shows the angle as it is, 1 turns the image and hitch mark ten times as far.
     */
    public void setZoom(char zoom)
    {
        this.zoom = zoom != 0;
        hitchMark.setRotation(hitchAngle * getZoomFactor());
        turnImage();
    }

    public void setSecondaryTextVisibility(boolean visible)
    {
        secondaryText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSecondaryTextSpan(int span)
    {
        secondaryText.setSpan(span);
    }

    public void setSecondaryTextUnits(char units)
    {
        secondaryText.setSpanUnits(units);
    }

    public void setHitchEnabled(boolean enabled)
    {
        hitchMark.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHitchAngle(float hitchAngle)
    {
        this.hitchAngle = hitchAngle;
        hitchMark.setRotation(hitchAngle * getZoomFactor());
    }

    public void setAnimationSpeed(int animationSpeed)
    {
        this.animationSpeed = animationSpeed;
        secondaryText.setAnimationSpeed(animationSpeed);
    }

    /**
     * Shows the angle in degrees; the figures and span offset always use the true angle.
     */
    public void setValue(float angle)
    {
        this.angle = angle;
        setAngleText();
        secondaryText.setValue(angle);
        turnImage();
    }

    private float getZoomFactor()
    {
        return zoom ? ZOOMFACTOR : 1.0f;
    }

    private void setAngleText()
    {
        // Rounding first shows -0.04 as 0.0 rather than -0.0.
        angleText.setText(String.format("%.1f\u00B0", Math.round(angle * 10) / 10.0f));
    }

    /**
     * Animates the image from where it stands, so a new value mid-turn carries on smoothly.
     */
    private void turnImage()
    {
        animator.setDuration(animationSpeed);
        animator.setFloatValues(image.getRotation(), angle * getZoomFactor());
        animator.start();
    }

    private void setCustomAttributes(Context context, AttributeSet attrs)
    {
        // The gauge image; null when absent.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomControl, 0, 0);
        drawableImage = ta.getDrawable(R.styleable.CustomControl_image);
        ta.recycle();
    }

    /**
     * The image tinted with styleColor, fitted into the whole view with its aspect kept.
     */
    private class Image extends GaugeBase
    {
        private Image(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        protected void redrawCanvas()
        {
            final Canvas canvas = getCanvas();
            if (canvas != null)
            {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                if (drawableImage != null)
                {
                    int w = mapX(1);
                    int h = mapY(1);
                    int iw = drawableImage.getIntrinsicWidth();
                    int ih = drawableImage.getIntrinsicHeight();
                    // Fits by the relatively larger side: a 200x100 image in 100x100 gets 100x50.
                    if (iw > 0 && ih > 0)
                    {
                        if (iw * h > ih * w) h = w * ih / iw;
                        else w = h * iw / ih;
                    }
                    int left = (mapX(1) - w) / 2;
                    int top = (mapY(1) - h) / 2;
                    drawableImage.setBounds(left, top, left + w, top + h);
                    // Mutated so the tint does not reach other users of the same drawable.
                    drawableImage.mutate().setColorFilter(new LightingColorFilter(0xFFFFFFFF, styleColor));
                    drawableImage.draw(canvas);
                }
            }
        }
    }

    /**
     * Two short red level ticks at the sides; the view is turned to the hitch angle.
     */
    private class HitchMark extends GaugeBase
    {
        private Paint markPaint;

        private HitchMark(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        protected void initialize()
        {
            super.initialize();
            markPaint = new Paint();
            markPaint.setAntiAlias(true);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setColor(Color.RED);
        }

        @Override
        protected void redrawCanvas()
        {
            final Canvas canvas = getCanvas();
            if (canvas != null)
            {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                markPaint.setStrokeWidth(mapY(MARKSTROKE));
                int y = mapY(0.5f);
                canvas.drawLine(0, y, mapX(MARKLENGTH), y, markPaint);
                canvas.drawLine(mapX(1 - MARKLENGTH), y, mapX(1), y, markPaint);
            }
        }
    }
}
