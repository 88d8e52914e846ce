/*
 * Builds and drives a details screen for one actual layer: the constructor inflates the layout,
 * attaches a list adapter and wires the save and cancel buttons, and populateUnCached must run
 * before save is pressed, because it stores the layer and picks what save does. The adapter fills
 * a list of headers and rows from the layer and its user layer. Save may flip the layer's enabled
 * flag, dismisses the dialog through the hosting activity, then tells the listener whether and
 * where to move the map; cancel only dismisses.
 */
package milator.huntlayers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class SingleLayerDetailsBuilder {

    /**
     * Supplies the Context for inflation and for dismissal; popThisScreen casts that context to
     * TrackNavigatorActivity.
     */
    private TrackListScreenNavigator _trackNavigator;
    private View _view;
    private SingleLayerDetailsAdapter _adapter;
    private ListView _listView;
    private Button _saveButton, _cancelButton;
    /**
     * Save-button actions; _buttonType stays BUTTON_TYPE_NONE (-1) until setButtonType runs, and
     * getButtonName maps that to an empty label.
     */
    private static final int ENABLE_AND_SAVE = 0;
    private static final int VIEW_ON_MAP = 1;
    private static final int DISABLE_AND_SAVE = 2;
    private static final int BUTTON_TYPE_NONE = -1;
    private int _buttonType = BUTTON_TYPE_NONE;
    /**
     * Set by populateUnCached and dereferenced by setButtonType and saveAction, so neither should
     * run before a populate.
     */
    private ActualLayer _actualLayer;
    private SingleLayerDetailsControllerListener _listener;

    interface SingleLayerDetailsControllerListener {
        /**
         * Called after save; when moveMap is false the other arguments are the defaults 0, 0 and
         * -1.
         */
        void saveAndMoveMapTo(boolean moveMap, float long_, float lat_, int zoom_);
    }

    SingleLayerDetailsBuilder(SingleLayerDetailsControllerListener listener, TrackListScreenNavigator trackNavigator) {
        _listener = listener;
        _trackNavigator = trackNavigator;
        Context context = trackNavigator.getContext();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is handed out through getView for the caller to
        // place.
        _view = mInflater.inflate(R.layout.single_layer_details_screen, null);
        _adapter = new SingleLayerDetailsAdapter(context);
        _listView = (ListView) _view.findViewById(R.id.firstlist);
        _listView.setAdapter(_adapter);

        _saveButton = (Button) _view.findViewById(R.id.save);
        _cancelButton = (Button) _view.findViewById(R.id.cancel);

        // The handlers call back into the builder, so they act on whichever layer was populated
        // last.
        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });

        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });
    }

    /**
     * The field is assigned first because setButtonType reads it, and the label is taken from the
     * type just chosen.
     */
    void populateUnCached(UserLayer userLayer, ActualLayer actualLayer) {
        _actualLayer = actualLayer;
        setButtonType();
        _saveButton.setText(getButtonName());
        _adapter.refreshList(userLayer, actualLayer);
    }

    View getView()
    {
        return _view;
    }

    /**
     * Closes the screen by removing the managed dialog id from the hosting activity.
     */
    private void popThisScreen() {
        Context act = _trackNavigator.getContext();
        ((TrackNavigatorActivity)act).removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_2);
    }

    private void cancelAction()
    {
        popThisScreen();
    }

    /**
     * Disabled layer gives ENABLE_AND_SAVE; enabled with zoom >= 0 gives VIEW_ON_MAP; enabled with
     * negative zoom gives DISABLE_AND_SAVE. Example: enabled, zoom 12 yields "View On Map".
     */
    void setButtonType() {
        if (_actualLayer.getEnabled()) {
            if (_actualLayer.getZoom() < 0)
                _buttonType = DISABLE_AND_SAVE;
            else
                _buttonType = VIEW_ON_MAP;
        } else {
            _buttonType = ENABLE_AND_SAVE;
        }
    }

    String getButtonName() {
        switch(_buttonType) {
            case ENABLE_AND_SAVE:
                return "Enable & Save";
            case VIEW_ON_MAP:
                return "View On Map";
            case DISABLE_AND_SAVE:
                return "Disable & Save";
            default:
                return "";
        }
    }

    /**
     * Example: ENABLE_AND_SAVE with zoom 10 sets enabled, keeps moveMap true and reports (true,
     * longitude, latitude, 10); DISABLE_AND_SAVE clears enabled and reports (false, 0, 0, -1);
     * VIEW_ON_MAP changes nothing and reports the layer's position.
     */
    void saveAction()
    {
        boolean moveMap = true;
        if (_buttonType == ENABLE_AND_SAVE) {
            _actualLayer.setEnabled(true);
        } else if (_buttonType == DISABLE_AND_SAVE) {
            _actualLayer.setEnabled(false);
            moveMap = false;
        }

        boolean moveMapToLayer = false;
        float long_ = 0.0f;
        float lat_ = 0.0f;
        int zoom_ = -1;
        // A negative zoom means no map position, so even an enabled layer reports no move and the
        // defaults are sent.
        if (moveMap && _actualLayer.getZoom() >= 0) {
            moveMapToLayer = true;
            zoom_ = _actualLayer.getZoom();
            long_ = _actualLayer.getLongitude();
            lat_ = _actualLayer.getLatitude();
        }
		// The screen is closed before the listener runs; with no listener only the enabled flag
		// changes.
		popThisScreen();
		if(_listener != null)
		    _listener.saveAndMoveMapTo(moveMapToLayer, long_, lat_, zoom_);
    }

    /**
     * Array adapter displaying the Row Elements.
     */
    private static class SingleLayerDetailsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Holds RowElement objects in display order, cleared and rebuilt on every refreshList.
         */
        private Vector _array;

        // Class for holding information for an element in the list.
        static class RowElement
        {
            /**
             * Header rows are section titles; the adapter draws them with the header layout and
             * makes them unselectable.
             */
            public RowElement(String name, boolean isHeader)
            {
                this.name = name;
                this.isHeader = isHeader;
            }
            public String name;
            public boolean isHeader;
        }

        private static final int ITEM_VIEW_TYPE_NAME = 0;
        private static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
        /**
         * Two view types, so getViewTypeCount reports 2 and ListView keeps separate recycle pools
         * for headers and rows.
         */
        private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_SEPARATOR + 1;

        SingleLayerDetailsAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _array = new Vector();
        }

        /**
         * Builds, in order, Name, Description, Enable Status and Attributes sections, each a
         * header followed by value rows.
         */
        void refreshList(UserLayer userLayer, ActualLayer actualLayer) {
            _array.removeAllElements();
            _array.addElement(new RowElement("Name", true));
            String name = actualLayer.getName();
            _array.addElement(new RowElement(name, false));

            _array.addElement(new RowElement("Description", true));

            String description = actualLayer.getActualLayerDescription();
            // Description falls back from the actual layer's own text, to the user layer's, to the
            // layer name; null and empty both count as missing.
            if(description == null || description.equals(""))
            {
                description = userLayer.getLayerDescription();
                if(description == null || description.equals(""))
                    description = actualLayer.getName();
            }

            _array.addElement(new RowElement(description, false));

            // Enabled
            _array.addElement(new RowElement("Enable Status", true));
            // The value row repeats the label, e.g. "Enable Status:  On".
            String enableString = "Enable Status:  ";
            enableString += (actualLayer.getEnabled() ? "On" : "Off");
            _array.addElement(new RowElement(enableString, false));

            // Attributes
            _array.addElement(new RowElement("Attributes", true));

            String layer = actualLayer.getLayerid();
            // Parcel layers show a fixed set of attribute names; any other layer id looks its tags
            // up in the preferences.
            if(layer.equals("PARCEL")) {
                _array.addElement(new RowElement("Parcelid", false));
                _array.addElement(new RowElement("Owner", false));
                _array.addElement(new RowElement("Owner Addr", false));
                _array.addElement(new RowElement("Site Addr", false));
                _array.addElement(new RowElement("GIS Acre", false));
                _array.addElement(new RowElement("Total Value", false));
            } else
            {
                UserLayerPreferences prefs = UserLayerPreferences.getInstance();
                Vector v = prefs.getTagsForObjectType(layer);
                int sz = 0;
                // A null or empty tag vector yields a single "None" row.
                if(v != null)
                    sz = v.size();
                if(sz == 0) {
                    _array.addElement(new RowElement("None", false));
                } else {
                    for(int i=0; i<sz; i++) {
                        // Each tag entry is a Pair whose first element is the tag name shown.
                        Pair p = (Pair)v.elementAt(i);
                        String tagName = (String) p.first;
                        _array.addElement(new RowElement(tagName, false));
                    }
                }
            }
            // Tells the ListView to redraw from the rebuilt vector.
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        public int getCount()  { return _array.size(); }
        public Object getItem(int position)
        {
            if(position < 0 || position >= _array.size())
                return null;
            return _array.elementAt(position);
        }
        public int getItemViewType(int position) {
            RowElement elem = (RowElement)getItem(position);
            if(elem != null)
            {
                if(elem.isHeader)
                    return ITEM_VIEW_TYPE_SEPARATOR;
                else
                    return ITEM_VIEW_TYPE_NAME;
            }
            // Out-of-range positions have no element and are treated as separators, which also
            // makes them disabled.
            return ITEM_VIEW_TYPE_SEPARATOR;
        }
        /**
         * Only value rows are clickable; headers return false.
         */
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return type != ITEM_VIEW_TYPE_SEPARATOR;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            int type = getItemViewType(position);

            // ListView hands back a recycled view only of the same view type, so a non-null
            // convertView already has the right layout.
            if (convertView == null)
            {
                if(type == ITEM_VIEW_TYPE_SEPARATOR)
                    view = mInflater.inflate(R.layout.section_header, parent, false);
                else
                    view = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            else
                view = convertView;

            // The cast below requires each inflated layout's root to be a TextView.
            RowElement elem = (RowElement)getItem(position);
            String name = "";
            if(elem != null)
                name = elem.name;
            ((TextView)view).setText(name);
            return view;
        }
        /**
         * Row id is simply the position, so ids change when the list is rebuilt.
         */
        public long getItemId(int position)   { return position; }
    }
}
