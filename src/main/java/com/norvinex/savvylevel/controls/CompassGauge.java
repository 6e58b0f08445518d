/*
 * Stacks two views in a FrameLayout: a Dial that draws a rim circle in the style colour with a red
 * arrow at its top, and an image drawn over it that is scaled to fit the gauge and tinted by the
 * style colour. Callers pass headings to setRotate. The dial normalises each heading, mirrors it
 * and animates its own rotation property the shorter way round, so the whole dial view turns. The
 * style colour and the image live on the outer class, and both children read them whenever they
 * redraw. Changing either one therefore only needs the children redrawn or invalidated.
 */
package com.norvinex.savvylevel.controls;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvinex.savvylevel.R;

public class CompassGauge extends FrameLayout
{
	/**
	 * These fractions are passed to mapX and mapY: the rim stroke width, the centre point and the
	 * rim's outer radius.
	 */
	private static final float RIMSTROKE = 0.018f;
	private static final float MIDPOINT = 0.5f;
	private static final float RADIUS = 0.20f;
	/**
	 * Multiplies the arrow's base offsets of 0.05 across and 0.1 down.
	 */
	private static final float ARROWSIZE = 2.4f;
	/**
	 * While true, setRotate turns the dial to 360 minus the given heading, so the arrow turns
	 * opposite to the incoming angle.
	 */
	private static final boolean INVERTDIRECTION = true;

    /**
     * These hold the last size from onSizeChanged, and Image.onDraw fits its bitmap into that
     * area; both are 0 until the first size change.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Both children read this colour: it sets the rim colour and is the colour the image filter
     * adds, and black adds nothing, leaving the image untinted.
     */
    private int styleColor = Color.BLACK;
    private Drawable drawableImage = null;

    private Dial dial;
    private Image image;

    public CompassGauge(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes are read before the children are built, so drawableImage is already set when
        // Image first draws.
        setCustomAttributes(context, attrs);
        dial = new Dial(context, attrs);
        image = new Image(context, attrs);
        // The dial is added first, so the image is drawn above it.
        addView(dial);
        addView(image);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mWidth = w;
        mHeight = h;
    }

    /**
     * Any size or sign of angle is accepted; the dial folds it into 0..360 before animating.
     */
    public void setRotate(float angle)
    {
        dial.setRotate(angle);
    }

    public void setAnimationSpeed(int animationSpeed)
    {
        dial.setAnimationSpeed(animationSpeed);
    }

    public void setStyleColor(int styleColor)
    {
        this.styleColor = styleColor;
        // The dial canvas is cleared before the redraw so the new rim is not painted over the old
        // one; the image only needs invalidating because it reads styleColor in onDraw.
        dial.clearCanvas();
        dial.redrawCanvas();
        image.invalidate();
    }

    public void setImage(int id)
    {
        // The resource must be a BitmapDrawable, because Image.onDraw casts it.
        drawableImage = getResources().getDrawable(id);
        image.invalidate();
    }

    public void recycleBitmaps()
    {
        dial.recycleBitmap();
        image.recycleBitmap();
    }

    private void setCustomAttributes(Context context, AttributeSet attrs)
    {
        // The TypedArray is recycled in finally, so it is released even if reading the drawable
        // throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomControl, 0, 0);
        try
        {
            // The gauge image. It is null when the attribute is absent.
            drawableImage = ta.getDrawable(R.styleable.CustomControl_image);
        }
        finally
        {
            ta.recycle();
        }
    }

    private float getDensityAdjust(float value)
    {
        final float density = getResources().getDisplayMetrics().density;
        return value / density;
    }

    /**
     * Draws drawableImage itself with a tinting paint rather than through the image view's own
     * drawable.
     */
    private class Image extends AppCompatImageView
    {
        private Bitmap bm = null;
        private Paint imagePaint = new Paint();

        public Image(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            imagePaint.setAntiAlias(true);
            imagePaint.setFilterBitmap(true);
            imagePaint.setDither(true);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            if(drawableImage != null)
            {
                bm = ((BitmapDrawable) drawableImage).getBitmap();
                // Multiplying by white keeps each channel as it is, then styleColor's channels are
                // added and clamped, lightening the bitmap toward the style colour.
                LightingColorFilter lightingCF = new LightingColorFilter(0xFFFFFFFF, styleColor);
                imagePaint.setColorFilter(lightingCF);

                float bmWidth = bm.getWidth();
                float bmHeight = bm.getHeight();
                float canvasWidth = mWidth;
                float canvasHeight = mHeight;
                // Fit-inside scaling works like this: whichever side is relatively longer sets the
                // shrink ratio, and the slack is split evenly. For a 200x100 bitmap in a 300x300
                // area, 2 > 1, so shrinkRatio is 200/300. The target is then 300x150, cropX is 0
                // and cropY is 75, which gives a destination of (0,75)-(300,225).
                float scaleRatioBitmap = bmWidth/bmHeight;
                float scaleRatioCanvas = canvasWidth/canvasHeight;
                float shrinkRatio;
                if(scaleRatioBitmap>scaleRatioCanvas)
                {
                    shrinkRatio = bmWidth/canvasWidth;
                }
                else
                {
                    shrinkRatio = bmHeight/canvasHeight;
                }

                int targetWidth = (int)(bmWidth/shrinkRatio);
                int targetHeight = (int)(bmHeight/shrinkRatio);
                // These values centre the scaled image; abs keeps them non-negative, and after
                // fitting at most one axis has slack.
                int cropX = (int)(Math.abs(targetWidth-canvasWidth)/2.0f);
                int cropY = (int)(Math.abs(targetHeight-canvasHeight)/2.0f);

                Rect rectSource = new Rect(0, 0, (int)bmWidth, (int)bmHeight);
                Rect rectDest = new Rect(cropX, cropY, targetWidth+cropX, targetHeight+cropY);
                canvas.drawBitmap(bm, rectSource, rectDest, imagePaint);
            }
        }

        /**
         * Only the reference is dropped; the next onDraw fetches the bitmap again from
         * drawableImage.
         */
        protected void recycleBitmap()
        {
            if(bm != null)
            {
                bm = null;
            }
        }
    }

    /**
     * The dial's drawing never changes with the heading; turning comes only from animating the
     * view's rotation.
     */
    private class Dial extends GaugeBase
    {
        private Paint rimPaint;
        private Paint arrowPaint;
        private Path arrowPath;
        /**
         * Holds the angle the dial shows now, folded into 0..360 on every animation frame. It is
         * the start of the next animation, and setRotate may push it below 0 for that run.
         */
        private float oldAngle = 0;
        /**
         * Animation duration in milliseconds.
         */
        private int animationSpeed = 200;

        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float v = (float)animation.getAnimatedValue();
                // Saving each frame lets a new setRotate start from where an unfinished animation
                // has reached, not from its old target.
                oldAngle = ReRangeAngle(v);
            }
        };
        private ObjectAnimator animationCompass = new ObjectAnimator();

        private Dial(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            //start defining the value animator
            animationCompass.setPropertyName("rotation");
            animationCompass.setInterpolator(new LinearInterpolator());
            animationCompass.addUpdateListener(updateListener);
            animationCompass.setTarget(this);
        }

        protected void clearCanvas()
        {
            final Canvas canvas = getCanvas();
            if (canvas != null)
            {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
        }

        protected void setRotate(float newAngle)
        {
            float targetAngle;
            if(INVERTDIRECTION)
            {
                targetAngle = 360 - ReRangeAngle(newAngle);
            }
            else
            {
                targetAngle = ReRangeAngle(newAngle);
            }
            // A heading of 0 gives 360 minus 0, which is 360; folding it to 0 keeps targets in [0,
            // 360).
            if(targetAngle == 360)
            {
                targetAngle = 0;
            }
            float angleChange = targetAngle - oldAngle;

            //solve when the angleChange > 180 or -180
            if(angleChange >= 180)
            {
                targetAngle -= 360;
            }
            if(angleChange <= -180)
            {
                oldAngle -= 360;
            }
            //put the new angle value into animator
            animationCompass.setDuration(animationSpeed);
            animationCompass.setFloatValues(oldAngle, targetAngle);
            animationCompass.start();
        }

        protected void setAnimationSpeed(int animationSpeed)
        {
            this.animationSpeed = animationSpeed;
        }

        @Override
        protected void initialize()
        {
            super.initialize();
            isSquareDimension = true;

            rimPaint = new Paint();
            rimPaint.setAntiAlias(true);
            rimPaint.setStyle(Paint.Style.STROKE);

            arrowPaint = new Paint();
            arrowPaint.setAntiAlias(true);
            arrowPaint.setStyle(Paint.Style.FILL);
            // The arrow stays red for any style colour; only the rim follows styleColor.
            arrowPaint.setColor(Color.RED);
        }

        @Override
        protected void redrawCanvas()
        {
            final Canvas canvas = getCanvas();
            if (canvas != null)
            {
                rimPaint.setColor(styleColor);

                //draw the rim of the circle
                int strokeWidth = mapX(RIMSTROKE);
                //mapX(radius) minus stroke width - need the half of stroke on mapX(radius)
                int circleRadius = mapX(RADIUS)-strokeWidth;
                rimPaint.setStrokeWidth(strokeWidth);
                canvas.drawCircle(mapX(MIDPOINT), mapY(MIDPOINT), circleRadius, rimPaint);

                //draw the arrow
                arrowPath = new Path();
                int orignX = mapX(MIDPOINT);
                int orignY = mapY(MIDPOINT)-circleRadius;
                arrowPath.moveTo(orignX, orignY);
                arrowPath.lineTo(orignX+mapX(ARROWSIZE*0.05f), orignY+mapY(ARROWSIZE*0.1f));
                arrowPath.lineTo(orignX, orignY+mapY(ARROWSIZE*0.1f*0.75f));
                arrowPath.lineTo(orignX-mapX(ARROWSIZE*0.05f), orignY+mapY(ARROWSIZE*0.1f));
                arrowPath.lineTo(orignX, orignY);
                canvas.drawPath(arrowPath, arrowPaint);
            }
        }

        private float ReRangeAngle(float angle)
        {
            // Java's % keeps the dividend's sign, so -30 % 360 is -30, and adding 360 gives 330;
            // results fall in [0, 360).
            float reRangedAngle = angle%360;
            if(reRangedAngle<0)
            {
                reRangedAngle += 360;
            }
            return reRangedAngle;
        }
    }
}
