/*
 * Adds three text indicators in order: a title, a value and a tail. Each is as tall as this layout
 * and as wide as its own ratio times that height, with text sized to the height. The children are
 * built in the constructor but attached only on the first onDraw. onSizeChanged and
 * setWidthAspectRatioToHeight resize all three from the stored height. One style colour fills the
 * title and tail backgrounds and colours the value text plus the lines above and below it.
 */
package com.norvinex.savvylevel.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

public class MultiSeeThroughText extends LinearLayoutCompat
{
    private static final float TXTSCALE = 0.7f;
    private static float PADDING = 0.05f;
    /**
     * The layout height from onSizeChanged; every child's size, text size, padding and line stroke
     * derive from it.
     */
    private int mHeight;

    /**
     * This stays true until the first onDraw attaches and sizes the children; nothing shown sets
     * it again.
     */
    private boolean reJustIndicatorFlag = true;
    /**
     * Width-to-height ratios of the three children; at a height of 100 the defaults give widths of
     * 200, 200 and 100.
     */
    private float titleRatio = 2.0f;
    private float valueRatio = 2.0f;
    private float tailRatio = 1.0f;
    private int styleColor = Color.BLACK;

    TitleText titleText;
    ValueText valueText;
    TailText tailText;

    public MultiSeeThroughText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, and the children are attached from onDraw.
        setWillNotDraw(false);

        titleText = new TitleText(context, attrs);
        valueText = new ValueText(context, attrs);
        tailText = new TailText(context, attrs);
        // This also runs ValueText.init, so its paint exists before the value is first drawn.
        setStyleColor(styleColor);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(reJustIndicatorFlag)
        {
            removeAllViews();
            addViews();
            resizeIndicators();
            reJustIndicatorFlag = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        resizeIndicators();
    }

    public void setWidthAspectRatioToHeight(float titleRatio, float valueRatio, float tailRatio)
    {
        this.titleRatio = titleRatio;
        this.valueRatio = valueRatio;
        this.tailRatio = tailRatio;
        resizeIndicators();
    }

    public void setStyleColor(int styleColor)
    {
        this.styleColor = styleColor;
        titleText.setStyleColor();
        valueText.setStyleColor();
        tailText.setStyleColor();
    }

    public void setIndicatorTypeface(Typeface typeface)
    {
        if(titleText != null)
        {
            titleText.setTypeface(typeface, Typeface.BOLD);
        }
        if(valueText != null)
        {
            valueText.setTypeface(typeface, Typeface.BOLD);
        }
        if(tailText != null)
        {
            tailText.setTypeface(typeface, Typeface.BOLD);
        }
    }

    public void setTitleText(String text)
    {
        titleText.setText(text);
    }

    public void setValueText(String text)
    {
        valueText.setText(text);
    }

    public void setTailText(String text)
    {
        tailText.setText(text);
    }

    private void addViews()
    {
        addView(titleText);
        addView(valueText);
        addView(tailText);
    }

    private void resizeIndicators()
    {
        titleText.resizeIndicator();
        valueText.resizeIndicator();
        tailText.resizeIndicator();
    }

    private int getDensityAdjust(float value)
    {
        // The value goes to setTextSize, which takes sp, so it is divided by scaledDensity and
        // truncated. With a height of 100 px and a scaled density of 2.5, 70 px becomes 28 sp,
        // which draws at about 70 px.
        final float density = getResources().getDisplayMetrics().scaledDensity;
        return (int)(value / density);
    }

    public class TitleText extends SeeThroughTextView
    {
        private int height;

        public TitleText(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            setText("BATT");
        }

        protected void resizeIndicator()
        {
            height = mHeight;

            //get an appropriate text size based on the device and screen height
            setTextSize(getDensityAdjust(height * TXTSCALE));
            setHeight(height);
            setWidth((int)(titleRatio * height));
            setGravity(Gravity.CENTER_HORIZONTAL);
            // Top and bottom padding are each 5% of the height, which is 5 px at a height of 100.
            int margin = (int)(height * PADDING);
            setPadding(0, margin, 0, margin);
            invalidate();
        }

        protected void setStyleColor()
        {
            // The title and tail show the style colour as a background, while the value shows it
            // as text colour.
            setBackgroundColor(styleColor);
            invalidate();
        }
    }

    /**
     * Draws a stroke along its top and bottom edges in the style colour around the number.
     */
    public class ValueText extends AppCompatTextView
    {
        Paint paint;
        /**
         * The lines sit 1 px inside the top and bottom edges.
         */
        private static final int D = 1;
        private int width;
        private int height;

        public ValueText(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            setText("0.0");
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // The lines span the width and height stored by resizeIndicator, not the measured
            // size.
            canvas.drawLine(0,D,width, D, paint);
            canvas.drawLine(width,height-D,0, height-D, paint);
        }

        /**
         * The paint is rebuilt on every resize and colour change. Its stroke is a tenth of the
         * height, so it is 0, a hairline, before the first resize.
         */
        private void init()
        {
            paint = new Paint();
            paint.setColor(styleColor);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            float stroke = (height/10.f);
            paint.setStrokeWidth(stroke);
        }

        protected void resizeIndicator()
        {
            height = mHeight;

            //get an appropriate text size based on the device and screen height
            setTextSize(getDensityAdjust(height * TXTSCALE));
            // Stored in a field because onDraw draws the lines across this width.
            width = (int)(valueRatio * height);
            setHeight(height);
            setWidth(width);
            setGravity(Gravity.CENTER_HORIZONTAL);
            int margin = (int)(height * PADDING);
            setPadding(0, margin, 0, margin);
            init();
            invalidate();
        }

        protected void setStyleColor()
        {
            setTextColor(styleColor);
            init();
            invalidate();
        }
    }

    public class TailText extends SeeThroughTextView
    {
        private int height;

        public TailText(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            setText("v");
        }

        protected void resizeIndicator()
        {
            height = mHeight;

            //get an appropriate text size based on the device and screen height
            setTextSize(getDensityAdjust(height * TXTSCALE));
            setHeight(height);
            setWidth((int)(tailRatio * height));
            setGravity(Gravity.CENTER_HORIZONTAL);
            int margin = (int)(height * PADDING);
            setPadding(0, margin, 0, margin);
            invalidate();
        }

        protected void setStyleColor()
        {
            setBackgroundColor(styleColor);
            invalidate();
        }
    }
}
