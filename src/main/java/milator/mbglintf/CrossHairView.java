/*
 * Draws a centred cross of four arms that stop short of the exact centre, each painted twice: a
 * wide translucent white stroke, then a thin black one on top. Lengths are in points and are
 * multiplied by the device density scale factor at each draw, and setLongerCrossHairs picks the
 * long or short arm length for the next draw.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import milator.storage.DeviceContext;

/**
 * Cross hairs at the centre of the map. New points and way points are dropped under them; while a
 * route is edited the arms are drawn longer.
 */
public class CrossHairView extends View {
	private static final float SHORT_ARM_IN_PTS = 10.0f;
	private static final float LONG_ARM_IN_PTS = 25.0f;
	private static final float GAP_IN_PTS = 3.0f;
	private static final float LINE_WIDTH_IN_PTS = 2.0f;
	private static final int LINE_COLOR = 0xFF000000;
	private static final int OUTLINE_COLOR = 0xC0FFFFFF;

	private boolean _longerCrossHairs = false;
	private Paint _linePaint;
	private Paint _outlinePaint;

	public CrossHairView(Context context) {
		super(context);
		float scale = DeviceContext.getDensityScaleFactor();
		_linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_linePaint.setColor(LINE_COLOR);
		_linePaint.setStrokeWidth(LINE_WIDTH_IN_PTS * scale);
		_outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_outlinePaint.setColor(OUTLINE_COLOR);
		// The outline is three times the line width, so one line width of white shows on each side
		// of the black line.
		_outlinePaint.setStrokeWidth(3 * LINE_WIDTH_IN_PTS * scale);
	}

	public void setLongerCrossHairs(boolean longer) {
		_longerCrossHairs = longer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = DeviceContext.getDensityScaleFactor();
		// At scale 2 the gap is 6 px, so a short arm runs from 6 to 26 px off centre and a long
		// one from 6 to 56 px.
		float arm = (_longerCrossHairs ? LONG_ARM_IN_PTS : SHORT_ARM_IN_PTS) * scale;
		float gap = GAP_IN_PTS * scale;
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;
		// The light outline keeps the dark lines visible on dark charts.
		drawArms(canvas, cx, cy, gap, arm, _outlinePaint);
		drawArms(canvas, cx, cy, gap, arm, _linePaint);
	}

	private static void drawArms(Canvas canvas, float cx, float cy, float gap, float arm, Paint paint) {
		canvas.drawLine(cx - gap - arm, cy, cx - gap, cy, paint);
		canvas.drawLine(cx + gap, cy, cx + gap + arm, cy, paint);
		canvas.drawLine(cx, cy - gap - arm, cx, cy - gap, paint);
		canvas.drawLine(cx, cy + gap, cx, cy + gap + arm, paint);
	}
}
