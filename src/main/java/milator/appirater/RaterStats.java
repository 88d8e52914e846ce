/*
 * Keeps one shared set of usage and rating-prompt counters and turns it into ordered string
 * key/value pairs for storage. getInstance lazily builds the single instance, and its constructor
 * starts at version -1 through reinitForNewVersion. getKeyValueArray then flattens the dates,
 * counts, booleans and feature bit mask into Pair entries under short fixed keys.
 * getPreCreatedKeyValueArray does the same, but only if that instance already exists.
 */
package milator.appirater;

import java.util.Date;
import java.util.Vector;

import milator.util.Pair;

//collects stats and maintains state for the rater
class RaterStats
{
	/**
	 * Created on the first getInstance call and null until then, which getPreCreatedKeyValueArray
	 * relies on.
	 */
	private static RaterStats s_raterStats = null;

	Date mFirstUseDate;
	int mUseCount;
	int mSignificantEventCount;
	int mCurrentVersion;
	boolean mRatedCurrentVersion;
	boolean mDeclinedToRate;
	Date mReminderRequestDate;
	Date mLastUpgradePromptDate;
	Date mLastPeriodicNotifDate;
	// bit mask of FeatureFlag values
	int mFeaturesUsed;
	int mNumRemindersGiven;

	//anything to be reset on a new release goes in here
	void reinitForNewVersion(int currentVersion) {
		// Restarts every counter for the given version: first use becomes now, the use count
		// starts at 1 so the current run counts, and all prompt dates and feature bits are
		// cleared.
		mCurrentVersion = currentVersion;

		mFirstUseDate = new Date();
		mUseCount = 1;
		mSignificantEventCount = 0;
		mRatedCurrentVersion = false;
		mDeclinedToRate = false;
		mReminderRequestDate = null;
		mFeaturesUsed = FeatureFlag.NO_FEATURES;
		mNumRemindersGiven = 0;
		mLastPeriodicNotifDate = null;
		mLastUpgradePromptDate = null;
	}
	
	RaterStats() {
		// Starts with version -1 and fresh counters; a caller must pass a real version to
		// reinitForNewVersion to replace it.
		reinitForNewVersion(-1);
	}
	
	static RaterStats getInstance() {
		if (s_raterStats == null) {
			s_raterStats = new RaterStats();
		}
		return s_raterStats;
	}
	
	final static String APPIRATER_FIRST_USE_DATE = "fud";
	final static String APPIRATER_REMINDER_REQUEST_DATE = "rrd";
	final static String APPIRATER_PERIODIC_NOTIF_DATE = "pnd";
	final static String APPIRATER_UPGRADE_PROMPT_DATE = "upd";
	final static String APPIRATER_USE_COUNT = "ucm";
	final static String APPIRATER_SIG_EVENT_COUNT = "sec";
	final static String APPIRATER_CURRENT_VERSION = "acv";
	final static String APPIRATER_RATED_CURRENT_VERSION = "rcv";
	final static String APPIRATER_DECLINED_TO_RATE = "dtr";
	final static String APPIRATER_FEATURES_USED = "afu"; //bitwise fields
	final static String APPIRATER_NUM_REMINDERS_GIVEN = "nrg";
	/**
	 * Returns a new Vector of Pairs in a fixed order: four dates, the use and event counts, the
	 * version, two flags, one pair per set feature bit, and last the reminder count.
	 */
	public Vector getKeyValueArray() {
		Vector kva = new Vector();
		String dateStr;

		// A null date is written as an empty string rather than left out, so each of the four date
		// keys is always present.
		if (mFirstUseDate != null) {
			dateStr = mFirstUseDate.toString();
		} else {
			dateStr = "";
		}
		kva.addElement(new Pair(APPIRATER_FIRST_USE_DATE, dateStr));
		
		if (mReminderRequestDate != null) {
			dateStr = mReminderRequestDate.toString();
		} else {
			dateStr = "";
		}
		kva.addElement(new Pair(APPIRATER_REMINDER_REQUEST_DATE, dateStr));
		
		if (mLastPeriodicNotifDate != null) {
			dateStr = mLastPeriodicNotifDate.toString();
		} else {
			dateStr = "";
		}
		kva.addElement(new Pair(APPIRATER_PERIODIC_NOTIF_DATE, dateStr));

		if (mLastUpgradePromptDate != null) {
			dateStr = mLastUpgradePromptDate.toString();
		} else {
			dateStr = "";
		}
		kva.addElement(new Pair(APPIRATER_UPGRADE_PROMPT_DATE, dateStr));
		
		// Numbers are written as decimal text, e.g. a use count of 12 becomes "12".
		kva.addElement(new Pair(APPIRATER_USE_COUNT, "" + mUseCount));
		kva.addElement(new Pair(APPIRATER_SIG_EVENT_COUNT, "" + mSignificantEventCount));
		kva.addElement(new Pair(APPIRATER_CURRENT_VERSION, "" + mCurrentVersion));
		// Booleans are encoded as "1" or "0".
		kva.addElement(new Pair(APPIRATER_RATED_CURRENT_VERSION, (mRatedCurrentVersion) ? "1" : "0"));
		kva.addElement(new Pair(APPIRATER_DECLINED_TO_RATE, (mDeclinedToRate) ? "1" : "0"));
		//now for each feature apply mask
		if ((mFeaturesUsed & FeatureFlag.AUTO_FOLLOW) == FeatureFlag.AUTO_FOLLOW) {
			// Feature keys appear only for set bits: a mask of 5 (1|4) yields af then gi, and no
			// pair for the other flags.
			kva.addElement(new Pair(AUTO_FOLLOW_KEY, "1"));
		}
		if ((mFeaturesUsed & FeatureFlag.RECORD) == FeatureFlag.RECORD) {
			kva.addElement(new Pair(RECORD_KEY, "1"));
		}
		if ((mFeaturesUsed & FeatureFlag.GPX_IMPORT) == FeatureFlag.GPX_IMPORT) {
			kva.addElement(new Pair(GPX_IMPORT_KEY, "1"));
		}
		if ((mFeaturesUsed & FeatureFlag.SAVE_MANUAL_ROUTE) == FeatureFlag.SAVE_MANUAL_ROUTE) {
			kva.addElement(new Pair(SAVE_MANUAL_ROUTE_KEY, "1"));
		}
		if ((mFeaturesUsed & FeatureFlag.VIEW_POIS) == FeatureFlag.VIEW_POIS) {
			kva.addElement(new Pair(VIEW_POIS_KEY, "1"));
		}
		if ((mFeaturesUsed & FeatureFlag.MY_LOCATION) == FeatureFlag.MY_LOCATION) {
			kva.addElement(new Pair(MY_LOCATION_KEY, "1"));
		}
		if ((mFeaturesUsed & FeatureFlag.ADD_NEW_WAYPOINT) == FeatureFlag.ADD_NEW_WAYPOINT) {
			kva.addElement(new Pair(ADD_NEW_WAYPOINT_KEY, "1"));
		}
		
		kva.addElement(new Pair(APPIRATER_NUM_REMINDERS_GIVEN, "" + mNumRemindersGiven));
		return kva;		
	}
	
	private static String GPX_IMPORT_KEY = "gi";
	private static String AUTO_FOLLOW_KEY = "af";
	private static String  RECORD_KEY = "re";
	private static String  SAVE_MANUAL_ROUTE_KEY = "sm";
	private static String  VIEW_POIS_KEY = "vp";
	private static String  MY_LOCATION_KEY = "ml";
	private static String  ADD_NEW_WAYPOINT_KEY = "wp";

	/**
	 * Unlike getInstance this never creates the instance, returning null if none was made yet.
	 */
	static Vector getPreCreatedKeyValueArray() {
		return (s_raterStats == null) ? null : s_raterStats.getKeyValueArray(); 
	}

}
