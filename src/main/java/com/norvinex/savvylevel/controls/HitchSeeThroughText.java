/*
 * Shows a hitch offset in the value field of a MultiSeeThroughText. setValue animates from the
 * last shown angle to the new one. On each frame the current angle becomes span times the sine of
 * the angle, rounded to a step that grows with span and formatted in millimetres or inches. Angles
 * beyond 45 degrees either way show "err", and a disabled control shows "....". Units and span are
 * read on every frame, so they should be set before values arrive.
 */
package com.norvinex.savvylevel.controls;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import java.text.DecimalFormat;

public class HitchSeeThroughText extends MultiSeeThroughText
{
    /**
     * These are the unit codes for setSpanUnits; any other code leaves the tail text unchanged and
     * is rounded as inches.
     */
    public static final char MILLIMETERS = 0;
    public static final char INCHS = 1;

    private float angle = 0;
    /**
     * The last angle the animator produced; it starts the next animation and is what getValue
     * returns.
     */
    private float oldAngle = 0;
    /**
     * Animation duration in milliseconds.
     */
    private int animationSpeed = 50;
    private char units;
    private int span;
    private boolean enabled = true;

    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            float newValue = (float)animation.getAnimatedValue();
            oldAngle = newValue;
            // The digits are refreshed from this listener on every frame.
            setAngle(newValue);
        }
    };
    private ObjectAnimator animator = new ObjectAnimator();

    public HitchSeeThroughText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        //start defining the value animator
        animator.setPropertyName("setAngle");
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
        animator.setTarget(this);
    }

    @Override
    public void setEnabled(boolean enable)
    {
        this.enabled = enable;
        if(!enable)
        {
            // After re-enabling, "...." stays until the next animation frame writes a number.
            valueText.setText("....");
        }
    }

    public void setSpanUnits(char units)
    {
        this.units = units;

        if(units == MILLIMETERS)
        {
            setTailText("mm");
        }
        else if(units == INCHS)
        {
            setTailText("in");
        }
    }

    public void setSpan(int span)
    {
        this.span = span;
    }

    public void setAnimationSpeed(int animationSpeed)
    {
        this.animationSpeed = animationSpeed;
    }

    //the public interface to this class animates the hitch
    public void setValue(float angle)
    {
        this.angle = angle;
        //put the new angle value into animator
        animator.setDuration(animationSpeed);
        // Starting from oldAngle rather than the previous target keeps the digits continuous when
        // a new value arrives mid-animation.
        animator.setFloatValues(oldAngle, angle);
        animator.start();
    }

    public float getValue()
    {
        // This lags the value passed to setValue until its animation finishes.
        return oldAngle;
    }

    private void setAngle(float angle)
    {
        //update the displayed digits
        if(enabled)
        {
            float offset = (float)(span * Math.sin(Math.toRadians(angle)));
            float sign = 1.0f;
            // The sign is taken from the angle and put back after rounding the magnitude, so
            // rounding is the same on both sides of zero.
            if(angle < 0) {sign = -1.0f;}
            if(angle>=-45 && angle<=45)
            {
                offset = Math.abs(offset);
                DecimalFormat df;

                if(units == MILLIMETERS)
                {
                    // Millimetres round to steps of 1 up to span 500, 5 up to 2800, and 10 above
                    // that. With span 1000 and angle 10, the raw offset of about 173.6 becomes
                    // 175.
                    if(span <= 500)
                    {
                        offset = Math.round(offset);
                    }
                    else if(span <= 2800)
                    {
                        offset = 5 * Math.round(offset/5.0f);
                    }
                    else
                    {
                        offset = 10 * Math.round(offset/10.0f);
                    }
                    df = new DecimalFormat("0");
                }
                else
                {
                    // Inches round to steps of 0.1 up to span 20, 0.2 below 110, and 0.5 from
                    // there. With span 50 and angle -5, the magnitude of about 4.36 becomes 4.4
                    // and is shown as -4.4.
                    if(span <= 20)
                    {
                        offset = Math.round(offset*10.0f) / 10.0f;
                    }
                    else if(span < 110)
                    {
                        offset = Math.round(offset*5.0f) / 5.0f;
                    }
                    else
                    {
                        offset = (Math.round(offset*2.0f)) / 2.0f;
                    }
                    df = new DecimalFormat("0.0");
                }
                offset *= sign;
                valueText.setText(df.format(offset));
            }
            else
            {
                valueText.setText("err");
            }
        }
        else
        {
            valueText.setText("....");
        }
    }
}
