package com.fenverio.endoscope.widget.ToastListView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view with a small filled triangle in its bottom-right corner, marking that a tap opens a
 * list. The triangle takes the text colour.
 */
public class TriangleTextView extends AppCompatTextView {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public TriangleTextView(Context context) {
        super(context);
    }

    public TriangleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after the text, so the triangle lies over any text in that corner.
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The triangle's sides are a third of the smaller side of the view.
        float size = Math.min(w, h) / 3f;
        path.reset();
        // Right angle at the bottom-right corner; a 90x60 view gives size 20 and the points
        // (90,40), (90,60), (70,60).
        path.moveTo(w, h - size);
        path.lineTo(w, h);
        path.lineTo(w - size, h);
        path.close();
        // Read on every draw, so the triangle follows state-dependent text colours such as pressed
        // or disabled.
        paint.setColor(getCurrentTextColor());
        canvas.drawPath(path, paint);
    }
}
