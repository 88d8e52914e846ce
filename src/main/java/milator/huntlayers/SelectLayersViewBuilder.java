/*
 * Builds the layer-selection screen: a tree of hunt regions, their user layers and actual layers,
 * plus refresh, states, save and cancel buttons. Loads run asynchronously through
 * LoadHuntLayersUtil and return in huntLayersOperationResult, which either shows the data through
 * buildTree or applies default layers and opens state selection. When state selection finishes,
 * listOfSelectedItems starts another load. The shown collection lives in _huntRegionCollection and
 * is shared by saving, the info-dialog lookup and the refresh button's visibility. Saving copies
 * each actual layer's enabled flag into UserLayerPreferences, restarts the map if anything changed
 * and returns to the previous view.
 */
package milator.huntlayers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.util.FileUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * Top level view for populating tree view of available hunt layers. It also provides the action
 * listeners for refresh, selecting states and save button at top of tree view. Uses
 * a helper class from 3rd party to actually populate the tree view
 */
public class SelectLayersViewBuilder implements
        LoadHuntLayersUtil.LoadHuntLayersUtilListener,
        SelectStatesFromListBuilder.ItemsSelectedFromListListener,
        TreeNodeBinders.TreeViewInteractionCallback,
        SingleLayerDetailsBuilder.SingleLayerDetailsControllerListener
{
    /**
     * Inflated once in the constructor and returned by getView.
     */
    private View                _view;
    private RecyclerView        _rv;
    private TrackListScreenNavigator _trackNavigator;
    /**
     * Replaced by a new loader on every loadData call.
     */
    private LoadHuntLayersUtil  _loadHuntLayers = null;
    private Button              _refreshButton = null;
    private Button              _saveButton = null;
    private Button              _cancelButton = null;
    private Button              _statesButton = null;
    /**
     * Holds the last collection shown in the tree; it is null until a load returns and is read by
     * saveAction and the info lookup.
     */
    private HuntRegionCollection _huntRegionCollection = null;

    /**
     * Receives new root nodes through refresh each time data arrives.
     */
    private TreeViewAdapter     _adapter;

    /**
     * isNationalRegionId compares against this value without regard to case; layers of the
     * matching region are stored once for all states instead of per region.
     */
    static String NATIONAL_REGION_ID = "NATIONAL";

    /**
     * The view is built at once but stays empty until populateUnCached or a refresh loads data.
     */
    public SelectLayersViewBuilder(TrackListScreenNavigator trackNavigator)
    {
        _trackNavigator = trackNavigator;
        buildView();
    }

    private void buildView()
    {
        // The navigator's context must be an ActivityWithBuiltInDialogs, since it is cast to that
        // type below.
        Context thisContext = _trackNavigator.getContext();
        LayoutInflater inflater = 
            (LayoutInflater)thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _view = inflater.inflate(R.layout.select_layers_screen, null);

        _refreshButton = _view.findViewById(R.id.refresh_available_layers);

        RecyclerView rv = _view.findViewById(R.id.rv);
        ActivityWithBuiltInDialogs activityWithBuiltInDialogs = ((ActivityWithBuiltInDialogs) thisContext);

        rv.setLayoutManager(new LinearLayoutManager(activityWithBuiltInDialogs));

        // The three binders render region rows, grouped user layer rows and actual layer rows; the
        // actual layer binder gets this object as its interaction callback.
        _adapter = new TreeViewAdapter(
                null,
                Arrays.asList(new TreeViewBinder[]{new TreeNodeBinders.RegionRowBinder(),
                        new TreeNodeBinders.UserLayerMultiBinder(),
                        new TreeNodeBinders.ActualLayerBinder(this)}));
        final TreeViewAdapter adapter = _adapter;
        // Default is 0.
        adapter.setPadding(10);
        // To observe the toggle-state of the nodes.
        adapter.setOnTreeNodeListener(new TreeViewAdapter.OnTreeNodeListener() {
            @Override
            public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
                // Only rows with children toggle; a leaf row changes no arrow.
                if (!node.isLeaf()) {
                    //Update and toggle the node.
                    onToggle(!node.isExpand(), holder);
                }
                return false;
            }

            @Override
            public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {
                // The holder is cast, so every row that reaches onToggle must use a
                // ViewHolderExpandable; an expanded row shows the maximized drawable.
                TreeNodeBinders.ViewHolderExpandable dirViewHolder = (TreeNodeBinders.ViewHolderExpandable) holder;
                final ImageView ivArrow = dirViewHolder.getIvArrow();
                int arrowImageRes = isExpand ? R.drawable.maximized : R.drawable.minimized;
                ivArrow.setImageResource(arrowImageRes);
            }
        });
        rv.setAdapter(adapter);

        _saveButton = _view.findViewById(R.id.save);
        _statesButton = _view.findViewById(R.id.state);
        _cancelButton = _view.findViewById(R.id.cancel);

        _refreshButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                refreshAction();
            }
        });

        _saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveAction();
            }
        });

        _statesButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                filterStateListAction();
            }
        });

        _cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancelAction();
            }
        });
    }

    public View getView()
    {
        return _view;
    }

    /**
     * Shows the refresh button when nothing has loaded yet, then starts a load that does not force
     * the network.
     */
    public void populateUnCached() {
        showRefreshButtonIfNecessary();
        loadData(false);
    }

    /**
     * The load starts with execute and reports back in huntLayersOperationResult with the same
     * operation code.
     */
    private void loadData(boolean loadFromNetwork) {
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
        // Operation code 1 means load over the network and 0 means load without it. The same code
        // comes back as requestedOperation.
        _loadHuntLayers = new LoadHuntLayersUtil(this,
                (loadFromNetwork ? LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK : LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK_OR_DISK), null, context);
        _loadHuntLayers.execute();
    }

    /**
     * The button is visible when the collection is null or has zero regions, for example after a
     * failed parse returns null, so the user can retry over the network; otherwise it is hidden.
     */
    private void showRefreshButtonIfNecessary()
    {
        boolean huntRegionCollectionEmpty = (_huntRegionCollection == null || 
                                             _huntRegionCollection.getHuntRegionsV().size() == 0);

        if (huntRegionCollectionEmpty)
        {
            _refreshButton.setVisibility(View.VISIBLE);
        }
        else
        {
            _refreshButton.setVisibility(View.GONE);
        }                        
    }

    public void huntLayersOperationResult(Object results,
                                          boolean error,
                                          String exceptionMsg,
                                          int suggestedLayersOperation,
                                          int requestedOperation) {
        // For suggested operation 0, defaults are applied and the flow moves to state selection instead of
        // showing the tree. That path returns here through listOfSelectedItems and another load.
        // Any other suggested operation shows the results directly. Errors are only logged, and the current
        // tree stays as it is.
        if (requestedOperation == LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK ||
            requestedOperation == LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK_OR_DISK) {
            // When a successful load delivers null results on the show path, buildTree returns no
            // roots, so the user sees an empty tree with the refresh button visible.
            if (error == false) {
                if (suggestedLayersOperation == LoadHuntLayersUtil.PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS) {
                    if (results != null) {
                        enableAllDefaultLayers((HuntRegionCollection)results);
                    }
                    // Once the layers file has been downloaded (or has been there from before),
                    // push the filter states screen.
                    Log.d("mbgl", "Push select states screen");
                    filterStateListAction();
                } else {
                    // Otherwise show the newly loaded layers
                    refreshLayersWithNewData((HuntRegionCollection)results);
                }
            } else {
                Log.d("mbgl", "An error ocurred while refreshing hunt layers over network.");
            }
        }
    }

    private void refreshLayersWithNewData(HuntRegionCollection results) {
        // The field must be set before showRefreshButtonIfNecessary runs, because that method
        // reads it to decide visibility.
        _huntRegionCollection = results;
        showRefreshButtonIfNecessary();
        List<TreeNode> nodes = buildTree(_huntRegionCollection);
        _adapter.refresh(nodes);
    }

    // Enables in the user preferences every layer that the loaded data marks as enabled.
    // Layers marked as disabled are left untouched.
    private void enableAllDefaultLayers(HuntRegionCollection huntRegionsCollection) {
        UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
        // Set when any preference call reports a change, so preferences are saved and the map
        // restarted at most once per call.
        boolean shouldSavePreferences = false;

        Vector huntRegionsVector = huntRegionsCollection.getHuntRegionsV();
        for (int m = 0, mSize = huntRegionsVector.size(); m < mSize; m++) {
            HuntRegion huntRegion = (HuntRegion)huntRegionsVector.elementAt(m);
            String regionid = huntRegion.getRegionid();
            boolean isNational = isNationalRegionId(regionid);

            Vector userLayers = huntRegion.getUserLayersV();
            for (int n = 0, nSize = userLayers.size(); n < nSize; n++) {
                UserLayer userLayer = (UserLayer)userLayers.elementAt(n);
                Vector actualLayersV = userLayer.getActualLayersV();
                for (int ps = 0, psSize = actualLayersV.size(); ps < psSize; ps++) {
                    ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt(ps);
                    boolean enabled = actualLayer.getEnabled();
                    String layerid = actualLayer.getLayerid();
                    boolean res;
                    // Only act if the received preference is that it is enabled
                    if (enabled) {
                        // A regional layer is enabled for its own region; a layer in the national
                        // region is enabled for all states.
                        if (!isNational) {
                            res = userLayerPrefs.updateObjectType(layerid, regionid, enabled);
                        } else {
                            res = userLayerPrefs.addObjectEnabledForAllStates(layerid);
                        }
                        if (res) shouldSavePreferences = true;
                    }
                }
            }
        }
        if (shouldSavePreferences) {
            userLayerPrefs.savePreferences();
            _trackNavigator.getContainerMapView().restartMap();
        }
    }

    // Push select state screen, or load the layers from network if the states file is missing
    private void filterStateListAction() {
        HuntCatalog currentCatalog = HuntCatalog.getInstance();
        // The catalog's states file URL is checked as a cache file name. When it is missing, a
        // forced network load follows, and that load's result can come back here through
        // huntLayersOperationResult.
        String fileName = currentCatalog.getStatesFileUrl();
        boolean fileExistsInCache = FileUtil.exists(fileName);
        if (!fileExistsInCache) {
            loadData(true);
        } else {
            String initInfoText = "Select states whose layers you wish to configure.";
            // This object is passed as the listener, so completion arrives in listOfSelectedItems.
            _trackNavigator.tappedOnSelectStatesAction(SelectStatesFromListBuilder.SelectStatesForConfiguringLayersMode, this, initInfoText);
        }
    }

    // Called when the state selection finishes
    public void listOfSelectedItems(Vector itemsV, boolean hasTheListChanged) {
        Log.d("mbgl", "listOfSelectedItems callback START:");
        // Reloads without forcing the network so the tree reflects the new selection; the map
        // restarts only when the list changed.
        loadData(false);
        if (hasTheListChanged) {
            //Restart the map
            _trackNavigator.getContainerMapView().restartMap();
        }
    }

    /**
     * The refresh button always forces a network load.
     */
    private void refreshAction() {
        loadData(true);
    }

    /**
     * Public entry point for the same forced network reload that the refresh button uses.
     */
    public void refreshHuntLayersOverNetwork() {
        loadData(true);
    }

    /**
     * regionid must not be null. Upper-casing with Locale.ENGLISH keeps the match independent of
     * the device locale, so "national" and "National" both match.
     */
    static boolean isNationalRegionId(String regionid) {
        String nrStr = NATIONAL_REGION_ID;
        String regionidStrUc = regionid.toUpperCase(Locale.ENGLISH);
        if (regionidStrUc.equals(nrStr) == true) {
            return true;
        } else {
            return false;
        }
    }

    private void saveAction() {

        // With no loaded data this returns without saving and without leaving the screen.
        if (_huntRegionCollection == null) {
            return;
        }

        boolean shouldRedrawLayers = false;

        // Store the enabled state of every actual layer in the user preferences
        UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
        // Holds only the latest layer's result; shouldRedrawLayers records whether any call so far
        // reported a change.
        boolean changedPreference = false;

        Vector huntRegionsVector = _huntRegionCollection.getHuntRegionsV();
        for (int m = 0, mSize = huntRegionsVector.size(); m < mSize; m++) {
            HuntRegion huntRegion = (HuntRegion)huntRegionsVector.elementAt(m);
            String regionid = huntRegion.getRegionid();
            boolean isNational = isNationalRegionId(regionid);

            Vector userLayers = huntRegion.getUserLayersV();
            for (int n = 0, nSize = userLayers.size(); n < nSize; n++) {
                UserLayer userLayer = (UserLayer)userLayers.elementAt(n);
                Vector actualLayersV = userLayer.getActualLayersV();
                for (int ps = 0, psSize = actualLayersV.size(); ps < psSize; ps++) {
                    ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt(ps);
                    boolean enabled = actualLayer.getEnabled();
                    String layerid = actualLayer.getLayerid();
                    // A regional layer stores its flag per region, false included; a national
                    // layer is added to or removed from the all-states set, so unchecking one
                    // removes it for every state.
                    if (!isNational) {
                        changedPreference = userLayerPrefs.updateObjectType(layerid, regionid, enabled);
                    } else if (enabled) {
                        changedPreference = userLayerPrefs.addObjectEnabledForAllStates(layerid);
                    } else {
                        changedPreference = userLayerPrefs.removeObjectEnabledForAllStates(layerid);
                    }
                    if (changedPreference || shouldRedrawLayers == true) {
                        shouldRedrawLayers = true;
                    }
                }
            }
        }
        
        // Preferences are written only when something changed; the screen is left in either case.
        if (shouldRedrawLayers) {
            // Display behaviour has changed, so redraw the map.
            userLayerPrefs.savePreferences();
            
            //Restart the map
            _trackNavigator.getContainerMapView().restartMap();
        } else {
            Log.d("mbgl", "State of disabled hunt layers has not changed.");
        }

        ((TrackNavigatorActivity)_trackNavigator.getContext()).gotoPreviousView();
    }

    /**
     * Leaves the screen without writing anything to the preferences.
     */
    private void cancelAction() {
        ((TrackNavigatorActivity)_trackNavigator.getContext()).gotoPreviousView();
    }

    private List<TreeNode> buildTree(HuntRegionCollection huntRegionCollection) {
        // Builds one root per region, and a lone region starts expanded.
        List<TreeNode> roots = new ArrayList<>();
        if (huntRegionCollection == null) return roots; // no selected state's file could be read
        UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();

        Vector huntRegionsVector = huntRegionCollection.getHuntRegionsV();
        int huntRegionCollectionSize = huntRegionsVector.size();

        for (int m = 0, mSize = huntRegionCollectionSize; m < mSize; m++) {
            HuntRegion huntRegion = (HuntRegion)huntRegionsVector.elementAt(m);
            TreeNode  stateNodeWrapper = new TreeNode(new TreeLayoutItem(huntRegion));
            roots.add(stateNodeWrapper);
            if (huntRegionCollectionSize == 1) {
                stateNodeWrapper.expand();
            }

            String regionid = huntRegion.getRegionid();
            boolean isNational = isNationalRegionId(regionid);

            Vector userLayers = huntRegion.getUserLayersV();
            for (int n = 0, nSize = userLayers.size(); n < nSize; n++) {
                UserLayer userLayer = (UserLayer)userLayers.elementAt(n);

                TreeNode userLayerNodeWrapper = null;

                Vector actualLayersV = userLayer.getActualLayersV();
                int actualLayersVSize = actualLayersV.size();
                boolean atLeastOnePsIsEnabled = false;
                // Example: a user layer with three actual layers gets its own row with three
                // children, expanded if any of them is enabled. A user layer with one actual layer
                // places it directly under the region, and one with none adds nothing.
                if (actualLayersVSize > 1) {
                    // Create a user layer item for all
                    userLayerNodeWrapper = new TreeNode(new TreeLayoutItem(userLayer));
                    stateNodeWrapper.addChild(userLayerNodeWrapper);
                }

                for (int ps = 0, psSize = actualLayersVSize; ps < psSize; ps++) {
                    ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt(ps);
                    String layerid = actualLayer.getLayerid();
                    
                    // First get current property value; a national layer is kept for all states

                    boolean value = isNational ? userLayerPrefs.getObjectEnabledForAllStates(layerid)
                                               : userLayerPrefs.getObjectTypeEnabled(layerid, regionid);
                    // The stored preference is written into the model object so the row shows it,
                    // and saveAction later reads this same flag back.
                    actualLayer.setEnabled(value);
                    if (value == true) {
                        atLeastOnePsIsEnabled = true;
                    }

                    TreeNode actualLayerNodeWrapper = new TreeNode(new TreeLayoutItem(actualLayer));
                    
                    if (userLayerNodeWrapper != null) {
                        userLayerNodeWrapper.addChild(actualLayerNodeWrapper);
                    } else {
                        // If user layer has only one item, that's not displayed in the treeview
                        stateNodeWrapper.addChild(actualLayerNodeWrapper);
                    }
                }
                
                // Expand a user layer that has at least one enabled layer
                if (userLayerNodeWrapper != null && atLeastOnePsIsEnabled) {
                    userLayerNodeWrapper.expand();
                }
            }
        }
        return roots;
    }

    // Called from the single layer details screen
    public void saveAndMoveMapTo(boolean moveMap, float lon, float lat, int zoom) {
        // The map is moved before saving, with the direction set to 0; saveAction then also
        // returns to the previous view.
        if (moveMap) {
            // Change center latitude and longitude
            _trackNavigator.getContainerMapView().setLonLatZoomDirection(lon, lat, zoom, 0.0);
        }
        saveAction();
    }

    private View getSingleLayerDetailsView(UserLayer userLayer, ActualLayer actualLayer) {
        // Each call makes a new details builder with this object as its listener, which is how
        // saveAndMoveMapTo gets called.
        SingleLayerDetailsBuilder sld = new SingleLayerDetailsBuilder(this, _trackNavigator);
        sld.populateUnCached(userLayer, actualLayer);
        return sld.getView();
    }

    public void clickedOnInfoButton(ActualLayer actualLayer) {
        // Show popup screen
        if (actualLayer == null) return;

        UserLayer userLayer = findUserLayerContainingThisActualLayer(actualLayer);

        if (userLayer == null) return;
        
        View customView = getSingleLayerDetailsView(userLayer, actualLayer);
        ActivityWithBuiltInDialogs builderActivity = (ActivityWithBuiltInDialogs)_trackNavigator.getContext(); 

        builderActivity.prepareDialogWithCustomView_2(actualLayer.getName(), customView);
        builderActivity.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_2);
    }

    // There is no reverse lookup for a layer => user layer
    // so look through all layers
    UserLayer findUserLayerContainingThisActualLayer(ActualLayer actualLayer) {
        if (_huntRegionCollection == null) {
            return null;
        }

        Vector huntRegionsVector = _huntRegionCollection.getHuntRegionsV();
        for (int m = 0, mSize = huntRegionsVector.size(); m < mSize; m++) {
            HuntRegion huntRegion = (HuntRegion)huntRegionsVector.elementAt(m);
            String regionid = huntRegion.getRegionid();
            boolean isNational = isNationalRegionId(regionid);
            
            Vector userLayers = huntRegion.getUserLayersV();
            for (int n = 0, nSize = userLayers.size(); n < nSize; n++) {
                UserLayer userLayer = (UserLayer)userLayers.elementAt(n);
                Vector actualLayersV = userLayer.getActualLayersV();
                for (int ps = 0, psSize = actualLayersV.size(); ps < psSize; ps++) {
                    ActualLayer actualLayerInHRC = (ActualLayer)actualLayersV.elementAt(ps);
                    // Matches by identity, not equality, so only layer objects from the current
                    // collection are found; an object kept from an earlier load gives null.
                    if (actualLayerInHRC == actualLayer) {
                        return userLayer;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Does nothing, so cancelling state selection leaves the tree and the preferences unchanged.
     */
    public void selectStateActionCancelled() {
    
    }
    
}
