/*
 * Behaves as a plain AppCompatTextView: both constructors and the size and draw overrides pass
 * straight through to the superclass.
 */
package com.norvinex.savvylevel.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ScaleTextView extends AppCompatTextView
{
    public ScaleTextView(Context context)
    {
        super(context);
    }

    public ScaleTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    private void init()
    {
    }

    /**
     * Converts pixels to sp by dividing by scaledDensity, so 30 px at a scaled density of 1.5
     * gives 20.
     */
    private float getDensityAdjust(float value)
    {
        final float density = getResources().getDisplayMetrics().scaledDensity;
        return value / density;
    }
}
