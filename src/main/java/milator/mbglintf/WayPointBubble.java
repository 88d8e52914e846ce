package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.storage.DeviceContext;
import milator.util.ProjectionUtil;

/**
 * A name bubble pinned to a lon/lat. Its owners register it with
 * addOverlayViewController(bubble, null), which adds no child view, so the bubble puts itself over
 * the map when first shown and takes itself off in deallocObject. It follows the map through
 * mapViewUpdated.
 */
public class WayPointBubble extends View implements OverlayViewController {
	/**
	 * The point is kept as Mercator pixels at this zoom, the same as DistanceBearingView.
	 */
	private static final int ZOOM_LEVEL_FOR_MERC = 21;
	private static final float TEXT_SIZE_IN_PTS = 14.0f;

	private MapViewLayout _mlv;
	private String _text = "";
	private CanvasPoint _merc = null;
	private int[] _screenXY = new int[2];

	private Paint _bubblePaint;
	private Paint _bubbleBoundaryPaint;
	private Paint _textPaint;
	private Path _bubblePath = new Path();

	public WayPointBubble(Context context, MapViewLayout mlv) {
		super(context);
		_mlv = mlv;

		_bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_bubblePaint.setStyle(Paint.Style.FILL);
		_bubblePaint.setColor(AbstractMapProvider.BUBBLE_BACKGROUND_COLOR);

		_bubbleBoundaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
		_bubbleBoundaryPaint.setColor(0xFF000000);
		_bubbleBoundaryPaint.setStrokeWidth(1.5f * DeviceContext.getDensityScaleFactor());

		_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_textPaint.setColor(0xFF000000);
		_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		_textPaint.setTextSize(TEXT_SIZE_IN_PTS * DeviceContext.getDensityScaleFactor());
	}

	public void setText(String text) {
		_text = (text == null) ? "" : text;
		invalidate();
	}

	public void showNewBubbleAt(float lng, float lat) {
		_merc = ProjectionUtil.toCanvasPoint(lat, lng, ZOOM_LEVEL_FOR_MERC);
		if (getParent() == null) {
			_mlv.addView(this, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public void deallocObject() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		_merc = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_merc == null || _text.length() == 0) {
			return;
		}
		_mlv._mapView.getScreenCoordinates(_merc.X, _merc.Y, ZOOM_LEVEL_FOR_MERC, _screenXY);
		AbstractMapProvider.drawFilledBubble(canvas, _screenXY[0], _screenXY[1], _text,
				_bubblePath, _bubblePaint, _bubbleBoundaryPaint, _textPaint);
	}

	@Override
	public void reposition_children(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	public void mapViewUpdated() {
		invalidate();
	}

	@Override
	public void mapViewUpdateFinished() {
	}

	@Override
	public boolean handleSingleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean handleLongTouch(float x, float y) {
		return false;
	}
}
