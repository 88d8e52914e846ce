/*
 * Draws a text bubble into the caller's Path; the Path is reset first, so one Path can be reused.
 * The bubble is sized from the text bounds plus padding of half the text size, then filled,
 * outlined and written on.
 */
package milator.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Drawing helpers shared by map overlays: the text bubble.
 */
public abstract class AbstractMapProvider {
    public static int BUBBLE_BACKGROUND_COLOR = 0xE0FFFFE0;

    /**
     * Draws a rounded text bubble whose pointer tip is at (x, y), above the point.
     */
    public static void drawFilledBubble(Canvas canvas, float x, float y, String text,
            Path path, Paint fill, Paint border, Paint textPaint) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float pad = textPaint.getTextSize() / 2;
        float tip = pad;
        float w = bounds.width() + 2 * pad;
        float h = bounds.height() + 2 * pad;
        float left = x - w / 2;
        // The body ends tip pixels above (x, y). With a text size of 20, pad and tip are 10, the
        // corner radius is 5, the body's bottom is at y - 10, and the pointer's base runs from x -
        // 5 to x + 5.
        float bottom = y - tip;
        float top = bottom - h;
        float r = pad / 2;

        path.reset();
        path.moveTo(left + r, top);
        path.lineTo(left + w - r, top);
        path.quadTo(left + w, top, left + w, top + r);
        path.lineTo(left + w, bottom - r);
        path.quadTo(left + w, bottom, left + w - r, bottom);
        path.lineTo(x + tip / 2, bottom);
        path.lineTo(x, y);
        path.lineTo(x - tip / 2, bottom);
        path.lineTo(left + r, bottom);
        path.quadTo(left, bottom, left, bottom - r);
        path.lineTo(left, top + r);
        path.quadTo(left, top, left + r, top);
        path.close();

        canvas.drawPath(path, fill);
        canvas.drawPath(path, border);
        // Subtracting bounds.left and bounds.top, the glyphs' offset from the baseline origin,
        // puts the drawn text exactly pad inside the body's top-left corner.
        canvas.drawText(text, left + pad - bounds.left, top + pad - bounds.top, textPaint);
    }
}
