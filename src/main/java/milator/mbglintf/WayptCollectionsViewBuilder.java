/*
 * Builds the list screen of waypoint collections: every imported collection from RouteDb plus a
 * fixed default entry. The same ListView switches between a browse mode and a multi-select edit
 * mode. In browse mode a tap opens the collection, and a long press opens an actions dialog. Its
 * choice is routed by index to view, rename, delete, share, re-share or append. Viewing and
 * exporting are handed to the track navigator. Rename, delete and append go through a lazily
 * created RouteDbOperationUtil, which calls postOperBuildView afterwards so the list is rebuilt in
 * browse mode.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.routeimport.RouteDb;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.RouteDbOperationUtil;
import milator.view.VectorBasedListAdapter;

public class  WayptCollectionsViewBuilder implements 
                                    RouteDbOperationUtil.RouteDbOperationUtilClient
{
    public WayptCollectionsViewBuilder(ActivityWithBuiltInDialogs activity,
                                        TrackListScreenNavigator trackNavigator)
    {
        _activity = activity;
        _trackNavigator = trackNavigator;
    }
    
    /**
     * Fetched from the activity once and cached for the footer and list inflations.
     */
    LayoutInflater getInflater()
    {
        if (_inflater == null)
        {
            _inflater = (LayoutInflater)_activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        return _inflater;
    }
    
    /**
     * Wraps a RouteDb pair whose first member is the collection key and whose second is the
     * display name shown in the row.
     */
    private class WayptCollectionsListElement implements VectorBasedListAdapter.ListElement 
    {
        
        public WayptCollectionsListElement(Pair pair)
        {
            _pair = pair;
        }

        @Override
        public String getName() 
        {
            return (String)_pair.second;
        }

        public Pair getData()
        {
            return _pair;
        }

        Pair _pair;
    }
    
    /**
     * Safe to call repeatedly. The adapter and container view are created once, and each call
     * refills the rows and reconfigures the list for the requested mode.
     */
    public void buildView (boolean editMode)
    {
        if (_wayListAdapter == null)
        {
            _wayListAdapter = new VectorBasedListAdapter(_activity);
        }
        
        // Clears the rows before refilling, so a rebuild after rename or delete shows the current
        // database contents without duplicates.
        _wayListAdapter.removeAllElements();
        
        RouteDb routeDb = RouteDb.getInstance();
        Enumeration collectionKeys = routeDb.importedWayPointCollectionKeys();
        
        while (collectionKeys.hasMoreElements() == true)
        {
            Pair importedTrackCollectionPair = (Pair)collectionKeys.nextElement();
            
            WayptCollectionsListElement listItem = 
                    new WayptCollectionsListElement(importedTrackCollectionPair);

            _wayListAdapter.addElement(listItem);
        }
        
        //add "Default Way Points" entry always
        Pair importedTrackCollectionPair = new Pair("__default_waypt__",
                "Default Way Points");
            
        WayptCollectionsListElement listItem = 
                    new WayptCollectionsListElement(importedTrackCollectionPair);

        // Added after the imported entries, so the default collection is always the last row.
        _wayListAdapter.addElement(listItem);
        
        // Inflated only on the first build. Later builds reuse the same ListView, which is why
        // listeners and footer are reset below.
        if (_wayListContainerView == null)
        {
            _wayListContainerView = (FrameLayout)getInflater().inflate(R.layout.list_view_empty_in_frame, null);
            _wayListView = (ListView)_wayListContainerView.findViewById(R.id.list);

            View emptyView = _wayListContainerView.findViewById(R.id.empty);

            _wayListView.setEmptyView(emptyView);
        }

        
        // Browse mode: adapter type 0 and no choice mode. isEditMode relies on CHOICE_MODE_NONE to
        // report browse mode.
        if (editMode == false)
        {
            _wayListAdapter.setType(0);
            _wayListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            
            View footerView = getFooterView();
            
            // Removes the footer added by an earlier edit-mode build. Because getFooterView always
            // returns the same view, the removal matches it.
            _wayListView.removeFooterView(footerView);

            _wayListView.setAdapter(_wayListAdapter);
            
            _wayListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> list, final View container, final int position,
                                        final long id) 
                {                   
                    ClickActionBody((ListView)list, container, position, id);
                }
            });
      
            
            // The long-click listener is set only here and is not cleared when switching to edit
            // mode.
            _wayListView.setOnItemLongClickListener (_longClickListener);
        }
        else
        {
            // Edit mode: adapter type 2 and multiple choice, which is what makes isEditMode return
            // true.
            _wayListAdapter.setType(2);
            _wayListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            View footerView = getFooterView();

            // The footer is added before setAdapter, an order that older platform versions require
            // for footers to show.
            _wayListView.addFooterView(footerView);
            _wayListView.setAdapter(_wayListAdapter);

            _wayListView.setOnItemClickListener(null);
        }
    }
    
    /**
     * Built once and reused so buildView can add and remove the exact same footer view. The left
     * button calls deleteSelected and the right button leaves edit mode.
     */
    View getFooterView() 
    {
        if (_footerView == null)
        {
            _footerView = getInflater().inflate(R.layout.two_horizontal_buttons, null);
            Button leftButton = (Button)_footerView.findViewById(R.id.leftButton);
            leftButton.setText("Delete");
            leftButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    deleteSelected();
                }
            });

            Button rightButton = (Button)_footerView.findViewById(R.id.rightButton);

            rightButton.setText("Cancel");
            rightButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    cancelEditMode();
                }
            }); 

        }
        
        return _footerView;
    }
    
    /**
     * Reads the mode back from the list's choice mode instead of a separate flag. Before the first
     * buildView there is no list, so it returns false.
     */
    public boolean isEditMode()
    {
        if (_wayListView != null)
        {
            int choiceMode = _wayListView.getChoiceMode();
            
            if (choiceMode != ListView.CHOICE_MODE_NONE)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Toggles between the two modes by rebuilding the view in the opposite mode.
     */
    public void editAction() 
    {
        if (isEditMode() == true)
        {
            buildView(false);
        }
        else
        {
            buildView(true);
        }
    }

    private void deleteSelected() 
    {
    }

    /**
     * Toggling from edit mode rebuilds the list in browse mode.
     */
    private void cancelEditMode() 
    {
        editAction();
    }
    
    /**
     * Opens the collection stored at the clicked row, using its URL, in list form. Nothing happens
     * if that row has no entry in RouteDb.
     */
    private void viewAction(int clickedPosition) 
    {
        RouteDb.WayptCollectionEntry collectionEntry =
                getWayptCollectionEntry(clickedPosition);
        
        if (collectionEntry != null)
        {
            String url = collectionEntry.getURL();
            
            _trackNavigator.viewWayPointsAction(url, 
                    WayPointLoadHelper.ShowWaypointsAsList);
        }
    }
    
    private void ClickActionBody(ListView list, View container, 
                               int clickedPosition, long id) 
    {
        viewAction(clickedPosition);
    }
    
    public View getView()
    {
        return _wayListContainerView;
    }

    /**
     * Shares one listener instance across rebuilds. It forwards to LongClickBody.
     */
    AdapterView.OnItemLongClickListener _longClickListener = new AdapterView.OnItemLongClickListener() 
    {
        @Override
        public boolean onItemLongClick(final AdapterView parent, View view, final int position, long id) 
        {
            return LongClickBody(parent, view, position, id);
        }
    };
    
    /**
     * Remembers the row because the actions dialog answers asynchronously and only reports the
     * chosen action. Returning true consumes the long press, so no normal click follows.
     */
    private boolean LongClickBody(AdapterView parent, View view, final int position, long id) 
    {
        _longClickedIndex = position;
        
        _activity.prepareActionsListDialog(_longClickActions, 
        "Select Action", _longClickActionResponder);
        _activity.showDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
        return true;
    }

    
    /**
     * Is -1 until the first long press. It is read later when an action is chosen.
     */
    private int _longClickedIndex = -1;
    
    /**
     * The order must match the index constants in LongClickActionListResponse; "Cancel" at index 6
     * has no case there.
     */
    private String _longClickActions [] = 
        { 
            "View",
            "Rename", 
            "Delete", 
            "Share", 
            "Re-Share", 
            "Append to Default Way Points", 
            "Cancel" 
        };
   
    /**
     * Dismisses the actions dialog first, ignoring failures if it is already closed, then
     * dispatches the choice. For example, which = 6 ("Cancel") passes the range check against
     * length 7, but no case matches, so only the dismissal takes effect.
     */
    AdapterView.OnItemClickListener _longClickActionResponder = new 
                                        AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int which, long id)
        {
            try
            {
                _activity.dismissDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
            }
            catch(Exception e)
            {
                
            }
            
            if ((which>=0) && (which < _longClickActions.length))
            {
                LongClickActionListResponse(_longClickedIndex, which); 
            }
        }   
    };
    
    /**
     * Maps the chosen action index to its handler. Share and re-share share one handler, and the
     * re-share flag is true only for index 4.
     */
    private void LongClickActionListResponse(int clickedPosition, int which) 
    {
        final int VIEW_ITEM = 0;
        final int RENAME_ITEM = 1;
        final int DELETE_ITEM = 2;
        final int SHARE_ITEM = 3;
        final int RE_SHARE_ITEM = 4;
        final int APPEND_ITEM = 5;
        
        switch(which)
        {
        case VIEW_ITEM:
            viewAction(clickedPosition);
            break;
            
        case SHARE_ITEM:
        case RE_SHARE_ITEM:
            exportAction(clickedPosition, (which == RE_SHARE_ITEM));
            break;

        case RENAME_ITEM:
            renameAction(clickedPosition);
            break;
            
        case DELETE_ITEM:
            deleteAction(clickedPosition);
            break;
            
        case APPEND_ITEM:
            appendAction(clickedPosition);
            break;
        }
    }
    
    /**
     * Created lazily and dropped on pause. A later action therefore gets a fresh instance tied to
     * this builder as its client.
     */
    RouteDbOperationUtil getRouteDbOperationUtil()
    {
        if (_routedboperutil == null)
        {
            _routedboperutil = new RouteDbOperationUtil(_activity,
                                this);
        }
        
        return _routedboperutil;
    }

    /**
     * Lets the utility react to the pause and then discards it, so no instance outlives a pause.
     */
    public void OnActivityPause()
    {
        if (_routedboperutil != null)
        {
            _routedboperutil.OnActivityPause();
            _routedboperutil = null;
        }
    }

    RouteDbOperationUtil _routedboperutil = null;

    /**
     * Resolves a row to its RouteDb entry by the pair's key and name. It returns null when the
     * adapter has no item at that position.
     */
    RouteDb.WayptCollectionEntry getWayptCollectionEntry(int clickedIndex)
    {
        Object tre = _wayListAdapter.getItem(clickedIndex);

        if (tre != null)
        {
            WayptCollectionsListElement wel = (WayptCollectionsListElement)tre;

            Pair pair = wel.getData();
            
            String importedFileKey = (String)pair.first;
            String poiColName = (String)pair.second;
            
            RouteDb routeDb = RouteDb.getInstance();
            return routeDb.getWayptCollectionEntry(importedFileKey, poiColName);
        }
        
        return null;
    }
    
    /**
     * The default collection is refused with an info dialog. An imported one is wrapped in a
     * one-element Vector, because the utility deletes collections in batches.
     */
    private void deleteAction(int clickedPosition) 
    {
        RouteDb.WayptCollectionEntry collectionEntry =
                getWayptCollectionEntry(clickedPosition);
        
        if (collectionEntry != null)
        {
            if (collectionEntry.isDefaultCollectionEntry())
            {
                _activity.prepareInfoDialog("Action not allowed", "Only the imported " +
                                            "waypoint files can be deleted.", null);
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                
            }
            else
            {
                Vector collectionsToDelete = new Vector();
                
                collectionsToDelete.addElement(collectionEntry);
                
                getRouteDbOperationUtil().deleteImportedWayptCollections(collectionsToDelete);
            }
        }
        
    }
    
    /**
     * Only imported collections can be renamed; the default one gets an info dialog.
     */
    private void renameAction(int clickedPosition) 
    {
        RouteDb.WayptCollectionEntry collectionEntry =
                getWayptCollectionEntry(clickedPosition);

        if (collectionEntry != null)
        {
            if (collectionEntry.isDefaultCollectionEntry())
            {
                _activity.prepareInfoDialog("Action not allowed", "Only the imported " +
                        "waypoint files can be renamed.", null);
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
            }
            else
            {
                getRouteDbOperationUtil().rename(collectionEntry);
            }
        }
    }

    /**
     * Appends one imported collection into the default collection. Appending the default
     * collection to itself is refused.
     */
    private void appendAction(int clickedPosition) 
    {
        RouteDb.WayptCollectionEntry collectionEntry =
                getWayptCollectionEntry(clickedPosition);
        
        if (collectionEntry != null)
        {
            if (collectionEntry.isDefaultCollectionEntry())
            {
                _activity.prepareInfoDialog("Action not allowed", "Only the imported " +
                        "waypoint files can be added to Default Way Points.", null);
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                
            }
            else
            {
                Vector collectionsToAppend = new Vector();
                
                collectionsToAppend.addElement(collectionEntry);
                
                getRouteDbOperationUtil().appendToDefaultWayPoints(collectionsToAppend);
            }
        }
    }

    /**
     * Unlike the other actions, this one is allowed for the default collection too. The entry is
     * passed as a one-element Vector, with null and -1 for the remaining arguments.
     */
    private void exportAction (final int clickedPosition, final boolean reExport)
    {
        RouteDb.WayptCollectionEntry wce = getWayptCollectionEntry(clickedPosition);
        
        if (wce != null)
        {
            //let the trackNavigator take care of it
            Vector collectionsToExport = new Vector();
            collectionsToExport.addElement(wce);
            _trackNavigator.exportAction(reExport, collectionsToExport, null, -1);
        }
    }

    /**
     * Called by RouteDbOperationUtil after an operation, whatever its type. It always returns to
     * browse mode with freshly loaded rows.
     */
    @Override
    public void postOperBuildView(final int operation)
    {
        buildView(false);
    }

    private ActivityWithBuiltInDialogs _activity;
    private TrackListScreenNavigator _trackNavigator;
    private LayoutInflater _inflater;
    private FrameLayout _wayListContainerView;
    private ListView _wayListView;
    /**
     * Holds the rows. Each row is a WayptCollectionsListElement, which getWayptCollectionEntry
     * depends on.
     */
    private VectorBasedListAdapter _wayListAdapter;
    private View _footerView = null;
}
