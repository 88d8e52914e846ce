/*
 * Builds a screen where the user ticks states in a list, in one of two modes: choosing states to
 * filter hunt layers, or choosing states to subscribe to. The constructor inflates the layout and
 * wires the refresh, save and cancel buttons, and populateUnCached sets the mode and listener,
 * installs a fresh adapter and starts a LoadHuntLayersUtil load. Each LoadHuntLayersUtil result
 * comes back through huntLayersOperationResult, which either fills the adapter or, after a
 * successful save, reports the ticked keys to the listener and pops the screen. The adapter keeps
 * one entry per state with a key, display text and tick flag, pre-ticked from the catalog's
 * selected states or the subscription database depending on mode.
 */
package milator.huntlayers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.subscriptions.SubscrDb;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class SelectStatesFromListBuilder implements LoadHuntLayersUtil.LoadHuntLayersUtilListener {
    private View _view;
    private TextView _helpMessageTextView;
    private Button _refreshButton;
    private Button _saveButton;
    private Button _cancelButton;
    private ListView _listView;

    /**
     * Receives the outcome of the screen: listOfSelectedItems gets the ticked state keys (Strings)
     * after a save succeeds, and selectStateActionCancelled is called after the cancel button has
     * popped the screen.
     */
    public interface ItemsSelectedFromListListener {
        void listOfSelectedItems(Vector selectedItems, boolean configuredLayers);
        void selectStateActionCancelled();
    }

    /**
     * Mode values stored in _mode; they choose which load and which save operation runs, and any
     * other value makes loadData and saveAction do nothing.
     */
    static final int SelectStatesForConfiguringLayersMode = 0;
    static final int SelectStatesForSubscription = 1;

    private int _mode;
    private String _screenTitle;
    private String _message;
    private ItemsSelectedFromListListener _listener;

    private TrackListScreenNavigator _trackNavigator;

    /**
     * Replaced by a new adapter on every populateUnCached call, so ticks from an earlier showing
     * are discarded.
     */
    private StateLayersAdapter _stateLayersAdapter;

    /**
     * Holds the most recently started load or save operation; each new load or save overwrites it.
     */
    private LoadHuntLayersUtil _loadHuntLayers;

    /**
     * The navigator's context is used right away to inflate the layout; the mode defaults to
     * configuring layers until populateUnCached sets it.
     */
    public SelectStatesFromListBuilder(TrackListScreenNavigator trackNavigator) {
        _trackNavigator = trackNavigator;
        _listener = null;
        _screenTitle = "";
        _message = "";
        _mode = SelectStatesForConfiguringLayersMode;
        prepareView();
    }

    private void prepareView() {
        Context context = _trackNavigator.getContext();
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _view = inflater.inflate(R.layout.select_states_screen, null);

        _helpMessageTextView  = (TextView) _view.findViewById(R.id.help_message_text);
        _refreshButton = (Button) _view.findViewById(R.id.refresh);
        _listView = (ListView) _view.findViewById(R.id.firstlist);

        // The list has no adapter until populateUnCached runs; the buttons and load results all
        // read _stateLayersAdapter, so populateUnCached must be called before the screen is used.
        _listView.setAdapter(null);

        _saveButton = (Button) _view.findViewById(R.id.save);
        _cancelButton = (Button) _view.findViewById(R.id.cancel);

        _refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction();
            }
        });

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

    public View getView() {
        return _view;
    }

    void showRefreshButtonIfNecessary() {
        if (_mode == SelectStatesForConfiguringLayersMode) {
            // The refresh button is hidden in configure-layers mode.
            _refreshButton.setVisibility(View.GONE);
        } else {
            _refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the screen for a new use: it stores the mode and listener, shows the help text (null
     * becomes empty), installs a new empty adapter, sets the refresh button's visibility for the
     * mode and then starts loading the list.
     */
    public void populateUnCached(int mode,
                             ItemsSelectedFromListListener listener,
                              String helpMessage) {
        _mode = mode;
        _listener = listener;

        Context context = _trackNavigator.getContext();

        String msg = (helpMessage == null) ? "" : helpMessage;
        _helpMessageTextView.setText (msg);

        _stateLayersAdapter = new StateLayersAdapter(context, _mode);
        _listView.setAdapter(_stateLayersAdapter);

        showRefreshButtonIfNecessary();

        loadData();
    }

    /**
     * The navigator's context is cast to ActivityWithBuiltInDialogs, so it must be that type.
     * Configure mode reads the available states from a file, while subscription mode fetches them
     * over the network; both report back to huntLayersOperationResult with the requested operation
     * code.
     */
    void loadData() {
        ActivityWithBuiltInDialogs activity =
                (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
        if (_mode == SelectStatesForConfiguringLayersMode) {
            _loadHuntLayers = new LoadHuntLayersUtil (
                    this, LoadHuntLayersUtil.LOAD_AVAILABLE_STATES_FROM_FILE,
                    null, activity);
            _loadHuntLayers.execute();
        } else if (_mode == SelectStatesForSubscription) {
            _loadHuntLayers = new LoadHuntLayersUtil (
                    this, LoadHuntLayersUtil.LOAD_STATES_TO_SUBSCRIBE_OVER_NETWORK,
                    null, activity);
            _loadHuntLayers.execute();
        }
    }

    /**
     * Dispatches on requestedOperation. A failed file load or a failed save does nothing, leaving
     * the screen open; only a failed network load shows an error dialog.
     */
    @Override
    public void huntLayersOperationResult(Object value, boolean fail,
                                          String reason, int suggestedLayersOperation, int requestedOperation) {
        if (requestedOperation == LoadHuntLayersUtil.LOAD_AVAILABLE_STATES_FROM_FILE) {
            if  (fail == false) {
                // The value is read as a Vector of Pair(key, display text), the shape
                // refreshLayersWithNewData expects.
                Vector stateKeyValArray = (Vector) value;
                _stateLayersAdapter.refreshLayersWithNewData(stateKeyValArray);
            }
        } else if (requestedOperation == LoadHuntLayersUtil.LOAD_STATES_TO_SUBSCRIBE_OVER_NETWORK) {
            if  (fail == false) {
                Vector stateKeyValArray = (Vector) value;
                _stateLayersAdapter.refreshLayersWithNewData(stateKeyValArray);
            } else {
                String errorMessage = "An error occurred refreshing the list of available states.";
                // The reason is appended directly after the fixed sentence, with no separator
                // added.
                String dialogContent = errorMessage + reason;
                ActivityWithBuiltInDialogs activity =
                        (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
                activity.prepareInfoDialog("Error Refreshing Available States.", dialogContent, null);
                activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
            }
        } else if (requestedOperation == LoadHuntLayersUtil.SAVE_SELECTED_STATES_TO_FILE) {
            if  (fail == false) {
                if (_listener != null) {
                    // The keys come from the adapter's current ticks, not from the operation's
                    // value.
                    Vector selectedStates = _stateLayersAdapter.getSelectedItems();
                    // The listener is told layers were configured only when suggestedLayersOperation is 2.
                    boolean layersConfigured =
                            (suggestedLayersOperation == LoadHuntLayersUtil.RESTART_MAP_FOR_REGION_UPDATE);
                    _listener.listOfSelectedItems(selectedStates, layersConfigured);
                }

                // The screen is popped after a successful save even when no listener is set.
                popThisScreen();
            }
        } else if (requestedOperation == LoadHuntLayersUtil.SAVE_SUBSCRIBED_STATES_TO_DISK) {
            if  (fail == false) {
                if (_listener != null) {
                    Vector selectedStates = _stateLayersAdapter.getSelectedItems();
                    _listener.listOfSelectedItems(selectedStates, false);
                }

                popThisScreen();
            }
        }
    }

    /**
     * Reloads the list in the current mode; this rebuilds the adapter's entries, so unsaved ticks
     * are reset to the stored selection.
     */
    private void refreshAction() {
        loadData();
    }

    /**
     * An empty selection shows a dialog and saves nothing; otherwise the ticked keys are handed to
     * a save operation whose result returns as SAVE_SELECTED_STATES_TO_FILE.
     */
    void saveActionConfigureLayersMode() {
        ActivityWithBuiltInDialogs activity =
                (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
        Vector selectedStates = _stateLayersAdapter.getSelectedItems();

        if (selectedStates.size() == 0) {
            String msg = "Please select specific states for which to filter layers.";
            activity.prepareInfoDialog("No State Selected", msg, null);
            activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        } else {
            _loadHuntLayers = new LoadHuntLayersUtil(
                    this, LoadHuntLayersUtil.SAVE_SELECTED_STATES_TO_FILE,
                    selectedStates, activity);
            _loadHuntLayers.execute();
        }
    }

    /**
     * Unless the subscription database allows unlimited states, the number ticked must equal the
     * allowed count exactly: with 3 allowed and 2 ticked, the dialog reads "Please select 3
     * states. You have selected 2 states" and nothing is saved. With unlimited states any count,
     * including zero, goes on to be saved after a debug log.
     */
    void saveActionSubscribeStatesMode() {
        ActivityWithBuiltInDialogs activity =
                (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
        SubscrDb subscrDb = SubscrDb.getInstance();
        SubscrDb.NumStatesAllowedResult result = subscrDb.getNumberOfAllowedStates(null);
        int numStatesAllowed = result.numStatesAllowed;
        boolean infiniteAllowedBool = result.infiniteAllowed;
        Vector huntLayers = _stateLayersAdapter.getSelectedItems();

        if (infiniteAllowedBool) {
            Log.d("mbgl", "Infinite states are allowed. This screen should never have been shown. " +
                    "We will just save whatever you selected.");
        } else {
            int sizeSelected = huntLayers.size();
            if (sizeSelected != numStatesAllowed) {
                activity.prepareInfoDialog(
                        String.format("Please select %d states", numStatesAllowed),
                        String.format("Please select %d states. You have selected %d states",
                                numStatesAllowed, sizeSelected),
                        null);
                activity.showDialog(1);
                return;
            }
        }

        // Starts the save with the ticked keys; its result comes back through
        // huntLayersOperationResult.
        _loadHuntLayers = new LoadHuntLayersUtil(
                this, 5,
                huntLayers, activity);
        _loadHuntLayers.execute();
    }

    private void saveAction() {
        if (_mode == SelectStatesForConfiguringLayersMode) {
            saveActionConfigureLayersMode();
        } else if (_mode == SelectStatesForSubscription) {
            saveActionSubscribeStatesMode();
        }
    }

    /**
     * The navigator's context is also cast to TrackNavigatorActivity here, so it must be both that
     * and ActivityWithBuiltInDialogs.
     */
    private void popThisScreen() {
        TrackNavigatorActivity activity =
                (TrackNavigatorActivity) _trackNavigator.getContext();
        activity.gotoPreviousView();
    }

    /**
     * The screen is popped before the listener hears of the cancel, and cancelling saves nothing.
     */
    private void cancelAction() {
        popThisScreen();
        if (_listener != null)
            _listener.selectStateActionCancelled();
    }

    /**
     * Keeps the list entries in display order in _array and binds each one to a CheckBox row;
     * tapping a row writes the new tick back into its entry, which is what getSelectedItems later
     * reads.
     */
    static class StateLayersAdapter extends BaseAdapter {
        private int _mode;
        private LayoutInflater mInflater;
        private Vector _array;

        class SelectItemInList {
            String  key;
            String value;
            boolean selectionStatus;

            public SelectItemInList(String key, String value, boolean selectionStatus) {
                this.key = key;
                this.value = value;
                this.selectionStatus = selectionStatus;
            }
        }

        // Initialize the adapter
        StateLayersAdapter(Context context, int mode) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _mode = mode;
            _array = new Vector();
        }

        /**
         * A null input is logged and leaves the current entries untouched. Otherwise the list is
         * rebuilt, and each state is ticked if its key is in the stored selection for the mode;
         * for example pairs (A, "Alpha") and (B, "Beta") with stored keys [B] give "Alpha"
         * unticked and "Beta" ticked.
         */
        void refreshLayersWithNewData(Vector stateKeyValArray) {
            if (stateKeyValArray == null) {
                Log.d("mbgl", "null stateKeyValArray. IllegalStateException");
                return;
            }

            _array.removeAllElements();

            Vector selectedAndCachedStates = null;

            if (_mode == SelectStatesForConfiguringLayersMode) {
                HuntCatalog huntCatalog = HuntCatalog.getInstance();
                selectedAndCachedStates = huntCatalog.getSelectedStates();
            } else if (_mode == SelectStatesForSubscription) {
                SubscrDb subscrDb = SubscrDb.getInstance();
                selectedAndCachedStates = subscrDb.getSubscribedStatesV();
            }

            for (int i = 0, size = stateKeyValArray.size(); i < size; i++) {
                Pair stateKeyValElem = (Pair) stateKeyValArray.elementAt(i);
                String key = (String) stateKeyValElem.first;
                boolean selected = arrayContainsItem(selectedAndCachedStates, key);
                String value = (String) stateKeyValElem.second;

                SelectItemInList elem = new SelectItemInList(key, value, selected);
                _array.addElement(elem);
            }

            // Tells the ListView to redraw with the rebuilt entries.
            notifyDataSetChanged();
        }

        /**
         * Returns the keys, not the display texts, of the ticked entries in list order; the Vector
         * is empty when nothing is ticked.
         */
        Vector getSelectedItems() {
            Vector selected = new Vector();
            for (int i = 0, size = _array.size(); i < size; i++) {
                SelectItemInList elem = (SelectItemInList) _array.elementAt(i);
                if (elem.selectionStatus) {
                    selected.addElement(elem.key);
                }
            }

            return selected;
        }

        public int getCount() {
            return _array.size();
        }

        /**
         * Out-of-range positions return null instead of throwing.
         */
        public Object getItem(int position) {
            Object obj = null;
            if ((_array != null) && (position >= 0) && (position < _array.size()))
                obj = _array.elementAt(position);
            return obj;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given. The entry is stored as the row's tag and the
         * click listener reads it back, so a recycled row updates whichever entry it currently
         * shows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBox returnView;
            if (convertView == null) {
                returnView = (CheckBox) mInflater.inflate(R.layout.state_element, parent, false);
            } else {
                returnView = (CheckBox) convertView;
            }

            String descr = "";
            boolean checked = false;
            SelectItemInList elem = null;
            if (_array != null) {
                elem = (SelectItemInList) _array.elementAt(position);
                if (elem != null) {
                    descr = elem.value;
                    checked = elem.selectionStatus;
                }
            }

            returnView.setText(descr);
            returnView.setChecked(checked);
            returnView.setTag(elem);
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    Object obj = checkBox.getTag();
                    if (obj != null) {
                        SelectItemInList elem = (SelectItemInList) obj;
                        // Called after the CheckBox has toggled, so isChecked holds the user's new
                        // choice.
                        elem.selectionStatus = checkBox.isChecked();
                    }
                }
            });
            return returnView;
        }
    }

    /**
     * A null list counts as no stored selection. The elements are cast to String and compared with
     * equals in a linear scan, returning true on the first match.
     */
    private static boolean arrayContainsItem(Vector selected, String key) {
        if (selected != null) {
            for (int i = 0, size = selected.size(); i < size; i++) {
                String stored = (String) selected.elementAt(i);
                if (stored.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
