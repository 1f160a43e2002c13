/*
 * Stand-in for the HoloCircularProgressBar library view, which no registry serves: a ring filled
 * clockwise from the top by progress (0 to 1) in the progress colour, with a marker line at the
 * marker progress.
 */
package de.passsy.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HoloCircularProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private float markerProgress;
    private int progressColor = Color.rgb(0x33, 0xB5, 0xE5);

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public float getProgress() {
        return progress;
    }

    /** Driven by ObjectAnimator as the "progress" property. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMarkerProgress(float markerProgress) {
        this.markerProgress = markerProgress;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        ring.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(progressColor);
        canvas.drawArc(ring, -90, progress * 360, false, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(ring, -90 + markerProgress * 360, 2, false, paint);
    }
}
