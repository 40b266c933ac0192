package org.xclcharts.renderer.info;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: a box of text
 * lines drawn by a point. The box sits above the point, or below it when above would cross the
 * top limit. The chart draws it once, after which it is empty until lines are added again. Lines
 * may be added from another thread than the one that draws.
 */
public class ToolTip {

    private static final float MARGIN = 10f;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> texts = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private float x;
    private float y;
    private float top;
    private Paint.Align align = Paint.Align.CENTER;

    public ToolTip() {
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    /**
     * @param x   the point's x
     * @param y   the point's y
     * @param top the highest y the box may reach
     */
    public synchronized void setCurrentXY(float x, float y, float top) {
        this.x = x;
        this.y = y;
        this.top = top;
    }

    /** Where the box lies against x: CENTER centres it, LEFT starts it at x, RIGHT ends it at x. */
    public synchronized void setAlign(Paint.Align align) {
        this.align = align;
    }

    /** Adds a text line drawn with this paint. */
    public synchronized void addToolTip(String text, Paint paint) {
        texts.add(text);
        paints.add(paint);
    }

    /** Draws the box, if it has lines, and empties it. */
    public synchronized void draw(Canvas canvas) {
        if (texts.isEmpty()) {
            return;
        }
        float width = 0;
        float height = MARGIN;
        for (int i = 0; i < texts.size(); i++) {
            width = Math.max(width, paints.get(i).measureText(texts.get(i)));
            height += paints.get(i).getFontSpacing();
        }
        width += 2 * MARGIN;
        height += MARGIN;

        float left = x - width / 2;
        if (align == Paint.Align.LEFT) {
            left = x;
        } else if (align == Paint.Align.RIGHT) {
            left = x - width;
        }
        float boxTop = y - MARGIN - height;
        if (boxTop < top) {
            boxTop = y + MARGIN;
        }
        RectF box = new RectF(left, boxTop, left + width, boxTop + height);
        canvas.drawRoundRect(box, MARGIN / 2, MARGIN / 2, backgroundPaint);
        canvas.drawRoundRect(box, MARGIN / 2, MARGIN / 2, borderPaint);

        float baseline = boxTop + MARGIN;
        for (int i = 0; i < texts.size(); i++) {
            Paint paint = paints.get(i);
            baseline += paint.getFontSpacing();
            float textWidth = paint.measureText(texts.get(i));
            canvas.drawText(texts.get(i), left + (width - textWidth) / 2,
                    baseline - paint.descent(), paint);
        }
        texts.clear();
        paints.clear();
    }
}
