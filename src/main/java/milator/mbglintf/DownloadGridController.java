/*
 * Drives the map's grid-download mode, where the user picks a resolution, taps grid cells to
 * select them and then downloads the selection. addToMap shows the controls, registers this
 * controller as an overlay and loads the grid at high resolution, and removeFromMap undoes all of
 * that. Each resolution change goes through prepareForDownload, which clears the selection, marks
 * already stored quads and restarts the map with the new grid source. The download button starts a
 * converter on a new thread, and its result comes back through dsnToMapkeyConverted, which moves
 * the rest of the work onto the UI thread.
 */
package milator.mbglintf;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.DsnToMapkeyConverter;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class DownloadGridController
    extends OverlayViewControllerDefaultImpl
	implements DsnToMapkeyConverter.DsnToMapkeyListener
{
	private MapViewLayout	_mlv;
	private LinearLayout	_topView;
	private Spinner 		_resolutionSpinner;
	private Button			_downloadButton;
	private TextView		_infoLabel;
	/**
	 * Holds the grid level now loaded on the map, and starts as none so that the first
	 * prepareForDownload always runs.
	 */
	private int	_currGridLevel = RestUrls.GridLevelNone;
	/**
	 * Holds the converter for the current download request, kept so that a new click can cancel
	 * it.
	 */
	private	DsnToMapkeyConverter	_dsnconv = null;
	
	DownloadGridController(MapViewLayout mlv, LinearLayout topView, Button downloadButton,
			TextView infoLabel)
	{
		_mlv = mlv;
		_topView = topView;
		_downloadButton = downloadButton;
		_infoLabel = infoLabel;
		
		_downloadButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	downloadButtonClick();
			}
		});
		
		_resolutionSpinner = (Spinner) _topView.findViewById(R.id.resolution);
        // These labels must stay in the order that getSelectedGridLevel maps by position: 0 is
        // Low, 1 is Medium and 2 is High.
        String strArray[] = {"Low", "Medium", "High"};
   		ArrayAdapter<String> aa2 = new ArrayAdapter<String>(mlv.getContext(), 
   				R.layout.select_map_resolution_textview, strArray);
   		aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _resolutionSpinner.setAdapter(aa2);
        // Position 2 is High, which matches the level that addToMap loads first.
        _resolutionSpinner.setSelection(2);
		_resolutionSpinner.setOnItemSelectedListener(_resolutionSelectionChanged);
	}	

	private int getSelectedGridLevel()
	{
		int	selectedItem = _resolutionSpinner.getSelectedItemPosition();
		switch(selectedItem)
		{
			case 0:		return RestUrls.GridLevelLow;
			
			case 1:		return RestUrls.GridLevelMedium;
			
			case 2:		return RestUrls.GridLevelHigh;
		}
		// This is reached for any other position, such as -1 when nothing is selected.
		return RestUrls.GridLevelNone;
	}

	private void setCurrGridLevel(int lev)
	{
		_currGridLevel = lev;
	}

	private int getCurrGridLevel()
	{
		return _currGridLevel;
	}

	void addToMap()
	{
		_topView.setVisibility(View.VISIBLE);
		_infoLabel.setVisibility(View.VISIBLE);
		_downloadButton.setVisibility(View.GONE);
		_mlv.addOverlayViewController(this, null);
		setCurrGridLevel(RestUrls.GridLevelNone); // forcing a prepareForDownload            
		prepareForDownload(RestUrls.GridLevelHigh); // start with	high res		
	}
	
	void removeFromMap()
	{
		// The blinking is stopped before the button's overlay is removed, and the grid source and
		// style are then put back to their normal state.
		stopAnimation();
		_mlv.removeOverlayViewController(this);
		_topView.setVisibility(View.GONE);
        _mlv.setEnableGridSource(RestUrls.GridLevelNone);
        _mlv.setStyleRegular();
	}

	@Override
	public boolean handleSingleTap(float x, float y)
	{
		// The tap is counted as handled only when the map view reports a grid hit, and only then
		// are the controls brought in line with the new selection.
		boolean hit = _mlv._mapView.handleGridClickSync(x, y);
		
		if( hit )
		{
			setControlsVisibility();
		}
		return hit;
	}
	
	void setControlsVisibility()
	{
		Vector	sc = _mlv._mapView.getSelectedQuads();
		boolean	hasSelectedQuads = sc != null && sc.size() > 0;
		// Each branch changes a view only when its state actually differs, so repeated taps don't
		// restart the blinking animation.
		if( hasSelectedQuads )
		{
			if( _infoLabel.getVisibility()==View.VISIBLE )
				_infoLabel.setVisibility(View.GONE);
			if( _downloadButton.getVisibility()!=View.VISIBLE )
			{
				_downloadButton.setVisibility(View.VISIBLE);
				startAnimation();
			}
		}
		else
		{
			if( _infoLabel.getVisibility()!=View.VISIBLE )
				_infoLabel.setVisibility(View.VISIBLE);
			if( _downloadButton.getVisibility()==View.VISIBLE )
			{
				_downloadButton.setVisibility(View.GONE);
				stopAnimation();
			}
		}
	}
	
	void startAnimation()
	{
		// The button fades from 20% to full opacity in 800 ms and back again, forever, which gives
		// one full pulse every 1.6 s.
		AlphaAnimation animation1 = new AlphaAnimation(0.2f, 1.0f);
		animation1.setDuration(800);
		animation1.setInterpolator(new LinearInterpolator());
		animation1.setRepeatCount(Animation.INFINITE);
		animation1.setRepeatMode(Animation.REVERSE);
		_downloadButton.setAnimation(animation1);
	}	
	
	void stopAnimation()
	{
		_downloadButton.clearAnimation();
	}		

	private void prepareForDownload(int gridLevel)
	{
		// Skips the reload when the requested level is already loaded, for example when the
		// spinner reports the same level again.
		if( getCurrGridLevel() == gridLevel )
			return;
		
		setCurrGridLevel(gridLevel);
        
        MapView mv = _mlv._mapView;
		// Any selection made at the old resolution is dropped, and the controls return to the
		// info-label state.
		mv.clearSelectedQuads();
		setControlsVisibility();
		
		// make sure that the stored quads are always in play
		MapDb	mapDb = MapDb.getInstance();
		@SuppressWarnings("unchecked")
		Enumeration<String> mapKeys = mapDb.keys();
		while( mapKeys.hasMoreElements() )
		{
			String keyToFind = mapKeys.nextElement();
			// The first element of each stored entry's properties is the quad key that the map
			// view marks as downloaded.
			String	curKey = (String) mapDb.getMapProperties(keyToFind).first;
			mv.addToTmpDownloadedQuads(curKey);
		}
		mv.commitTmpDownloadedQuads();           
		
		_mlv.setEnableGridSource(gridLevel);
        _mlv.restartMap();
	}
	
	private	void	downloadButtonClick()
	{
		Vector	sc = _mlv._mapView.getSelectedQuads();
		boolean	hasSelectedQuads = sc != null && sc.size() > 0;
		if( hasSelectedQuads )
		{
			stopAnimation();

			// The selected quads are copied into a new vector before the converter gets them.
			Vector	inputDsnsV = new Vector();
			Enumeration	enu = sc.elements();
			while( enu.hasMoreElements() )
			{
				inputDsnsV.addElement((String)enu.nextElement());
			}
			
			// Any converter still running is cancelled first, so at most one request can deliver a
			// result.
			if( _dsnconv != null )
			{
				_dsnconv.cancel();
				_dsnconv = null;
			}
			_dsnconv = new DsnToMapkeyConverter(this, inputDsnsV, _mlv.getContext());
			try
			{
				// showing the dialog may fail; such failures are ignored
				ActivityWithBuiltInDialogs activity = 
					(ActivityWithBuiltInDialogs) _mlv.getContext();
				activity.prepareCancellableDialog("Preparing", 
						"Please wait while we prepare for download...", _dsnconv);
				activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
			}
			catch(Exception e)
			{}
			// The conversion runs off the UI thread, and its progress dialog can cancel it through
			// the converter object.
			Thread	t = new Thread(_dsnconv);
			t.start();
		}
	}

	// DsnToMapkeyListener implementation
	@Override
	public	void	dsnToMapkeyConverted(final boolean err, final String errMsg, final Vector resultsV)
	{
		final ActivityWithBuiltInDialogs	a = 
			(ActivityWithBuiltInDialogs) _mlv.getContext(); 

		// The result may arrive from the converter's thread, so dialogs and views are only touched
		// inside runOnUiThread.
		a.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				PostDsnToMapkeyConverted(err, errMsg, resultsV);
			}
		});
	}	
	
	private	void	PostDsnToMapkeyConverted(final boolean err, final String errMsg, final Vector resultsV)
	{
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _mlv.getContext();
		try
		{
			// Dismissing can throw, for example when the dialog was never shown, and such failures
			// are ignored.
			activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		}
		catch(Exception e)
		{}
		if( err )
		{
			activity.prepareInfoDialog("Error", errMsg, null);
			activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		else
		{
			// A successful result with a null vector starts no download.
			if( resultsV != null )
				downloadSelectedQuads(resultsV);
		}
	}
	
	private	void	downloadSelectedQuads(Vector resultsV)
	{
		TrackNavigatorActivity	a = (TrackNavigatorActivity) _mlv.getContext();
		a._trackNavigator.downloadAllChartsClicked(resultsV);
	}
	
	private void handleResolutionChange() 
	{
		prepareForDownload(getSelectedGridLevel());
	}
	private AdapterView.OnItemSelectedListener _resolutionSelectionChanged = new AdapterView.OnItemSelectedListener() 
	{
		public void onItemSelected(AdapterView av, View v, int i, long l) 
		{ 
			handleResolutionChange();
		}
		public void onNothingSelected(AdapterView parent) { 
		}
	};

	@Override
	public void mapViewUpdated() {
	}

	@Override
	public void reposition_children(boolean changed, int l, int t, int r, int b) {
	}
}
