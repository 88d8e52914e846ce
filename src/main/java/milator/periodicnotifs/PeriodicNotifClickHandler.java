/*
 * Shows an in-app dialog prompting an upgrade or a purchase of next-year updates, chosen by a
 * notification type code. The caller constructs it with an activity and a type and then calls
 * execute. The dialog appears only when Appirater reports that the upgrade-prompt wait time has
 * passed. Pressing Upgrade dismisses the dialog and hands off to MapExpiredHelper to start the
 * purchase.
 */
package milator.periodicnotifs;

import android.content.DialogInterface;

import milator.appirater.Appirater;
import milator.mbglintf.MapExpiredHelper;
import milator.storage.AppType;
import milator.util.Dbg;
import milator.view.ActivityWithBuiltInDialogs;

public class PeriodicNotifClickHandler {

    private ActivityWithBuiltInDialogs _activity = null;
    /**
     * Uses the same codes 1 to 4 as the periodic notifications; any other value shows nothing.
     */
    private int _notifType;
    private Appirater _apiRater = null;

    public PeriodicNotifClickHandler(ActivityWithBuiltInDialogs activity, int notifType) {
        _activity = activity;
        _notifType = notifType;
    }

    private Appirater getAppirater() {
        if (_apiRater == null) {
            _apiRater = new Appirater(_activity);
        }

        return _apiRater;
    }

    public void execute() {
        executeBody();
    }

    private void executeBody() {
        Appirater appr = getAppirater();
        // Gated by a timer separate from the one used for periodic notifications.
        if (appr.hasUpgradePromptWaitTimeExpired() == false) {
            // too soon, skip showing
            Dbg.println("mbgl:UPD:skip");
            return;
        }

        String title = "";
        // This default body is kept for cases 3 and 4; cases 1 and 2 replace it.
        String body = "It is recommended that you use the latest updated land maps and hunt data. The application will continue to work even if you do not purchase updates";

        String baseAppName = AppType.getAppNameBase();
        switch (_notifType) {
            case 1:
                title = "Upgrade to " + baseAppName + " Pro?";
                body = "You would soon need to upgrade to continue using full functionality of the App.";
                break;
            case 2:
                title = "Upgrade to " + baseAppName + " Pro?";
                body = "You need to upgrade to continue using full functionality of the App.";
                break;
            case 3:
                title = "Updates for next year.";
                break;
            case 4:
                title = "Updates for next year";
                break;
            // Unknown types return before the dialog is shown and before any time is recorded.
            default:
                return;
        }

        // Every case that reaches this line sets a non-empty title, so the block always runs.
        if (title.equals("") == false) {
            // Dialog texts and the Upgrade listener are handed over before showDialog(2). Cancel
            // gets a null listener. The same id 2 is dismissed in _promptToPurchaseUpgrade.
            _activity.prepareCustomAskDialog(title, body, "Upgrade", "Cancel",
                    _promptToPurchaseUpgrade, null);
            _activity.showDialog(2);

            // Note: this condition of setting the time is actually bogus.  Just
            // because the dialog has been shown doesn't mean that the user may
            // have clicked CANCEL button.
            appr.setUpgradePromptShownTime(System.currentTimeMillis());
        }
    }

    private void startNewMapsPurchaseFlow() {
        MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity);
    }

    private DialogInterface.OnClickListener _promptToPurchaseUpgrade =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An exception from dismissDialog is ignored, so the purchase flow starts even
                    // if the dismissal fails.
                    try {
                        _activity.dismissDialog(2);
                    } catch (Exception e) {
                    }
                    startNewMapsPurchaseFlow();
                }
            };
}
