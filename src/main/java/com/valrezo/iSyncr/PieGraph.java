/*
 * A slice's scale is the value drawn. offsetX and offsetY are reused as an animation's start and
 * goal, so callers set each goal with setOffsetY. onDraw rebuilds every slice's path on each frame
 * from sweepAngles(), so the setters only store a field and request a redraw.
 */
package com.valrezo.iSyncr;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import app.settings.PathStyle;

/**
 * A ring chart of PathStyle slices for the sync stats page. Each slice's sweep is its share of the
 * sum of the values, drawn clockwise from the top; the hole in the middle is innerCircleRatio/255
 * of the radius. animateToGoalValues moves every slice from its value to its goal value.
 */
public class PieGraph extends View {
    private final List<PathStyle> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF outer = new RectF();
    private final RectF inner = new RectF();
    /**
     * Kept from 0 to 255 and divided by 255 in onDraw; the default 0 leaves no hole.
     */
    private int innerCircleRatio = 0;
    private int duration = 300;
    private Interpolator interpolator;

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void removeSlices() {
        slices.clear();
        invalidate();
    }

    public void addSlice(PathStyle slice) {
        slices.add(slice);
        invalidate();
    }

    /**
     * 0 draws a full pie, 255 nothing but the outline of the ring.
     */
    public void setInnerCircleRatio(int ratio) {
        innerCircleRatio = ratio;
        invalidate();
    }

    public void setDuration(int ms) {
        duration = ms;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void animateToGoalValues() {
        // Each slice's current value is saved as its start, so the animation continues from
        // wherever a previous one stopped.
        for (PathStyle s : slices)
            s.setOffsetX(s.getScale());
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(duration);
        if (interpolator != null)
            va.setInterpolator(interpolator);
        va.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            for (PathStyle s : slices)
                s.setScale(s.getOffsetX() + (s.getOffsetY() - s.getOffsetX()) * f);
            invalidate();
        });
        va.start();
    }

    /**
     * The sweep of each slice in degrees, in slice order; they add up to 360. All zero when the
     * values add up to nothing.
     */
    float[] sweepAngles() {
        float total = 0;
        for (PathStyle s : slices)
            total += Math.max(0f, s.getScale());
        float[] sweeps = new float[slices.size()];
        if (total <= 0)
            return sweeps;
        for (int i = 0; i < sweeps.length; i++)
            sweeps[i] = Math.max(0f, slices.get(i).getScale()) / total * 360f;
        return sweeps;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float midX = getWidth() / 2f;
        float midY = getHeight() / 2f;
        // The ring fits the smaller side: a 200x100 view gives midX 100, midY 50 and radius 50.
        float radius = Math.min(midX, midY);
        // With ratio 128 and radius 50, the hole's radius is about 25.1.
        float innerRadius = radius * innerCircleRatio / 255f;
        outer.set(midX - radius, midY - radius, midX + radius, midY + radius);
        inner.set(midX - innerRadius, midY - innerRadius, midX + innerRadius, midY + innerRadius);

        float[] sweeps = sweepAngles();
        // Canvas angles run clockwise from the 3 o'clock position, so 270 is the top.
        float start = 270f;
        for (int i = 0; i < sweeps.length; i++) {
            PathStyle slice = slices.get(i);
            Path p = slice.getPath();
            p.reset();
            if (sweeps[i] > 0) {
                // arcTo treats a 360-degree sweep as a full turn back to its start and draws
                // nothing. A single slice that takes the whole ring is therefore drawn as two
                // ovals in opposite directions, and under the default winding fill the hole stays
                // empty.
                if (sweeps[i] >= 360f) {
                    p.addOval(outer, Path.Direction.CW);
                    p.addOval(inner, Path.Direction.CCW);
                } else {
                    // The path goes forward along the outer arc and back along the inner one.
                    // arcTo joins the two with straight lines, and close() shuts the segment.
                    p.arcTo(outer, start, sweeps[i]);
                    p.arcTo(inner, start + sweeps[i], -sweeps[i]);
                    p.close();
                }
                paint.setColor(slice.getColor());
                canvas.drawPath(p, paint);
            }
            // Zero slices still advance start, by 0, so every slice stays in step with its index.
            start += sweeps[i];
        }
    }
}
