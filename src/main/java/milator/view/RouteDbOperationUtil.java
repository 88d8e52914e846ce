/*
 * Runs route-database jobs (deleting, reversing, renaming or appending entries, and clearing
 * downloaded maps or caches) on behalf of an activity that owns built-in dialogs. Each public
 * entry point first checks the selection, asks for confirmation or asks for a new name, then
 * builds a RouteDbOperation, shows a non-cancellable progress dialog and runs the operation on a
 * new thread. The operation is given this object as its listener, and its result comes back
 * through routeDbOperResult, which moves to the UI thread. There it closes the progress dialog,
 * shows an error or success message and, on success, asks the client to rebuild its view. The job
 * in progress is kept in _rdbo so OnActivityPause can cancel it, and rename state sits in
 * _wayptMode and _wayOrTrack between renameAction and onTextEntered.
 */
package milator.view;

import android.content.DialogInterface;

import java.util.Vector;

import milator.routeimport.RouteDb;
import milator.routeimport.RouteDbOperation;
import milator.routeimport.RouteDbOperationListener;
import milator.storage.TrackStore;
import milator.util.MGLMapHelper;

public class RouteDbOperationUtil implements RouteDbOperationListener, ActivityWithBuiltInDialogs.TextInputListener {
  /**
   * Callback for the owning screen; postOperBuildView receives the finished operation code, and
   * only after a successful operation.
   */
  public interface RouteDbOperationUtilClient {
    void postOperBuildView(int oper);
  }

  private ActivityWithBuiltInDialogs _activity;
  private RouteDbOperationUtilClient _listener;
  /**
   * When true, the screen is kept on from just before the worker thread starts until
   * PostRouteDbOperResult handles the result.
   */
  private boolean _keepScreenOnDuringOper = false;
  /**
   * Operation being set up or running; null when idle, and cleared both when a result arrives and
   * on pause.
   */
  private RouteDbOperation _rdbo;

  /**
   * Leaves keep-screen-on off; use the three-argument form to turn it on.
   */
  public RouteDbOperationUtil(final ActivityWithBuiltInDialogs activity,
    final RouteDbOperationUtilClient listener) {
    _activity = activity;
    _listener = listener;
    _keepScreenOnDuringOper = false;
    _rdbo = null;
  }

  public RouteDbOperationUtil(final ActivityWithBuiltInDialogs activity,
    final RouteDbOperationUtilClient listener,
    final boolean keepScreenOnDuringOper) {
    _activity = activity;
    _listener = listener;
    _keepScreenOnDuringOper = keepScreenOnDuringOper;
    _rdbo = null;
  }

  /**
   * The boolean stored by renameAction decides which rename operation onTextEntered builds later:
   * true means a waypoint collection, false means a track entry renamed as an imported route.
   */
  public void rename(final RouteDb.WayptCollectionEntry e) {
    renameAction(e, true);
  }

  public void rename(final TrackStore.TrackEntry e) {
    renameAction(e, false);
  }

  /**
   * The selected entries are passed through unchanged; a null or empty Vector only brings up the
   * "Please select" info dialog.
   */
  public void deleteMyTracks(final Vector v) {
    doRouteDbAction(v, RouteDbOperation.DELETE_MY_TRACK);
  }

  public void deleteImportedRoutes(final Vector v) {
    doRouteDbAction(v, RouteDbOperation.DELETE_IMPORTED_ROUTE);
  }

  public void deleteImportedWayptCollections(final Vector v) {
    doRouteDbAction(v, RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION);
  }

  public void appendToDefaultWayPoints(final Vector v) {
    doRouteDbAction(v, RouteDbOperation.APPEND_TO_DEFAULT_WAYPOINTS);
  }

  public void reverseMyTracks(final Vector v) 
  { 
    doRouteDbAction(v, RouteDbOperation.REVERSE_MY_TRACK);
  }

  public void reverseImportedRoutes(final Vector v) {
    doRouteDbAction(v, RouteDbOperation.REVERSE_IMPORTED_ROUTE);
  }

  /**
   * Only shows a Yes/No dialog; the deletion starts later from _deletionConfirmed.
   */
  public void deleteAllMaps() {
    deleteAllMapsAfterAsking();
  }

  public void deleteAllBackgroundMaps() {
    deleteAllBackgroundMapsAfterAsking();
  }

  /**
   * Dialogs may only be touched on the UI thread, so the result is posted through runOnUiThread
   * rather than handled on the calling thread.
   */
  public void routeDbOperResult(final int oper, final boolean error, final String errorMsg) {
    _activity.runOnUiThread(new Runnable() {
      public void run() {
        PostRouteDbOperResult(oper, error, errorMsg);
      }
    });
  }

  /**
   * Both listeners are created in the instance initializer at the end of the class, so every
   * constructor gets them.
   */
  private DialogInterface.OnClickListener _deletionConfirmed;
  private DialogInterface.OnClickListener _backgroundMapsDeletionConfirmed;
  private void PostRouteDbOperResult(final int oper, final boolean error, final String errorMsg) {
    // Undoes the keepScreenOn(true) made in doRouteDbAction.
    if (_keepScreenOnDuringOper)
      MGLMapHelper.keepScreenOn(false, _activity);
    // Clearing the reference keeps a later OnActivityPause from cancelling an operation that has
    // already finished.
    _rdbo = null;
    // dialog 3: progress dialog, dialog 1: info dialog
    try { _activity.dismissDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG); } 
    catch (Exception e) { }
    if (error) {
      // The prefix is chosen by operation code; a code not listed keeps the empty prefix, so only
      // errorMsg is shown. For example, DELETE_MY_TRACK with errorMsg "disk full" gives "Deletion
      // error:disk full", with no space between the two parts.
      String error_alert = "";
      if (oper == RouteDbOperation.DELETE_IMPORTED_ROUTE ||
          oper == RouteDbOperation.DELETE_MY_TRACK ||
          oper == RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION ||
          oper == RouteDbOperation.DELETE_ALL_MAPS ||
          oper == RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS) 
        error_alert = "Deletion error:";
      else if (oper == RouteDbOperation.REVERSE_MY_TRACK ||
               oper == RouteDbOperation.REVERSE_IMPORTED_ROUTE)
        error_alert = "Reversing error:";
      else if (oper == RouteDbOperation.RENAME_IMPORTED_WAYPT_COLLECTION ||
               oper == RouteDbOperation.RENAME_IMPORTED_ROUTE) 
        error_alert = "Renaming error:";
      else if (oper == RouteDbOperation.APPEND_TO_DEFAULT_WAYPOINTS)
        error_alert = "Append Error";
        
      if (errorMsg != null)
        error_alert += errorMsg;
      _activity.prepareInfoDialog("Error", error_alert, null);
      _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    } 
    else {
      // Codes not matched below keep this generic text; APPEND_TO_DEFAULT_WAYPOINTS, for example,
      // reports "Operation Successful."
      String successMsg = "Operation Successful.";

      if (oper == RouteDbOperation.DELETE_IMPORTED_ROUTE ||
          oper == RouteDbOperation.DELETE_MY_TRACK ||
          oper == RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION ||
          oper == RouteDbOperation.DELETE_ALL_MAPS ||
          oper == RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS) 
        successMsg = "Deletion successful.";
      else if (oper == RouteDbOperation.REVERSE_MY_TRACK ||
               oper == RouteDbOperation.REVERSE_IMPORTED_ROUTE) {
        successMsg = "Reversing successful.";
        // Only a reversed recorded track gets the extra note telling the user where the reversed
        // copy was saved.
        if (oper == RouteDbOperation.REVERSE_MY_TRACK)
          successMsg += (" You selected a recorded track to reverse. " + 
                   "The reversed track is now saved under Imported Routes. " +
                   "The reverse operation preserved all information with " + 
                   "the exception of absolute time. " + 
                   "Relative time info was preserved.");
      }
      else if (oper == RouteDbOperation.RENAME_IMPORTED_WAYPT_COLLECTION ||
               oper == RouteDbOperation.RENAME_IMPORTED_ROUTE)
        successMsg = "Renaming successful.";
      // The client is told only on success, so after an error the list stays as it was.
      _activity.prepareInfoDialog("Success", successMsg, null);
      _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
      // fix the list to reflect the change
      if (_listener != null)
        _listener.postOperBuildView(oper);
    }
  }
  /**
   * Cancels any job still held and drops it; exceptions from cancel are swallowed so pausing
   * cannot fail here.
   */
  public void OnActivityPause() {
    try {
      if (_rdbo != null) {
        _rdbo.cancel();
        _rdbo = null;
      }
    } 
    catch (Exception e) { }
  }

  /**
   * The fallback prompt says "reverse" for the two reverse actions and "delete" for every other
   * action.
   */
  private void doRouteDbAction(final Vector v, final int action) { 
    final String s = "Please select tracks you want to " + 
      (((action == RouteDbOperation.REVERSE_MY_TRACK) || 
        (action == RouteDbOperation.REVERSE_IMPORTED_ROUTE)) ? "reverse" : "delete") + ".";

    // The two map/cache deletions are called with a null Vector, so they skip the selection check;
    // every other action needs at least one selected element.
    if ((v != null && v.size() > 0) || 
        // When deleting downloaded maps and/or caches, user will select no tracks.
        action == RouteDbOperation.DELETE_ALL_MAPS ||
        action == RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS) {
      // Any exception while building or starting the operation is swallowed, and no message is
      // shown for it.
      try {
        String dlgTitle = "Deleting selected Tracks.";
        String dlgMesg = "Please wait while we delete selected tracks ...";
        // Waypoint-collection deletion gets its arguments here, before the else-if chain; the
        // chain has no branch for it, so it keeps the default track-deletion titles.
        _rdbo = new RouteDbOperation(action, this); 
        if (action == RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION)
          _rdbo.setDeleteImportedWayptCollectionArgs(v);

        if (action == RouteDbOperation.APPEND_TO_DEFAULT_WAYPOINTS) {
          dlgTitle = "Appending to Default Way Points.";
          dlgMesg = "Please wait while we we append to default way points ...";
          _rdbo.setAppendWayptCollectionArgs(v);
        } else if (action == RouteDbOperation.DELETE_IMPORTED_ROUTE) 
          _rdbo.setDeleteImportedRouteArgs(v);
        else if (action == RouteDbOperation.DELETE_MY_TRACK)
          _rdbo.setDeleteMyTrackArgs(v);
        else if (action == RouteDbOperation.REVERSE_MY_TRACK ||
                 action == RouteDbOperation.REVERSE_IMPORTED_ROUTE) {
          _rdbo.setReverseTrackEntryArgs(v);
          dlgTitle = "Reversing selected Tracks.";
          dlgMesg = "Please wait while we reverse selected tracks ...";
        } else if (action == RouteDbOperation.DELETE_ALL_MAPS) {
          dlgTitle = "Deleting downloaded maps..";
          dlgMesg = "Please wait while we delete downloaded maps...";
        } else if (action == RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS) {
          dlgTitle = "Deleting caches..";
          dlgMesg = "Please wait while we delete caches...";
        }

        if (_rdbo != null) {
          _activity.prepareNonCancellableProgressDialog(dlgTitle, dlgMesg);
          _activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
          // Turned on before the thread starts so the screen cannot sleep during the work;
          // PostRouteDbOperResult turns it off.
          if (_keepScreenOnDuringOper)
            MGLMapHelper.keepScreenOn(true, _activity);
          (new Thread(_rdbo)).start();
        }
      } catch (Exception e) { }
    } else {
      _activity.prepareInfoDialog("Select Tracks", s, null);
      _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }
  }

  // rename /////////////////////////////////////////////////////////////////
  private boolean _wayptMode = false;
  /**
   * Entry picked for renaming; onTextEntered casts it to WayptCollectionEntry or TrackEntry
   * according to _wayptMode.
   */
  private Object _wayOrTrack = null;

  /**
   * Keeps only the first line of the input, trimmed; for example, "  Lake Loop \nnotes" becomes
   * "Lake Loop". Null or empty input returns without closing the input dialog.
   */
  public void onTextEntered(final String text) {
    if (text == null || text.equals("")) return;

    // cleanse the string
    String candidate = null;

    int idx = text.indexOf('\n');
    if (idx != -1)
      candidate = text.substring(0, idx);
    else
      candidate = text;
    candidate = candidate.trim();

    // Input made only of spaces trims to "" and reaches the "Input Error" branch.
    if (candidate != null && !candidate.equals("")) {
      // dialog 4: text input dialog
      try { _activity.dismissDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG); } 
      catch (Exception e) { }
      // The cast matches the type stored by renameAction, because each rename overload passes the
      // flag that fits its entry type.
      if (_wayptMode)
        (_rdbo = new RouteDbOperation(RouteDbOperation.RENAME_IMPORTED_WAYPT_COLLECTION, this))
          .setRenameImportedWayptCollectionArgs((RouteDb.WayptCollectionEntry)
                                                _wayOrTrack,
                                                candidate);
      else
        (_rdbo = new RouteDbOperation(RouteDbOperation.RENAME_IMPORTED_ROUTE,
                                      this))
          .setRenameImportedRouteArgs((TrackStore.TrackEntry)_wayOrTrack, 
                                      candidate);
      _activity.prepareNonCancellableProgressDialog("Renaming", "Renaming...");
      _activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
      (new Thread(_rdbo)).start();
    } 
    else {
      String errMsg = "Please enter a valid name.";
      _activity.prepareInfoDialog("Input Error", errMsg, null);
      _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }
  }    

  /**
   * Registers this object as the text-input listener, so the name the user types arrives in
   * onTextEntered; a null entry only shows "Nothing selected".
   */
  private void renameAction(final Object o, final boolean waypt_mode) { 
    if (o != null) {
      _wayOrTrack = o;
      _wayptMode = waypt_mode;
      _activity.prepareTextInputDialog("Rename", "Please enter a new name.",
                                       "", this, null);
      _activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
    } else {
      _activity.prepareInfoDialog("Please select",
                                  "Nothing selected for renaming.", null);
      _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }
  }

  // confirmation listeners, set up for every constructor
  {
    // Each confirmation first removes the managed ask dialog, then runs the deletion with no
    // selection, which doRouteDbAction accepts for these two actions only.
    _deletionConfirmed = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try { _activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG); }
        catch (Exception e) { }
        doRouteDbAction(null, RouteDbOperation.DELETE_ALL_MAPS);
      }
    };

    _backgroundMapsDeletionConfirmed = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try { _activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG); }
        catch (Exception e) { }
        doRouteDbAction(null, RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS);
      }
    };
  }

  /**
   * Only "Yes" has a listener; "No" passes null, so nothing is deleted.
   */
  private void deleteAllMapsAfterAsking() {
    _activity.prepareCustomAskDialog("Delete All Maps?",
                             "This will delete all downloaded maps from your device. Continue?",
                             "Yes", "No", _deletionConfirmed, null);
    _activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
  }

  private void deleteAllBackgroundMapsAfterAsking() {
    _activity.prepareCustomAskDialog("Delete All Caches?",
                                     "This will only delete caches. Offline maps will not be deleted. Continue?",
                                     "Yes", "No", _backgroundMapsDeletionConfirmed, null);
    _activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
  }
}
