/*
 * Animates a radar behind a FrameLayout's children. start runs an endless animator whose value,
 * the share of one turn, is stored in progress and triggers a redraw. onDraw derives both the wave
 * circles and the sweep arm from that value. The setters change colour, wave count and style and
 * redraw at once, and detaching from the window stops the animator.
 */
package com.fenverio.threeparty;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * A radar: a sweep arm turning round the centre while count waves spread from it and fade out,
 * drawn behind the children. Waves are rings, or filled discs when useRing is off.
 */
public class RadarLayout extends FrameLayout {
    /**
     * One full turn of the arm takes 3000 ms, and so does one wave's growth from the centre to the
     * edge.
     */
    private static final long DURATION = 3000;

    private Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.GREEN;
    private int count = 2;
    private boolean useRing;
    private ValueAnimator animator;
    // Share of one turn gone, 0 to 1.
    private float progress;

    public RadarLayout(Context context) {
        super(context);
        // FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
    }

    public RadarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setUseRing(boolean useRing) {
        this.useRing = useRing;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void start() {
        // A second call while the animator runs keeps the one animator.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            // Clearing the field lets start run again after the view comes back.
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // maxRadius is the smaller half-side, so the largest wave fits in the view.
        float maxRadius = Math.min(cx, cy);
        wavePaint.setColor(color);
        wavePaint.setStyle(useRing ? Paint.Style.STROKE : Paint.Style.FILL);
        wavePaint.setStrokeWidth(3);
        // The waves are evenly spaced in time: with 4, one starts every quarter turn.
        for (int i = 0; i < count; i++) {
            // With count 2 and progress 0.25 the phases are 0.25 and 0.75. That gives radii of a
            // quarter and three quarters of maxRadius and alphas of 191 and 63. A count of 0 draws
            // no waves.
            float phase = (progress + (float) i / count) % 1f;
            wavePaint.setAlpha((int) (255 * (1f - phase)));
            canvas.drawCircle(cx, cy, maxRadius * phase, wavePaint);
        }
        // At progress 0 the arm points right. Because y grows downward, 0.25 points it straight
        // down, so the arm turns clockwise.
        double angle = 2 * Math.PI * progress;
        sweepPaint.setColor(color);
        sweepPaint.setStrokeWidth(4);
        canvas.drawLine(cx, cy, cx + (float) (maxRadius * Math.cos(angle)),
                cy + (float) (maxRadius * Math.sin(angle)), sweepPaint);
    }
}
