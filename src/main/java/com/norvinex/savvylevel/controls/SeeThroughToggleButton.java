/*
 * Shows a square toggle that draws one of two bitmaps, chosen by its on/off state and tinted by a
 * style color. The constructor reads both images from the CustomControl attributes and unwraps
 * their bitmaps. onMeasure and onSizeChanged keep the view square. Each ACTION_DOWN on an enabled
 * button flips the state, and onDraw scales the matching bitmap over the square.
 */
package com.norvinex.savvylevel.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.norvinex.savvylevel.R;

public class SeeThroughToggleButton extends AppCompatButton
{
    private Drawable onImage;
    private Drawable offImage;
    private Paint imagePaint;
    private Bitmap onBitmap;
    private Bitmap offBitmap;
    private int styleColor;
    private boolean state;
    private int mWidth;
    private int mHeight;

    public SeeThroughToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.onImage = null;
        this.offImage = null;
        this.styleColor = Color.BLACK;
        this.state = false;

        this.setCustomAttributes(context, attrs);

        // Both onImage and offImage must be set to bitmap drawables, since each is cast and
        // unwrapped here without a check.
        this.onBitmap = ((BitmapDrawable)this.onImage).getBitmap();
        this.offBitmap = ((BitmapDrawable)this.offImage).getBitmap();

        this.imagePaint = new Paint();
        this.imagePaint.setAntiAlias(true);
        this.imagePaint.setFilterBitmap(true);
        this.imagePaint.setDither(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldwidth, int oldheight)
    {
        super.onSizeChanged(w, h, oldwidth, oldheight);

        // the button is kept square, sized by its height
        this.mWidth = h;
        this.mHeight = h;

        this.getLayoutParams().width = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = this.chooseDimension(View.MeasureSpec.getMode( widthMeasureSpec), View.MeasureSpec.getSize( widthMeasureSpec));
        int h = this.chooseDimension(View.MeasureSpec.getMode( heightMeasureSpec), View.MeasureSpec.getSize( heightMeasureSpec));
        // Taking the smaller side makes the view square: an exact width of 300 and an at-most
        // height of 120 give 120 by 120.
        int d = Math.min(w, h);

        setMeasuredDimension(d, d);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Bitmap bmp;

        // onImage acts as the flag that images exist; the bitmaps themselves were taken from both
        // drawables in the constructor.
        if ( this.onImage != null )
        {
            if ( this.state )
                bmp = this.onBitmap;
            else
                bmp = this.offBitmap;

            // Multiplying by white keeps each channel, and adding styleColor lifts it, capped at
            // 255: a black pixel under a red style color becomes pure red, while white stays
            // white; alpha is unchanged.
            LightingColorFilter lightingFilter = new LightingColorFilter(Color.WHITE, this.styleColor);

            this.imagePaint.setColorFilter(lightingFilter);
            // The whole bitmap is stretched into the top-left mWidth by mHeight square set in
            // onSizeChanged.
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, this.mWidth, this.mHeight), this.imagePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        switch( e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The state toggles on press rather than release, so it changes as soon as the
                // finger lands; a disabled button keeps its state.
                if ( this.isEnabled() ) this.state = !this.state;
                break;
        }

        this.invalidate();

        return super.onTouchEvent(e);
    }

    public void setStyleColor(int color)
    {
        this.styleColor = color;

        invalidate();
    }

    public boolean isState()
    {
        return this.state;
    }

    public void setState(boolean state)
    {
        this.state = state;

        invalidate();
    }

    /**
     * This drops the references only; onDraw reads both bitmaps while onImage is set.
     */
    public void recycleBitmap()
    {
        if ( this.onBitmap != null )
            this.onBitmap = null;

        if ( this.offBitmap != null )
            this.offBitmap = null;
    }

    private int chooseDimension(int mode, int size)
    {
        if ( mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY )
            return size;

        // UNSPECIFIED gives no size to use, so a 100 pixel default applies.
        return 100;
    }

    private void setCustomAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomControl, 0, 0);

        try
        {
            // on and off images of the CustomControl attributes
            this.onImage = a.getDrawable(R.styleable.CustomControl_onImage);
            this.offImage = a.getDrawable(R.styleable.CustomControl_offImage);
        }
        finally
        {
            // Recycling in finally returns the TypedArray even if reading a drawable throws.
            a.recycle();
        }
    }
}
