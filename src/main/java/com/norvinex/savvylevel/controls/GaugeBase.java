package com.norvinex.savvylevel.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that paints into its own bitmap and shows it on each draw. Subclasses paint in
 * redrawCanvas(), which runs again on every size change. Coordinates come from mapX/mapY, as
 * fractions of the drawing area: the whole view, or a centred square of its smaller side when
 * isSquareDimension is set.
 */
public abstract class GaugeBase extends View
{
    /**
     * Set by subclasses in initialize(). No initializer, so the value set there is kept.
     */
    protected boolean isSquareDimension;

    private Bitmap bitmap;
    private Canvas canvas;
    private int areaWidth;
    private int areaHeight;
    private int offsetX;
    private int offsetY;

    public GaugeBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Runs before the subclass's own field initializers, so subclasses assign their fields
        // here without initializers.
        initialize();
    }

    /**
     * Subclasses override this to set up paints and options, calling super first.
     */
    protected void initialize()
    {
    }

    /**
     * Paints the gauge onto getCanvas(); nothing is drawn while that is null.
     */
    protected abstract void redrawCanvas();

    /**
     * Null until the view has a size, and after recycleBitmap(). Handing the canvas out also
     * invalidates the view, so whatever is painted on it reaches the screen.
     */
    protected Canvas getCanvas()
    {
        if (canvas != null)
        {
            invalidate();
        }
        return canvas;
    }

    /**
     * Maps a fraction of the drawing area's width to pixels, e.g. 0.5 of a 300 px square is 150.
     */
    protected int mapX(float x)
    {
        return (int)(x * areaWidth);
    }

    protected int mapY(float y)
    {
        return (int)(y * areaHeight);
    }

    /**
     * Drops the bitmap; nothing is drawn until the next size change makes a new one.
     */
    protected void recycleBitmap()
    {
        bitmap = null;
        canvas = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        areaWidth = isSquareDimension ? Math.min(w, h) : w;
        areaHeight = isSquareDimension ? Math.min(w, h) : h;
        offsetX = (w - areaWidth) / 2;
        offsetY = (h - areaHeight) / 2;
        // createBitmap rejects zero sizes.
        if (areaWidth > 0 && areaHeight > 0)
        {
            bitmap = Bitmap.createBitmap(areaWidth, areaHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            redrawCanvas();
        }
        else
        {
            recycleBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (bitmap != null)
        {
            canvas.drawBitmap(bitmap, offsetX, offsetY, null);
        }
    }
}
