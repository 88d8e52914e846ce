/*
 * Decides whether the user has to pick states to subscribe to and, if so, opens the
 * state-selection screen in subscription mode, then passes its outcome on to its own listener.
 * execute either reports completion at once or hands itself to tappedOnSelectStatesAction as the
 * screen's listener. When the screen finishes, listOfSelectedItems becomes a completed callback
 * and selectStateActionCancelled a cancelled callback; the chosen keys themselves are not used
 * here.
 */
package milator.huntlayers;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.subscriptions.SubscrDb;

public class SelectStatesToSubscribeHelper implements
        SelectStatesFromListBuilder.ItemsSelectedFromListListener {
    public interface SelectStatesToSubscribeHelperListener {
        public void selectStateActionCompletedByUser();

        public void selectStateActionCancelledByUser();
    }

    SelectStatesToSubscribeHelperListener _listener;
    TrackListScreenNavigator _trackNavigator;

    public SelectStatesToSubscribeHelper(
            SelectStatesToSubscribeHelperListener listener,
            TrackListScreenNavigator trackNavigator) {
        _listener = listener;
        _trackNavigator = trackNavigator;
    }

    void issueCompletedCallback() {
        if (_listener != null) {
            _listener.selectStateActionCompletedByUser();
        }
    }

    void issueCancelledCallback() {
        if (_listener != null) {
            _listener.selectStateActionCancelledByUser();
        }
    }

    /**
     * Asks the subscription database for the allowed count again to build the help text; for
     * example 3 allowed gives "Select 3 states for which you wish to get access to hunt layers."
     */
    public void execute() {
        boolean pushScreenNeeded = getPushScreenToSelectStatesToSubscribe();
        if (pushScreenNeeded == false) {
            issueCompletedCallback();
        } else {
            SubscrDb subscrDb = SubscrDb.getInstance();
            SubscrDb.NumStatesAllowedResult result = subscrDb.getNumberOfAllowedStates(null);
            int numStatesAllowed = result.numStatesAllowed;
            boolean infiniteAllowed = result.infiniteAllowed;
            String helpMessage = String.format("Select %d states for which you wish to " +
                    "get access to hunt layers.", numStatesAllowed);
            _trackNavigator.tappedOnSelectStatesAction(
                    SelectStatesFromListBuilder.SelectStatesForSubscription,
                    this,
                    helpMessage);
        }
    }

    /**
     * Saving the subscribed states is done by the selection screen, so this only reports
     * completion and ignores the keys it receives.
     */
    public void listOfSelectedItems(Vector selectedItems, boolean configuredLayers) {
        issueCompletedCallback();
    }

    public void selectStateActionCancelled() {
        issueCancelledCallback();
    }

    /**
     * No screen is needed when unlimited states are allowed, when zero are allowed, or when the
     * subscribed count already equals the allowed count; a null subscribed list counts as 0. With
     * 2 allowed and 1 subscribed the result is true.
     */
    private static boolean getPushScreenToSelectStatesToSubscribe() {
        SubscrDb subscrDb = SubscrDb.getInstance();
        SubscrDb.NumStatesAllowedResult result = subscrDb.getNumberOfAllowedStates(null);
        int numStatesAllowed = result.numStatesAllowed;
        boolean infiniteAllowedBool = result.infiniteAllowed;
        if (infiniteAllowedBool) {
            return false;
        }

        if (numStatesAllowed == 0) {
            return false;
        }

        Vector subscribedStates = subscrDb.getSubscribedStatesV();
        int numSubscribed = 0;
        if (subscribedStates != null)
            numSubscribed = subscribedStates.size();
        if (numStatesAllowed == numSubscribed)
            return false;

        return true;
    }
}
