/*
 * Shows a level indicator as a shape drawn on the canvas of an inner GaugeBase child. When the
 * direction is zero, the shape is a crossed bow-tie in the style color; otherwise it is an
 * outlined arrowhead pointing one way in the style color or the opposite way in red. setDirection
 * and setStyleColor only store their value on the outer view. They then have the Arrow clear and
 * redraw its canvas, which reads those outer fields directly.
 */
package com.norvinex.savvylevel.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class UpDownArrow extends FrameLayout
{
    private static final float MIDPOINT = 0.5f;

    private Arrow arrow;
    private int styleColor;
    /**
     * Only the sign of this value, and whether it is zero, affect the drawing.
     */
    private int direction;
    private int mWidth;
    private int mHeight;

    public UpDownArrow(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.styleColor = Color.BLACK;
        this.direction = 0;
        this.arrow = new Arrow(context, attrs);

        addView(this.arrow);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldwidth, int oldheight)
    {
        this.mWidth = w;
        this.mHeight = h;
    }

    public void setDirection(float value)
    {
        // The cast truncates toward zero, so any value strictly between -0.2 and 0.2 becomes 0 and
        // shows the level shape; 0.3 gives 1 and -0.25 gives -1.
        this.direction = (int)(value * 5.0f);
        // Clearing first is needed because the new path is drawn over whatever the canvas already
        // holds, and it covers only part of it.
        this.arrow.clearCanvas();
        this.arrow.redrawCanvas();
    }

    public void setStyleColor(int color)
    {
        this.styleColor = color;

        this.arrow.clearCanvas();
        this.arrow.redrawCanvas();
    }

    public void recycleBitmaps()
    {
        if ( this.arrow != null )
            this.arrow.recycleBitmap();
    }

    private class Arrow extends GaugeBase
    {
        private Path arrowPath;
        private Paint arrowPaint;
        private Paint outlinePaint;

        private Arrow(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        protected void clearCanvas()
        {
            Canvas canvas = getCanvas();

            if (canvas != null)
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        @Override
        protected void initialize()
        {
            // GaugeBase's own setup runs first; then the fill and outline paints used by
            // redrawCanvas are built.
            super.initialize();

            this.arrowPaint = new Paint();
            this.arrowPaint.setAntiAlias(true);
            this.arrowPaint.setStyle(Paint.Style.FILL);

            this.outlinePaint = new Paint();
            this.outlinePaint.setAntiAlias(true);
            this.outlinePaint.setStyle(Paint.Style.STROKE);
            this.outlinePaint.setColor(Color.BLACK);
        }

        @Override
        protected void redrawCanvas()
        {
            Canvas canvas = getCanvas();

            if ( canvas != null )
            {
                this.arrowPath = new Path();

                int x = this.mapX(MIDPOINT);
                int y = this.mapY(MIDPOINT);

                // i flips the arrow vertically: it stays 1 for a negative direction and becomes -1
                // for a positive one; the level branch does not use it.
                int i = 1;
                if ( UpDownArrow.this.direction == 0 )
                {
                    // The four corners sit at 0.5 horizontally and 0.2 vertically either side of
                    // the center and are visited diagonally, so the path crosses at the center and
                    // fills as two triangles meeting there.
                    arrowPath.moveTo(x - this.mapX(0.5f), y - this.mapY(0.2f));
                    arrowPath.lineTo(x + this.mapX(0.5f), y + this.mapY(0.2f));
                    arrowPath.lineTo(x + this.mapX(0.5f), y - this.mapY(0.2f));
                    arrowPath.lineTo(x - this.mapX(0.5f), y + this.mapY(0.2f));
                    arrowPath.lineTo(x - this.mapX(0.5f), y - this.mapY(0.2f));

                    this.arrowPaint.setColor(UpDownArrow.this.styleColor);
                    canvas.drawPath(this.arrowPath, this.arrowPaint);
                }
                else
                {
                    if ( UpDownArrow.this.direction > 0 ) i = -1;

                    // The tip lies 0.5 from the center on one side, the back corners lie 0.5 out
                    // on the other side, and a notch at 0.25 sits between them on the center line,
                    // giving a dart shape; i decides which side the tip is on.
                    arrowPath.moveTo(x, y - i * this.mapY(0.5f));
                    arrowPath.lineTo(x + i * this.mapX(0.5f), y + i * this.mapY(0.5f));
                    arrowPath.lineTo(x, y + i * this.mapY(0.25f));
                    arrowPath.lineTo(x - i * this.mapX(0.5f), y + i * this.mapY(0.5f));
                    arrowPath.lineTo(x, y - i * this.mapY(0.5f));

                    if ( UpDownArrow.this.direction > 0 )
                    {
                        this.arrowPaint.setColor(UpDownArrow.this.styleColor);
                    }
                    else
                        this.arrowPaint.setColor(Color.RED);

                    canvas.drawPath(this.arrowPath, this.arrowPaint);
                    // A 3 pixel black outline is drawn over the fill for arrows only; the level
                    // shape gets none.
                    this.outlinePaint.setStrokeWidth(3);
                    canvas.drawPath(this.arrowPath, this.outlinePaint);
                }
            }
        }
    }
}
