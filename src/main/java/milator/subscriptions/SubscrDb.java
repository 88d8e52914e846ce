/*
 * Holds the app's subscription records and answers licensing questions from them: GPS access,
 * network-map access, allowed state count and expiry notices. One shared SubscrDbImpl serves every
 * caller through getInstance. The GPS and notification checks forward to static methods of
 * SubscrDbImpl. The two query methods take a result holder and return it, so a caller can reuse
 * one object.
 */
package milator.subscriptions;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

abstract public class SubscrDb {
	// allow gps access return values
	public static final int AllowGpsAccess = 0;
	public static final int AllowGpsAfterPromptToUpgrade = 1;
	public static final int DisallowGpsAccess = 2;
	
	/**
	 * Codes returned by notificationTypeRequired.
	 */
	public static final int NO_NOTIFICATION_REQUIRED =0;
	public static final int LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE = 1;
	public static final int LITE_SUBSCRIPTION_HAS_EXPIRED = 2;
	public static final int PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE = 3 ;
	public static final int PREMIUM_SUBSCRIPTION_HAS_EXPIRED = 4 ;
	
	static final String HUNTING_LITE_SUBSCR_NAME = "hunting_trial";
	
	static final String MARINELITE_SUBSCRTYPE = "marine_trial";
	
	
	
	public abstract AllowNetworkMapResult getAllowNetworkMap(AllowNetworkMapResult rslt) ;
	/**
	 * 
	 *  Returns how many states the user has a subscription for.
	 *  
	 */
	public abstract NumStatesAllowedResult getNumberOfAllowedStates(NumStatesAllowedResult rslt);

	/**
	 * 
	 * @return returns whether showing rate app button should be allowed or not
	 */
	public abstract boolean showPermanentRatingButton();
	public abstract boolean showPurchaseButton();
	/**
	 * Sentinel for an unlimited count; NumStatesAllowedResult carries the same fact in its
	 * separate infiniteAllowed flag.
	 */
	static final int INFINITE_STATES_ALLOWED = -1;


	// subscription validity states
	static final int ALL_SUBSCRIPTIONS_VALID = 1;
	static final int SOME_SUBSCRIPTIONS_EXPIRED = 2;
	static final int NO_SUBSCRIPTIONS_FOUND = 0;
	public abstract  String toString() ;
	public abstract boolean saveSubscribedStates(Vector subscribedStates) ;
	
	
	public abstract boolean addSubscriptionToDb(String subscrstype, long expdate,
			double paidToDate, int index);
	public abstract Vector getSubscribedStatesV() ;
	public abstract void clearSubs();
	
	public static SubscrDb getInstance() {
		if (_singleton == null) _singleton = new SubscrDbImpl();
		return _singleton;
	}

	/**
	 * Forwards to a static method, so this instance's own fields do not enter into the result.
	 */
	public short allowGpsFeature() {
		return SubscrDbImpl.allowGpsFeatureImpl();
		
	}

	public short allowGpsFeatureHunt() {
		return SubscrDbImpl.allowGpsFeatureImplHunt();
		
	}
	public int notificationTypeRequired(Vector availableSubs,Vector subscribedStates) {
		return SubscrDbImpl.notificationTypeRequiredImpl(availableSubs,subscribedStates);

	}
	public abstract void refreshSubs(Context cntxt);
	/**
	 * The cast holds because getInstance only ever creates SubscrDbImpl. A null or empty
	 * subscription list counts as missing, and only then is refreshSubs called.
	 */
	public static void refreshAvailableSubsIfMissing(Context cntxt) {
		SubscrDbImpl sdb = (SubscrDbImpl) SubscrDb.getInstance();
		Vector subs = sdb.getSubscriptionsV();
		boolean nosubs = subs == null || subs.size() == 0;
		if (nosubs) {
	        Log.d("mbgl" ,"Refreshing subs because none found\n");
			sdb.refreshSubs(cntxt);
		}
	}
	private static SubscrDb _singleton;
	
	/**
	 * Its constructor is package-private, so code outside this package cannot create one itself.
	 */
	public static class NumStatesAllowedResult {
		public int numStatesAllowed = 0;
		public boolean infiniteAllowed = false;
		NumStatesAllowedResult() {
			numStatesAllowed = 0;
			infiniteAllowed = false;
		}

	}

	/**
	 * A new result starts as not allowed with reason DisableAccessReasonNone, and
	 * getAllowNetworkMap is expected to fill it in.
	 */
	public static class AllowNetworkMapResult {
		public static final int DisableAccessReasonNone = -1;
	
		public static final int DisableLiteVersionExpired = 0;
		public static final int DisablePaidSubscriptionExpired = 1;
		
		public AllowNetworkMapResult() {
			allowed = false;
			disableReason = DisableAccessReasonNone;
		}
		public boolean allowed = false;
		public int disableReason = DisableAccessReasonNone;

	}
}
