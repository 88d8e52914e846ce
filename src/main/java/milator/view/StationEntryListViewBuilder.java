/*
 * Shows a "View On Map" button above a list of weather stations, filled either from a catalog
 * through WeatherCatalogLoaderUtil or from saved favorites through WeatherDbOperUtil, depending on
 * _mode. loadFile starts the load, and results arrive in fileLoaded or listOfResults, which
 * replace the rows and _stationV. A tap opens the station through LaunchStationDataActivityUtil. A
 * long press stores the row index and opens a mode-specific action dialog that views the station
 * or adds it to or removes it from favorites. The helpers kept in _rslutil, _wdou and _kvu are
 * paused and dropped by OnActivityPause.
 */
package milator.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.mbglintf.HelloActivity;

public class StationEntryListViewBuilder implements WeatherCatalogLoaderUtil.WeatherCatalogLoaderUtilListner,
  WeatherDbOperUtil.WeatherDbOperUtilListener {
  private ActivityWithBuiltInDialogs _activity;

  private View _topView;
  private ListView _listView;
  private VectorBasedListAdapter _listAdapter;
  /**
   * Last vector shown in the list, passed to the map by viewOnMap; null until the first load
   * succeeds.
   */
  private Vector _stationV = null;

  /**
   * Must be one of the two constants below; any other value loads nothing and gives long presses
   * no menu.
   */
  private int _mode;
  public static final int STATION_LIST_FROM_CATALOG = 0;
  public static final int STATION_LIST_FAVORITES = 1;

  /**
   * These catalog parameters are set only in catalog mode and are used only by loadCatalogFile.
   */
  private int _countryCode;
  private int _catalogType;
  private String _key;
  private LaunchStationDataActivityUtil _kvu = null;
  private WeatherCatalogLoaderUtil _rslutil = null;
  private WeatherDbOperUtil _wdou = null;

  public View getView() {
    return _topView;
  }

  /**
   * Wraps a StationEntry so the adapter can show its station name and a tap can get the entry
   * back.
   */
  public static class StationEntryListElement implements VectorBasedListAdapter.ListElement {
    private StationEntry _entry;

    StationEntryListElement(final StationEntry entry) {
      _entry = entry;
    }

    public String getName() {
      return _entry.getStationName();
    }

    public StationEntry getStationEntry() {
      return _entry;
    }
  }

  public StationEntryListViewBuilder(final ActivityWithBuiltInDialogs activity, final int mode,
                                     final int countryCode, final int catalogType,
                                     final String key) {
    _activity = activity;

    _mode = mode;

    if (_mode == STATION_LIST_FROM_CATALOG) {
      _countryCode = countryCode;
      _catalogType = catalogType;
      _key = key;
    }

    setupView();
  }

  private void setupView() {    
    LayoutInflater vi = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _topView = vi.inflate(R.layout.button_and_listview, null);

    // The layout's refresh button is reused as the "View On Map" button.
    Button button = (Button)_topView.findViewById(R.id.refresh);
    button.setVisibility(Button.VISIBLE);
    button.setText("View On Map");
    button.setOnClickListener(_viewOnMapListener);

    _listView = (ListView)_topView.findViewById(R.id.list);
    _listView.setVisibility(View.VISIBLE);
    _listAdapter = new VectorBasedListAdapter(_activity);
    _listView.setAdapter(_listAdapter);
    
    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, 
                                View v, 
                                int position, 
                                long id) {
          ListItemClickBody((ListView) parent, v, position, id);
        }
      });

    _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
          return ListItemLongClickBody((ListView) parent, v, position, id);
        }
      }); 
  }

  /**
   * A null vector is ignored and the current rows stay; otherwise every row is replaced in vector
   * order and the adapter is told to redraw.
   */
  private void populateListView(final Vector v) {
    if (v != null) {
      _stationV = v;
      _listAdapter.removeAllElements();
      for (Enumeration e = v.elements(); e.hasMoreElements();) {
        StationEntry entry = (StationEntry)e.nextElement();
        StationEntryListElement element = new StationEntryListElement(entry);
        _listAdapter.addElement(element);    
      }
      
      _listAdapter.notifyDataSetChanged();
    }
  }

  private void ListItemClickBody(final ListView lv,
                                 final View view,
                                 final int position, 
                                 final long id) {
    Object o = lv.getAdapter().getItem(position);
    if (o != null)
      selectAction(((StationEntryListElement) o).getStationEntry());
  }

  /**
   * Keeps the helper in _kvu so OnActivityPause can reach it.
   */
  public void registerAction() {
    _kvu = new LaunchStationDataActivityUtil( _activity, null);
    _kvu.registerAction();
  }

  private void selectAction(final StationEntry entry) {
    _kvu = new LaunchStationDataActivityUtil(_activity, entry);
    _kvu.execute();
  }

  private void loadCatalogFile() {
    _rslutil = new WeatherCatalogLoaderUtil(_countryCode, _catalogType, 
                                            _key, _activity, this);
    _rslutil.execute();
  }

  /**
   * The result code is not used; a null vector leaves the list unchanged.
   */
  public void fileLoaded(final Vector v, final int result) {
    if (v != null)
      populateListView(v);
    
    _rslutil = null;
  }

  /**
   * Each helper is paused and then cleared, so a later pause does not act on it again.
   */
  public void OnActivityPause() {
    if (_rslutil != null) {
      _rslutil.OnActivityPause();
      _rslutil = null;
    }

    if (_wdou != null) {
      _wdou.OnActivityPause();
      _wdou = null;
    }

    if (_kvu != null) {
      _kvu.OnActivityPause();
      _kvu = null;
    }
  }

  public void loadFile() {
    if (_mode == STATION_LIST_FROM_CATALOG)
      loadCatalogFile();
    else if (_mode == STATION_LIST_FAVORITES)
      loadFavoriteStations();
  }
  
  private void loadFavoriteStations() {
    _wdou = new WeatherDbOperUtil(_activity, this);
    _wdou.showFavoriteStations();  // result returns below
  }
  
  /**
   * Results for oper 0 always refill the list; results for oper 2 refill it only in favorites
   * mode, so catalog rows are not replaced by the favorites list. Other codes are ignored.
   */
  public void listOfResults(final Vector result, final int oper) {
    if (oper == 0) {
      if (result != null) {
        populateListView(result);
      }
    } 
    else if (oper == 2) {
      if (_mode == STATION_LIST_FAVORITES && result != null)
        populateListView(result);
    }
  }

  /**
   * Replaces _wdou with a new helper; its reply comes back through listOfResults.
   */
  private void favoriteAction(final StationEntry entry, final boolean add) {
    _wdou = new WeatherDbOperUtil(_activity, this);
    if (add)
      _wdou.addFavoriteStation(entry);
    else
      _wdou.removeFavoriteStation(entry);
  }

  // long hold handling
  private String[] _stationLongClickActionsCatalogMode = { "View",
                                                           "Add to Favorites",
                                                           "Remove from Favorites",
                                                           "Cancel"};
  private String[] _stationLongClickActionsFavoriteMode = { "View",
                                                           "Remove from Favorites",
                                                           "Cancel"};
  /**
   * Positions in each array match the switch cases in LongClickActionListResponse; "Cancel" (index
   * 3 in catalog mode, index 2 in favorites mode) matches no case and does nothing.
   */
  String[] getActionList() {
    String[] ss = null;

    if (_mode == STATION_LIST_FROM_CATALOG)
      ss = _stationLongClickActionsCatalogMode;
    else if (_mode == STATION_LIST_FAVORITES)
      ss = _stationLongClickActionsFavoriteMode;

    return ss;
  }

  /**
   * Stores the row index, because the action dialog's callback only reports which action was
   * picked; returning true consumes the long press.
   */
  private boolean ListItemLongClickBody(final ListView lv, final View view,
                                        final int position, final long id) {
    _longClickedIndex = position;

    String[] ss = getActionList();

    if (ss != null) {
      _activity.prepareActionsListDialog(ss, "Select Action", _longClickResponder);
      // dialog 7: actions list dialog
      _activity.showDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
      return true;
    }
    return false;
  }

  private int _longClickedIndex = -1;
  AdapterView.OnItemClickListener _longClickResponder = 
    new AdapterView.OnItemClickListener() {
    public void onItemClick(final AdapterView parent, 
                            final View view,
                            final int position, 
                            final long id) {
      try { _activity.dismissDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG); }
      catch (Exception e) { }
      LongClickActionListResponse(_longClickedIndex, position);
    }
  }; 

  /**
   * Looks up the stored row and then acts on the action position for the current mode; for
   * example, in favorites mode position 1 removes the station from favorites.
   */
  private void LongClickActionListResponse(final int stationIndex, final int actionIndex) {
    StationEntry entry = null;
    Object o = _listAdapter.getItem(stationIndex);
    if (o != null) {
      StationEntryListElement e = (StationEntryListElement)o;
      entry = e.getStationEntry();
    }

    // Stops here if the stored index gives no adapter item, so no action runs.
    if (entry == null) return;

    if (_mode == STATION_LIST_FROM_CATALOG) {
      switch (actionIndex) {
      case 0:
        selectAction(entry);
        break;
        
      case 1:
        favoriteAction(entry, true);
        break;
        
      case 2:
        favoriteAction(entry, false);
        break;
      }
    } else if (_mode == STATION_LIST_FAVORITES) {
      switch (actionIndex) {
      case 0:
        selectAction(entry);
        break;

      case 1:
        favoriteAction(entry, false);
        break;
      }
    }
  }

  private View.OnClickListener _viewOnMapListener = new View.OnClickListener() {
    public void onClick(View v) {
      viewOnMap();
    }
  };

  /**
   * Hands the whole current list to the StationsToShowOnMap singleton, then starts HelloActivity
   * with the "mode" extra set to "mm".
   */
  private void viewOnMap() {
    Intent i = null;

    if (_stationV != null && _stationV.size() > 0) {
      StationsToShowOnMap.getInstance().setStationV(_stationV);
      i = new Intent(_activity, HelloActivity.class);
      i.putExtra("mode", "mm");
      _activity.startActivity(i);
    } else {
      // With no stations to show, an info dialog appears instead, and its wording depends on the
      // mode.
      String title = "Empty Station List";
      String mesg = "There are no stations available on this screen to show on map.";
      if (_mode == STATION_LIST_FAVORITES) {
        title = "Empty Favorite List";
        mesg = "You have not added any favorite stations.";
      }
      // dialog 1: info dialog
      _activity.prepareInfoDialog(title, mesg, null);
      _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }
  }
}
