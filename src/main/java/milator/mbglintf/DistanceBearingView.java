/*
 * Map overlay that draws a measuring line between two draggable endpoints, with a bubble showing
 * their distance and a bearing. Each endpoint is held in three parallel flat arrays: screen pixels
 * in _circlecenters, lon/lat in _lonlats and Mercator pixels at fixed zoom 21 in _mercxy. In each
 * array point 0 uses indices 0 and 1, and point 1 uses 2 and 3. Dragging changes the screen
 * pixels, which are converted to lon/lat and Mercator before distance and both bearings are
 * recomputed. When the map moves or is laid out, the Mercator values are projected back to screen
 * pixels, so the endpoints stay on the same ground position.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.grid.WGS84Position;
import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

public class DistanceBearingView extends View implements OverlayViewController
{	
	/**
	 * Endpoints are stored as integer Mercator pixel coordinates at this fixed zoom. The map
	 * converts them back to screen pixels at whatever zoom is current.
	 */
	private final static int ZOOM_LEVEL_FOR_MERC = 21;
	private final static  int INSET_PADDING = 10;
	
	protected Paint _bubblePaint = null;
	protected Paint _bubbleBoundaryPaint = null;
	protected Path  _bubblePath = null;
    protected Paint _textPaint = null;

	
	private Paint _borderPaint;
	private Paint _circlePaintFrom;
	private Paint _circlePaintTo;
	
	private int _width;
	private int _height;
	private Context _context;
	
	// use 1 for POINT_2 and 0 for POINT_1
	private int _angleToPoint = 1;
	
	// bearings for both endpoints. The bearing for the last updated point is 
	// in the _course array [_angleToPoint]
	private double[] _course;
	
	private double _distance;
	
	private MapViewLayout _mlv;
	
	private static final int POINT_1 = 0;
	private static final int POINT_2 = 1;
	
	double[] _lonlats = new double[4];
	int[] _mercxy = new int[4];
	int[] _circlecenters = new int[4];
	
	private static final int WIDTH_BORDER_LINE = 3;
	/**
	 * A value of -1 means not yet computed. The width is lazily scaled by screen density, for
	 * example 3 at density 2.0 gives 6 px.
	 */
	private int _widthBorderLine = -1;
	
	private int getWidthBorderLine()
	{
		if(_widthBorderLine == -1)
		{
			_widthBorderLine = (int) (DeviceContext.getDensityScaleFactor() * WIDTH_BORDER_LINE);
		}
		
		return _widthBorderLine;
	}
	
	private static final int RADIUS_CORNER_BUTTON = 8;
	/**
	 * Endpoint radius is 8 scaled by density, for example 12 px at density 1.5. It also sets the
	 * size of the touch target.
	 */
	private int _radiusCornerButton = -1;
	
	private int getRadiusCornerButton()
	{
		if(_radiusCornerButton == -1)
		{
			_radiusCornerButton = (int)(DeviceContext.getDensityScaleFactor() * RADIUS_CORNER_BUTTON);
		}
		
		return _radiusCornerButton;
	}
	
	private static final int BORDER_FILL_COLOR = 0x32707070;
	 
	private static final int BORDER_LINE_COLOR = 0xFF000000;
	
	private static final int COLOR_ANGLE_TO = 0xff461b7e;
	
	private static final int COLOR_ANGLE_FROM = 0xffff0000;
	
	private static final int UNKNOWN_CORNER = -1;
	private float _density;
	
	/**
	 * Point 1 starts at the layout centre and point 2 a third of the width to its right, at least
	 * 100 px away. For width 900, point 1 is at x 450 and point 2 at x 750. For width 240, the
	 * offset of 80 is raised to 100. Lon/lat, distance and bearings are then derived from these
	 * pixels.
	 */
	public DistanceBearingView(Context context, MapViewLayout mapLayout) 
	{
		super(context);
		_context = context;
		
		_course = new double[2];
		_distance = Double.NaN;
		_mlv = mapLayout;
		
		int width = mapLayout.getWidth();
		int height = mapLayout.getHeight();
		
		int centerx = (width + 0) / 2;
		int centery = (height + 0) / 2;
	
		// set the initial locations of two endpoints
		_circlecenters[POINT_1*2] = centerx;
		_circlecenters[POINT_1*2 + 1] = centery;
		
		int x2 = (int)(_mlv.getWidth() * (1.0/3.0));
		if(x2 < 100)
		{
			x2 = 100;
		}
		
		_circlecenters[POINT_2*2] = centerx + x2;
		_circlecenters[POINT_2*2 + 1] = centery;
		
		updateLonLatFromScreenCoord(POINT_1);
		updateLonLatFromScreenCoord(POINT_2);		
		
		_borderPaint = new Paint();   
		_borderPaint.setColor(BORDER_LINE_COLOR);
		_borderPaint.setStyle(Paint.Style.STROKE);
		
		this._widthBorderLine = -1;
		_borderPaint.setStrokeWidth(getWidthBorderLine());
                
		_borderPaint.setAntiAlias(true);

		_circlePaintFrom = new Paint();   
		_circlePaintFrom.setColor(COLOR_ANGLE_FROM);
		_circlePaintFrom.setAntiAlias(true);
		_circlePaintFrom.setStyle(Paint.Style.FILL);
		
		_circlePaintTo = new Paint();   
		_circlePaintTo.setColor(COLOR_ANGLE_TO);
		_circlePaintTo.setAntiAlias(true);
		_circlePaintTo.setStyle(Paint.Style.FILL);
		
        if (this._bubblePaint == null)
        {
            this._bubblePaint = new Paint();
            this._bubblePaint.setAntiAlias(true);
            this._bubblePaint.setColor(AbstractMapProvider.BUBBLE_BACKGROUND_COLOR);
            this._bubblePaint.setStyle(Paint.Style.FILL);        
        }

        if (this._bubbleBoundaryPaint == null)
        {
            this._bubbleBoundaryPaint = new Paint();
            this._bubbleBoundaryPaint.setColor(0xFF000000);
            this._bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
            this._bubbleBoundaryPaint.setStrokeWidth(1.0f);
            this._bubbleBoundaryPaint.setAntiAlias(true);
        }

        if (this._bubblePath == null)
        {
            this._bubblePath = new Path();
        }

        if(_textPaint == null)
        {
        	_textPaint = new Paint();
        	_textPaint.setColor(0xff800517);
        	_textPaint.setAntiAlias( true);
        	_textPaint.setTextAlign(Paint.Align.LEFT);
        	_textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        	float textSize = _textPaint.getTextSize();
        	// The default text size is scaled by density and then enlarged 1.8 times.
        	textSize = (textSize * DeviceContext.getDensityScaleFactor()) * 1.8f;
        	_textPaint.setTextSize(textSize);
        }

        _density = DeviceContext.getDensityScaleFactor();

	}
	
  /**
   * The endpoint at _angleToPoint is painted in the "to" colour and the other in the "from"
   * colour. The bubble sits on the "to" endpoint and shows the distance plus that endpoint's entry
   * in _course.
   */
  @Override
  public void onDraw(Canvas canvas)
  {
      int x0 = _circlecenters[0];
      int y0 = _circlecenters[1];
      
      int x1 = _circlecenters[2];
      int y1 = _circlecenters[3];
      
      // draw two path heads
      int radius = getRadiusCornerButton();
      
      canvas.drawCircle(x0, y0, radius, (_angleToPoint == POINT_1 ? _circlePaintTo : _circlePaintFrom));
      canvas.drawCircle(x1, y1, radius, (_angleToPoint == POINT_2 ? _circlePaintTo : _circlePaintFrom));
      
      // draw the line
      canvas.drawLine(x0, y0, x1, y1, _borderPaint);
      
      double course;
      // When point 2 is selected, x0 and y0 move onto it so the bubble is anchored there.
      if(_angleToPoint == POINT_2)
      {
          course = _course[POINT_2];
          x0 = x1;
          y0 = y1;
      }
      else
      {
          course = _course[POINT_1];
      }  	  
            
      TrackStorePreferences prefs = TrackStorePreferences.getInstance();
      String distanceStr = prefs.getDistanceWithUnits(_distance) 
                          + ", " + 
                           prefs.getBearing(course);
      
      AbstractMapProvider.drawFilledBubble(canvas, x0, y0, 
                                           distanceStr, _bubblePath, 
                                           _bubblePaint, _bubbleBoundaryPaint, _textPaint);
  }
  
	/**
	 * Returns true only when the touch grabs, drags or releases an endpoint. Other touches are
	 * left for the map. Any state change triggers a redraw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    boolean stateChanged = false;
		float x = event.getX();
	    float y = event.getY();
	    
	    int xpos = (int)x;
	    int ypos = (int)y;
	       
	    switch (event.getAction()) 
	    {
	    	case MotionEvent.ACTION_DOWN:
	    		stateChanged = touch_start(xpos, ypos);
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		stateChanged = touch_move(xpos, ypos);
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		stateChanged = touch_up(xpos, ypos);
	    		break;       
	    }
	    
	    if(stateChanged)
	    {
	    	invalidate();	    	
	    }
	    
	    // returns true on ACTION_UP so we don't let map handle last touch.
	    return stateChanged;	    
	}
		
	private void setAngleToPoint(int whichPoint)
	{
		_angleToPoint = whichPoint;
	}
	
	/**
	 * Bearings are computed from the Mercator pixel coordinates. The y value is negated because
	 * pixel y grows southward. The two entries pass the same points in swapped order, so they hold
	 * courses in opposite directions along the line.
	 */
	private void updateAngle()
	{
		int mx0 = _mercxy[0];
		int my0 = _mercxy[1];
		
		int mx1 = _mercxy[2];
		int my1 = _mercxy[3];
		
		_course[POINT_1] = BearingUtil.getCourseFromPosition(-my1, mx1, -my0, mx0);
		_course[POINT_2] = BearingUtil.getCourseFromPosition(-my0, mx0, -my1, mx1);
	}
	
	private void updateDistance()
	{
		double lon0 = _lonlats[0];
		double lat0 = _lonlats[1];
		
		double lon1 = _lonlats[2];
		double lat1 = _lonlats[3];
		
		// Takes latitude before longitude for each point.
		_distance = MathUtil.distanceLatLongAccurate(lat0, lon0, lat1, lon1);
	}
	
	/**
	 * Indices outside 0 and 1 are ignored. Both distance and both bearings are recomputed, because
	 * moving either point changes all three.
	 */
	private void updateLonLatFromScreenCoord(int index)
	{
		if(index < POINT_1 || index > POINT_2)
		{
			return;
		}
		
		int idx1 = index*2;
		int idx2 = idx1 + 1;
		
	    int centerx = _circlecenters[idx1];
	    int centery = _circlecenters[idx2];
	    
	    WGS84Position wpos = _mlv.getLatLonFromPixel(centerx, centery).getAsWGS84Position();
       
        double lon = wpos.longitude;
        double lat = wpos.latitude;
        _lonlats[idx1] = lon;
	    _lonlats[idx2] = lat;
		
	    CanvasPoint mercpoint = ProjectionUtil.toCanvasPoint(lat, lon, ZOOM_LEVEL_FOR_MERC);
	    _mercxy[idx1] = mercpoint.X;
	    _mercxy[idx2] = mercpoint.Y;
	    
		// now update the distance and angles
		updateDistance();
		updateAngle();
	}
	
	/**
	 * Drag state: the last pointer position and the index of the endpoint being dragged.
	 * UNKNOWN_CORNER (-1) means no drag is in progress.
	 */
	private int _lastx = UNKNOWN_CORNER;
	private int _lasty = UNKNOWN_CORNER;
	private int _lastType = UNKNOWN_CORNER;
	
	private void setAllUnknown()
	{
		_lastx = UNKNOWN_CORNER;
		_lasty = UNKNOWN_CORNER;
		_lastType = UNKNOWN_CORNER;
	}
	
	private int _halfRectWidth = -1;
	/**
	 * The touch square's half-width is three radii. A 12 px radius gives a square 72 px wide
	 * centred on the endpoint.
	 */
	private int getHalfRectWidthForTouch()
	{
		if(_halfRectWidth == -1)
		{
			 _halfRectWidth = getRadiusCornerButton()*3;
		}
		
		return _halfRectWidth;
	}
	
	/**
	 * Point 0 is tested first, so where the two touch squares overlap, point 0 wins. A hit starts
	 * a drag and makes that point the "to" point.
	 */
	private boolean setLocationIfUnknown(int xpos, int ypos)
	{
		int i=0;
		int Count = _circlecenters.length/2;
		int idx1, idx2;
		int centerx;
		int centery;
				
		for(i=0; i<Count; i++)
		{
			idx1 = i*2;
			idx2 = idx1+1;
			
			centerx = _circlecenters[idx1];
			centery = _circlecenters[idx2];
			
			int half_rectwidth = getHalfRectWidthForTouch();
			int rectwidth = (half_rectwidth << 1);
			if(MathUtil.getPointInRectangle(centerx - half_rectwidth,
					                        centery - half_rectwidth,						
							                rectwidth, rectwidth, xpos, ypos))
			{
				_lastx = xpos;
				_lasty = ypos;
				_lastType = i;
				setAngleToPoint(i);
				return true;        	
			}
		}
		
		return false;
	}
	
	private boolean touch_start(int  xpos, int  ypos)
	{        
		setAllUnknown();
		return setLocationIfUnknown(xpos, ypos);
	}
	
	/**
	 * If no drag is in progress, a move that enters an endpoint's square picks that point up.
	 * Otherwise the endpoint shifts by the change since the last event: from (100,200) to
	 * (110,195) it moves by +10 px in x and -5 px in y.
	 */
	private boolean touch_move(int xpos, int ypos)
    {
		if(_lastType == UNKNOWN_CORNER)
		{			
			setAllUnknown();
			return setLocationIfUnknown(xpos, ypos);
		}
		
		int xdelta = xpos - _lastx;
		int ydelta = ypos - _lasty;
				
		_circlecenters[_lastType*2] += xdelta;
		_circlecenters[_lastType*2+1] += ydelta;        
        
        // update the lon/lat values
        updateLonLatFromScreenCoord(_lastType);
        
        _lastx = xpos;
        _lasty = ypos;
        return true;
    }
	
	/**
	 * Ends any drag and returns true in that case, so the map does not receive the final touch of
	 * the drag.
	 */
	private boolean touch_up(int xpos, int ypos)
    {
    	if(_lastType != UNKNOWN_CORNER)
    	{
    		setAllUnknown();
    		return true;
    	}
    	
    	return false;
    }
	
	private int[] _tmpints = new int[2];
	
	/**
	 * The inverse of updateLonLatFromScreenCoord. The map turns the stored zoom-21 Mercator
	 * coordinates into current screen pixels, while lon/lat, distance and bearings stay unchanged.
	 */
	private void updateScreenCoordinateFromMercator(MapView mapView, int index)
	{
		int idx1 = index*2;
		int idx2 = idx1 + 1;
		
		mapView.getScreenCoordinates(_mercxy[idx1], _mercxy[idx2], ZOOM_LEVEL_FOR_MERC, _tmpints);
		_circlecenters[idx1] = _tmpints[0];
		_circlecenters[idx2] = _tmpints[1];
	}

	private void updateScreenCoordinates(MapView mapView)
	{
		updateScreenCoordinateFromMercator(mapView, POINT_1);
		updateScreenCoordinateFromMercator(mapView, POINT_2);
	}

	/**
	 * Taps and long touches are never consumed, so the map handles them.
	 */
	@Override
	public boolean handleSingleTap(float x, float y)
	{
		return false;
	}

	@Override
	public boolean handleLongTouch(float x, float y)
	{
		return false;
	}

	@Override
	public void mapViewUpdateFinished()
	{
	}

	/**
	 * After the map pans or zooms, the endpoints are reprojected and the view is redrawn.
	 */
	@Override
	public void mapViewUpdated()
	{
		updateScreenCoordinates(_mlv._mapView);
		invalidate();
	}

	/**
	 * Reprojects the endpoints on layout without requesting a redraw.
	 */
	@Override
    public void reposition_children(boolean changed, int left, int top, int right, 
			                        int bottom) 
	{
		updateScreenCoordinates(_mlv._mapView);
	}
}
