/*
 * Decides whether GPS features may be used, based on a result code from the subscription database,
 * and reports the answer to a listener together with the caller's user object. execute is the only
 * entry point. Code 0 reports success at once. Code 1 opens an upgrade prompt; its Cancel path
 * leads to an info dialog whose dismissal reports success. Code 2 shows an upgrade dialog and
 * reports failure straight away. Dialogs go through the host activity's numbered managed dialogs,
 * and the purchase flow opens either an in-app products screen or an upgrade web page.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.example.dungeons.Dungeons;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.view.ActivityWithBuiltInDialogs;

public class MapExpiredHelper {
    /**
     * Selects what the lite-version result (case 2) does; with true, the upgrade dialog is shown
     * before the false callback is issued.
     */
    final private static boolean ALLOW_GPS_AFTER_EXPIRY = true;
    public interface MapExpiredHelperListener {
        void mapExpiryCheckResults(boolean expired, boolean gpsFeaturesOkay, Object userObj);
    }
    
    private ActivityWithBuiltInDialogs _activity;
    private Object                   _userObj;
    private MapExpiredHelperListener _listener;
    /**
     * Passed as the first argument of every listener callback; it is set to false in the
     * constructor and not changed elsewhere in this class.
     */
    private boolean _expired;
    
    
    public MapExpiredHelper (ActivityWithBuiltInDialogs activityWithBuiltInDialogs, 
            Object userObj, MapExpiredHelperListener listener) {
        _activity = activityWithBuiltInDialogs;
        _userObj = userObj;
        _listener = listener;
        _expired = false;
    }
    
    public void execute() {
        // The result code picks the flow; any code other than 0, 1 or 2 is treated as features
        // disabled.
        short gpsFeatureResults = SubscrDb.getInstance().allowGpsFeatureHunt();
        switch (gpsFeatureResults) {
        case 0: // gps features allowed
            issueCallback(true);
            break;
        case 1: // map data expired
            // No callback is issued here. The listener hears back only after Cancel is pressed and
            // the follow-up info dialog is dismissed; the Update button starts the purchase flow
            // instead.
            promptToUpgrade();
            break;
        case 2: // lite version, gps features disabled
            if (ALLOW_GPS_AFTER_EXPIRY) {
                // showDialog returns without waiting for the user, so the false callback below
                // fires while this dialog is still on screen; its Cancel button has no listener
                // attached.
                showLegacyChartExpiredDialog();
                issueCallback(false);
            } else {
                issueCallback(false);
            }
            break;
        default:
            issueCallback(false);
            break;
        }
    }
    
    private void promptToUpgrade() {
        _activity.prepareCustomAskDialog("Old / Expired Map", // title
                "Your chart / map has expired. If you have purchased the update, simply re-download the data. All Hydrographic Offices strongly recommend that you use the latest updated charts for GPS features.", // message
                "Update", // okayButtonText
                "Cancel", // cancelButtonText
                _promptToPurchaseUpgrade,  // callback for okay button
                _cancelledPurchaseUpgrade); // callback for cancel button
        _activity.showDialog(2); // custom ask dialog
    }

    /**
     * Shared by both ask dialogs as their Update/Upgrade handler. The dismiss is wrapped because
     * dismissDialog throws when no managed dialog with that id has been shown.
     */
    private DialogInterface.OnClickListener _promptToPurchaseUpgrade =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    _activity.dismissDialog(2);
                } catch (Exception ex) { }

                launchActivityOrBrowserForPurchase(_activity);  // if it's in-app purchase, launch appropriate activity to buy full, otherwise, open the upgrade url
            }
        };
        
    private DialogInterface.OnClickListener _cancelledPurchaseUpgrade =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        _activity.dismissDialog(2);
                    } catch (Exception ex) { }
                    // Chains a second, informational dialog; the success callback waits until that
                    // one is dismissed.
                    showContinueWithOldChartDialog();
                }
            };
    
        private void showContinueWithOldChartDialog() {
            _activity.prepareCustomInfoDialog("Continue with Old Chart.", 
                    "Continuing with older/expired map/chart. Some features may be missing or not up to date.", 
                    _continueWithOldChart, 
                    "Dismiss");
            _activity.showDialog(1); // custom info dialog
        }
        
        private DialogInterface.OnClickListener _continueWithOldChart =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The info dialog is removed from the managed dialogs rather than only
                            // dismissed, then the listener is told GPS features may be used with
                            // the old chart.
                            _activity.removeManagedDialog(1);
                        } catch (Exception ex) { }
                        issueCallback(true);
                    }
                                };
        
        /**
         * Returns null when in-app billing is not needed, which the caller uses to choose the
         * browser route.
         */
        private static Intent getIntentToShowInAppProducts(Activity currentActivity) {
            Intent inAppIntent = null;
            if (AppType.getInAppBillingNeeded()) 
                inAppIntent = new Intent(currentActivity, Dungeons.class);
            return inAppIntent;
        }
        
        /**
         * Static so other screens can start the same purchase flow without a helper instance. It
         * either starts the in-app products activity or opens this package's upgrade URL with an
         * ACTION_VIEW intent; a failure to start that intent is swallowed, so the user just sees
         * nothing happen.
         */
        public static void launchActivityOrBrowserForPurchase(Activity currentActivity) {
            Intent inAppIntent = getIntentToShowInAppProducts(currentActivity);
            if (inAppIntent != null) {
                currentActivity.startActivity(inAppIntent);
            }
            else {
                String packageName = AppType.getPackageName();
                String url = RestUrls.getInstance().getUpdateToPaidUrl("", packageName);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    currentActivity.startActivity(intent);
                }
                catch (Exception ex) { }  // launching url failed for other reasons
            }
        }    
    
    private void showLegacyChartExpiredDialog() {
        _activity.prepareCustomAskDialog("Lite version features disabled", // title
                "You are using lite version of the app. "
                + "GPS features on lite version are disabled after a few days. "
                + "Please upgrade to full version to continue.", // message
                "Upgrade", // okayButtonText
                "Cancel", // cancelButtonText
                _promptToPurchaseUpgrade,  // callback for okay button
                null);     // callback for cancel button
        _activity.showDialog(2);

    }
    
    private void issueCallback(boolean results) {
        if (_listener != null)
            _listener.mapExpiryCheckResults(_expired, results, _userObj);
    }
}
