package com.norvinex.savvylevel.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Fills itself with the background colour and cuts the text out of it, so whatever lies behind
 * the view shows through the letters.
 */
public class SeeThroughTextView extends AppCompatTextView
{
    private int backgroundColor = Color.BLACK;
    private Bitmap backgroundBitmap;
    private Canvas backgroundCanvas;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private Paint maskPaint;

    public SeeThroughTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The text only feeds the mask, so an opaque colour cuts the letters out fully.
        setTextColor(Color.BLACK);
        maskPaint = new Paint();
        // DST_OUT keeps the colour only where the mask is transparent.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Keeps the colour for onDraw; the view's real background is left as it is.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // createBitmap rejects zero sizes, so an empty view keeps no bitmaps and draws nothing.
        if (w == 0 || h == 0)
        {
            backgroundBitmap = null;
            maskBitmap = null;
        }
        else
        {
            backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            backgroundCanvas = new Canvas(backgroundBitmap);
            // Only the mask's alpha is used.
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            maskCanvas = new Canvas(maskBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (backgroundBitmap == null)
        {
            return;
        }
        maskCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        super.onDraw(maskCanvas);
        // SRC replaces every pixel, so the last frame's cut-outs are filled again.
        backgroundCanvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
        backgroundCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
    }
}
