/*
 * Draws a button whose text label is cut out of its background, so whatever lies behind the view
 * shows through the letters. On each frame, onDraw renders the label into an alpha-only mask
 * bitmap and paints the current background into an offscreen ARGB bitmap. It then erases the
 * mask's shape from that bitmap with DST_OUT and copies the result to the screen. Touch events
 * swap the current background between a transparent outlined drawable and the one given through
 * setBackground. onSizeChanged rebuilds the bitmaps and rescales the border and text to the view
 * height.
 */
package com.norvinex.savvylevel.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class SeeThroughButton extends AppCompatButton {
    /**
     * Divisor for the border width: the outline is height / 18 pixels, so a 180 px tall button
     * gets a 10 px stroke.
     */
    private static final int BORDER_STROKE = 18;
    private Drawable btnBackground;
    private GradientDrawable normalBackground;
    private Drawable pressedBackground;
    private Bitmap mBackgroundBitmap, mMaskBitmap;
    private Canvas mBackgroundCanvas, mMaskCanvas;
    private Paint mPaint;
    private int featureColor = Color.BLACK;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, the label is only
     * cut out and is not drawn on top.
     */
    private boolean pressed = false;
    private int height = 0;

    public SeeThroughButton(Context context) {
        super(context);
        init();
    }

    public SeeThroughButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setBackground(Drawable background) {
        // The given drawable becomes the pressed-state background instead of the platform
        // background, which init keeps transparent; bounds are set only once the view has a size,
        // and otherwise onSizeChanged sets them later.
        pressedBackground = background;
        int w = getWidth();
        int h = getHeight();
        height = h;
        if (normalBackground != null && w != 0 && h != 0) {
            normalBackground.setBounds(0, 0, w, h);
        }
        if (pressedBackground != null && w != 0 && h != 0) {
            pressedBackground.setBounds(0, 0, w, h);
        }

        if (btnBackground != null) {
            if (w != 0 && h != 0) btnBackground.setBounds(0, 0, w, h);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // One color serves three roles: the text color, the outline of the normal state, and the
        // fill of the pressed state.
        featureColor = color;
        setTextColor(color);
        normalBackground.setStroke(height / BORDER_STROKE, featureColor);
        setBackground(new ColorDrawable(color));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        // A zero dimension cannot back a bitmap, so the offscreen buffers are dropped until the
        // view has a real size.
        if (w == 0 || h == 0) {
            freeBitmaps();
        } else {
            createBitmaps(w, h);

            if (btnBackground != null) btnBackground.setBounds(0, 0, w, h);
            if (normalBackground != null) {
                normalBackground.setBounds(0, 0, w, h);
                normalBackground.setStroke(height / BORDER_STROKE, featureColor);
            }
            if (pressedBackground != null) pressedBackground.setBounds(0, 0, w, h);
            setTextColor(featureColor);
            // setTextSize takes sp, which the platform scales by scaledDensity, so dividing by it
            // here gives text about 0.4 of the button height: h = 100 and scaledDensity 2 give 20
            // sp, which is 40 px.
            setTextSize((int) (h * getDensityAdjust(2f) / 5));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isNothingToDraw()) return;

        // The mask must be drawn before the background, because drawBackground punches it out of
        // the background bitmap.
        drawMask();
        drawBackground();
        // When unpressed, the label is drawn again over its own hole in the feature color; when
        // pressed, the hole is left empty, so the text shows what is behind the button.
        if (!pressed) super.onDraw(mBackgroundCanvas);
        canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                // This only swaps the background; the invalidate below makes onDraw repaint with
                // it.
                btnBackground = pressedBackground;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                btnBackground = normalBackground;
                break;
        }
        super.invalidate();
        return super.onTouchEvent(event);
    }

    private void init() {
        normalBackground = new GradientDrawable();
        normalBackground.setColor(Color.TRANSPARENT);
        btnBackground = normalBackground;
        mPaint = new Paint();
        // DST_OUT keeps the destination only where the source is transparent, so drawing the mask
        // with this paint erases the label shape.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        super.setBackground(new ColorDrawable(Color.TRANSPARENT));
    }

    private void createBitmaps(int w, int h) {
        mBackgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBackgroundCanvas = new Canvas(mBackgroundBitmap);
        // ALPHA_8 stores only coverage, which is all the DST_OUT cut needs.
        mMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        mMaskCanvas = new Canvas(mMaskBitmap);
    }

    private void freeBitmaps() {
        mBackgroundBitmap = null;
        mBackgroundCanvas = null;
        mMaskBitmap = null;
        mMaskCanvas = null;
    }

    private boolean isNothingToDraw() {
        return btnBackground == null || getWidth() == 0 || getHeight() == 0;
    }

    private void drawMask() {
        clear(mMaskCanvas);
        super.onDraw(mMaskCanvas);
    }

    private void drawBackground() {
        clear(mBackgroundCanvas);
        btnBackground.draw(mBackgroundCanvas);
        mBackgroundCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
    }

    private static void clear(Canvas canvas) {
        // CLEAR mode ignores the color and resets every pixel to fully transparent.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
    }

    private float getDensityAdjust(float multiplier) {
        DisplayMetrics frame = getResources().getDisplayMetrics();
        return multiplier / frame.scaledDensity;
    }
}
