/*
 * Draws a progress ring sized to the view. The constructor reads colours, stroke widths, an
 * optional two-colour gradient and the starting value from XML attributes. onSizeChanged fits a
 * square oval inside the thicker stroke and builds the gradient for it. onDraw paints the full
 * back circle and then an arc in proportion to progress. setProgress clamps the value and asks for
 * a redraw.
 */
package com.LanmeNex.ZAGGProKeys;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with progress, from 0 to 100.
 */
public class CircularProgressView extends View {
    /**
     * Paints the full track circle behind the progress arc.
     */
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paints the progress arc with round ends, so its ends stick out half a stroke past the swept
     * angle.
     */
    private final Paint progPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounds of both arcs, recomputed on each size change; empty until the first layout.
     */
    private final RectF oval = new RectF();
    /**
     * Start and end colours of the arc's gradient, or null when either attribute is missing, which
     * leaves the plain progColor.
     */
    private int[] gradient;
    private int progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView);
        // Converts the 5 dp default stroke width to pixels, e.g. 5 * 2.0 = 10 px on a density-2
        // screen.
        float density = getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setColor(array.getColor(R.styleable.CircularProgressView_backColor, Color.LTGRAY));
        backPaint.setStrokeWidth(array.getDimension(R.styleable.CircularProgressView_backWidth, 5 * density));
        progPaint.setStyle(Paint.Style.STROKE);
        progPaint.setStrokeCap(Paint.Cap.ROUND);
        progPaint.setColor(array.getColor(R.styleable.CircularProgressView_progColor, Color.BLUE));
        progPaint.setStrokeWidth(array.getDimension(R.styleable.CircularProgressView_progWidth, 5 * density));
        // Both gradient colours given: the ring shades from the start colour to the first colour.
        if (array.hasValue(R.styleable.CircularProgressView_progStartColor)
                && array.hasValue(R.styleable.CircularProgressView_progFirstColor)) {
            gradient = new int[]{array.getColor(R.styleable.CircularProgressView_progStartColor, 0),
                    array.getColor(R.styleable.CircularProgressView_progFirstColor, 0)};
        }
        progress = array.getInteger(R.styleable.CircularProgressView_progress, 0);
        // Returns the TypedArray to the framework; it must not be read after this.
        array.recycle();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, e.g. 140 becomes 100 and -5 becomes 0, then schedules onDraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the thicker stroke keeps the whole stroke inside the view, e.g. a 10 px stroke
        // gives an inset of 5.
        float inset = Math.max(backPaint.getStrokeWidth(), progPaint.getStrokeWidth()) / 2;
        float size = Math.min(w, h);
        // Centres a square of the shorter side, e.g. w=200, h=100, inset 5 gives left 55, top 5,
        // right 145, bottom 95.
        oval.set((w - size) / 2 + inset, (h - size) / 2 + inset, (w + size) / 2 - inset, (h + size) / 2 - inset);
        if (gradient != null) {
            // Runs the gradient diagonally across the oval, so it has to be rebuilt whenever the
            // oval moves.
            progPaint.setShader(new LinearGradient(oval.left, oval.top, oval.right, oval.bottom,
                    gradient[0], gradient[1], Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        // Starts at -90 degrees, the top, because canvas angle 0 points right; progress 25 sweeps
        // 360 * 25 / 100 = 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progPaint);
    }
}
