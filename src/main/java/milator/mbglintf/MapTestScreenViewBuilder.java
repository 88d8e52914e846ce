/*
 * Builds the list screen of test map sources from a text list fetched over HTTP.
 * fetchListAndBuildView starts the download on a worker thread behind a cancellable wait dialog.
 * setUrlText parses the text on that thread and posts the result to the UI thread. There,
 * PostSetUrlText dismisses the dialog and either shows an error or fills the list and hands the
 * view to the navigator. Two built-in sources are placed at the top of the parsed list, and a
 * click derives the tile fetch mode and style URL for the chosen source.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.EOFException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.util.StringUtil;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

// this builds the list screen of map sources for map testing
class MapTestScreenViewBuilder implements HttpUrlTextReceiver {
    private FrameLayout         _topView = null;
    private TrackListScreenNavigator   _navigator;
    private VectorBasedListAdapter _adapter;
    private ListView _listView = null;
    
    // map list fetched over network parse routines
    private static short MAPID_INDEX = 0;
    private static short SOURCENAME_INDEX = 1;
    private static short URL_INDEX = 2;
    /**
     * Key of the built-in streets entry; ListViewClickBody compares against it to pick the streets
     * style.
     */
    static private String MAPBOX_STREET_SOURCEKEY = "mapbox_streets";
    
    /**
     * Turns the fetched text into MapSourceTestElement entries, or returns null on an unexpected
     * exception, which setUrlText turns into a parse-error message. The first line is a header
     * whose comma-separated field count sets how many lines make one record. Example: header
     * id,name,url gives nElements 3, so the lines a, A, u become one entry (a, A, u). With a
     * four-field header, a fourth line per record is read and thrown away; with two fields, the
     * URL stays empty.
     */
    private static Vector parseTextToSources(String txt) {
        Vector parsedSources = new Vector();
        LineNumberReader lnr = null;
        int nElements = 0;
        try {
            StringReader sr = new StringReader(txt);
            lnr = new LineNumberReader(sr);
            String line = lnr.readLine();
            nElements = StringUtil.split(line, ",").length;
        } catch (EOFException ex) {
            return parsedSources;
        } catch (Exception ex) {
            // really can't recover /handle here
            return null;
        }
            
        while (true) {
            String mapId = "";
            String sourceName = "";
            String sourceUrl = "";
            boolean bReachedEnd = false;
            try {
                for (int i = 0; i < nElements; i++) {
                    if (i == MAPID_INDEX) {
                        mapId = lnr.readLine();
                        if (mapId == null)
                            bReachedEnd = true;
                    } else if (i == SOURCENAME_INDEX) {
                        sourceName = lnr.readLine();
                        if (sourceName == null)
                            bReachedEnd = true;
                    } else if (i == URL_INDEX) {
                        sourceUrl = lnr.readLine();
                        if (sourceUrl == null)
                            bReachedEnd = true;
                    } else if (lnr.readLine() == null) /* ignore rest */
                        bReachedEnd = true;
                }
            } catch (EOFException ex) {
                return parsedSources;
            } catch (Exception ex) {
                return null;
            }
            // End of input, even partway through a record, drops that partial record. Each
            // built-in source is inserted at index 0, so the streets entry ends up first, the
            // marine vector source second, and the parsed records follow in file order.
            if (bReachedEnd) {
                MapSourceTestElement mse = 
                    new MapSourceTestElement(new Triplet(MapView.MARINE_VECTOR_SOURCE_KEY, MapView.MARINE_VECTOR_SOURCE_NAME, MapView.NAUTICAL_TILE_JSON_URL));
                parsedSources.insertElementAt(mse, 0);
                mse = 
                        new MapSourceTestElement(new Triplet(MAPBOX_STREET_SOURCEKEY, "mapbox", 
                                "mapbox://mapbox.mapbox-terrain-v2,mapbox.mapbox-streets-v6"));
                    parsedSources.insertElementAt(mse, 0);
                return parsedSources;
            }
            MapSourceTestElement mse =
                new MapSourceTestElement(new Triplet(mapId, sourceName, sourceUrl));
            parsedSources.add(mse);
        }  
    }
    /**
     * The wait dialog is given the getter, and the download runs on a new thread; its result
     * arrives later in setUrlText.
     */
    private void fetchOverNetwork() {
        String listUrl = RestUrls.getInstance().getTestMapListUrl();
        AsynchronousHttpUrlGetter getter = new AsynchronousHttpUrlGetter(this);
        getter.addUrl(null, listUrl);

        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs) _navigator.getContext();
        context.prepareCancellableDialog("Refereshing maplist.txt", "Please wait while we referesh maplist.txt.....", getter);
        context.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG); // cancellable wait dialog
        new Thread(getter).start();
    }

    // called on thread which is not UI thread
    public void setUrlText(Object arg0, String url, final String urlResultOutput,
            final boolean errFlag, final String errMsg) {
        // Parsing happens here on the worker thread; only the finished Vector crosses to the UI
        // thread. A null Vector, from a network error or a parse failure, becomes an error flag
        // and message inside the runnable.
        final Vector vec = (errFlag == true) ? null : parseTextToSources(urlResultOutput);
        ActivityWithBuiltInDialogs context =
            (ActivityWithBuiltInDialogs) _navigator.getContext();

        Runnable r = new Runnable() {
            public void run() {
                boolean tmpErrFlag = errFlag;
                String tmpErrMsg = errMsg;
                if (vec == null) {
                    tmpErrFlag = true;
                    tmpErrMsg = "An error occurred while parsing maplist.txt";
                }
                PostSetUrlText(vec, tmpErrFlag, tmpErrMsg);
            }
        };
        // Dialog and view work must run on the UI thread, so the rest is posted there.
        context.runOnUiThread(r);
    }
    
    void PostSetUrlText(Vector vec, boolean errFlag, String errMessage) {
        
        // ok, so the list is fetched -- whether error or not
        // get rid of the refereshing dialog and show the map list
        ActivityWithBuiltInDialogs context =
            (ActivityWithBuiltInDialogs) _navigator.getContext();
        try {
            // Wrapped because dismissDialog throws when no dialog with this id has been shown.
            context.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
        } catch (Exception ex) {
        }


        // On error the list is neither rebuilt nor shown; only the info dialog appears.
        if (errFlag) {
            context.prepareInfoDialog("Error", errMessage, null);
            
            context.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG); // error message dialog
        } else {
            setUpView(vec);
            _navigator.showMapListView(_topView);     
        }

    }

    /**
     * Left empty: this class acts only on setUrlText.
     */
    public void allUrlsFetched() {
    }

    public void unforeSeenException(String exMsg) {
    }

    /**
     * Construction does no work; fetchListAndBuildView must be called to fetch and show the list.
     */
    MapTestScreenViewBuilder(TrackListScreenNavigator navigator) {
        this._navigator = navigator;
    }
    
    void fetchListAndBuildView() {
        fetchOverNetwork();
    }
    
    /**
     * One adapter and one inflated view are reused across refreshes. The adapter is cleared and
     * refilled, and the layout is inflated only the first time. The layout's empty view appears
     * while the adapter holds no items.
     */
    private void setUpView(Vector mapCollection) {
        Context context = _navigator.getContext();
        if (_adapter == null) {
            _adapter = new VectorBasedListAdapter(context);
        }
        
        _adapter.removeAllElements();
        
        try {
            Enumeration e = mapCollection.elements();
            while (e.hasMoreElements()) {
                MapSourceTestElement mse = (MapSourceTestElement) e.nextElement();
                _adapter.addElement(mse);
            } 
            
        } catch (Exception ex) { }

        if (_topView == null) {
            LayoutInflater flater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _topView = (FrameLayout) flater.inflate(R.layout.list_view_empty_in_frame, null);
            _listView = (ListView) _topView.findViewById(R.id.list);  // there is only one listview in this view
            View emptyView = _topView.findViewById(R.id.empty);
            _listView.setEmptyView(emptyView);
        }
        _listView.setAdapter(_adapter);
        // Clicks are forwarded with their position, which ListViewClickBody maps back to an
        // adapter item.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView parent, View v, int position, long id) {
              ListViewClickBody((ListView) parent, v, position, id);
              return;
           }
        });
    }  


    
    /**
     * List row for one source; the triplet holds key, display name and URL, and getName returns
     * the key.
     */
    static class MapSourceTestElement implements VectorBasedListAdapter.ListElement {
        MapSourceTestElement(Triplet triplet) {
            _triplet = triplet;
        }

        public String getName() {
            return (String) _triplet.first;
        }
        
        public Triplet getTriplet() {
            return _triplet;
        }
        Triplet _triplet;
    }

    /**
     * Reads the clicked source's triplet and derives two settings. The marine vector source key
     * gets file-only tile fetching and every other key network-only. The streets key gets the
     * streets style URL and every other key the default style. A null item returns without doing
     * anything.
     */
    public void ListViewClickBody(ListView parent, View v, int position, long id) {
        int vectorResourcesLoadMode;
        String styleUrl;
        
        MapSourceTestElement mapSourceTestElement
            = (MapSourceTestElement) _adapter.getItem(position);
        if (mapSourceTestElement == null)
            return;
        
        Triplet selectedTriplet = mapSourceTestElement.getTriplet();
        
        String key = (String)selectedTriplet.first;
        String resName = (String) selectedTriplet.second;
        String url = (String) selectedTriplet.third;

        if (key.equals(MapView.MARINE_VECTOR_SOURCE_KEY)) {
            vectorResourcesLoadMode = MapView.TILE_FETCH_MODE_FILE_ONLY;
        } else {
            vectorResourcesLoadMode = MapView.TILE_FETCH_MODE_NETWORK_ONLY;
        }
        if (key.equals(MAPBOX_STREET_SOURCEKEY)) {
            styleUrl = PersistentMapState.getMapboxStreetsStyleUrl();
        }
        else {
            styleUrl = PersistentMapState.getDefaultStyleUrl();
        }
    }

}
