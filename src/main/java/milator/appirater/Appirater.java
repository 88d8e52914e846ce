package milator.appirater;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.view.R;

/**
 * Rating-prompt logic. It counts launches and significant events per app version, keeps them
 * through SharedPreferences, and shows a rate/later/cancel dialog once every threshold in
 * RatingParamsDb is met. The counters live in the RaterStats singleton, so all instances share
 * them.
 */
public class Appirater {
	private Context mContext;
	private Dialog _dialog = null;

	public Appirater(Context context) {
		mContext = context;
		RaterStats.getInstance();
		// The version reset runs first so that loadSettings, which follows, can overwrite it with
		// stored values when any exist.
		reinitForNewVersion(-1);
		loadSettings();
	}
	public void appLaunched(boolean canPromptForReview)
	{
		incrementAndRate(canPromptForReview);
	}
	public boolean appEnteredForeground(boolean canPromptForReview)
	{
		return incrementAndRate(canPromptForReview);
	}
	public boolean userDidSignificantEvent(boolean canPromptforReview, int featureFlag)
	{
		return incrementSignificantEventAndRate(canPromptforReview, featureFlag);
	}
	/**
	 * The use count is raised before the check, so this launch counts toward USES_UNTIL_PROMPT.
	 * Returns true once showRatingAlert was called, even if that returned early because this app
	 * type may not prompt.
	 */
	private boolean incrementAndRate(boolean canPromptForReview)
	{
		incrementUseCount();
		if (canPromptForReview && ratingConditionsHaveBeenMet(false) && connectedToNetwork()){
			showRatingAlert();
			return true;
		}
		
		return false;
	}
	/**
	 * Same flow as incrementAndRate, but the significant-event count rises instead of the use
	 * count, and featureFlag is OR-ed into the features-used bitmask.
	 */
	private boolean incrementSignificantEventAndRate(boolean canPromptForReview, int featureFlag)
	{
		incrementSignificantEventCount(featureFlag);
		if (canPromptForReview && ratingConditionsHaveBeenMet(false) && connectedToNetwork()){
			showRatingAlert();
			return true;
		}
		
		return false;
	}
	/**
	 * Any exception counts as offline. The prompt needs an active connected network because the
	 * rate button opens a review URL.
	 */
	private boolean connectedToNetwork() {
		boolean retVal = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null){
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null && ni.isConnected()) {
					return true;
				}
				
			}
		}
		catch (Exception e){
			System.out.println("connectedToNetwork:"+e.toString());
			return false;
		} 
		return retVal;
	}
	private void showRatingAlert()
	{
        final Dialog rateDialog;
        
        // only some app types may prompt for a rating.
        if (AppType.canPromptForRatingsForThisApp() == false)
        	return;
        
		// Only one dialog is tracked in _dialog, so an earlier one is dismissed before the new one
		// replaces it.
		dismissExistingDialog();
        rateDialog = new Dialog(mContext);
        mContext.getResources();
        try {
            PackageManager pManager = mContext.getPackageManager();
            pManager.getApplicationLabel(
		              pManager.getApplicationInfo(mContext.getPackageName(), 0));
        }
        catch (Exception e){
                                  
        }

        RatingParamsDb prefs = RatingParamsDb.getInstance(mContext);    
        rateDialog.setTitle(prefs.APPIRATER_MESSAGE_TITLE());

        rateDialog.setContentView(R.layout.appirater);

        // set the message text of the dialog.
        TextView msg = (TextView)rateDialog.findViewById(R.id.appirater_message_area);
        msg.setText(prefs.APPIRATER_MESSAGE());

        //set the text and associated event handler for the rate button. 
        Button rateButton = (Button) rateDialog.findViewById(R.id.appirater_rate_button);
        rateButton.setText(prefs.APPIRATER_RATE_BUTTON());

        //set the text and associated handler for the rate later button
        Button rateLaterButton = (Button) rateDialog.findViewById(R.id.appirater_rate_later_button);
        rateLaterButton.setText(prefs.APPIRATER_RATE_LATER());

        //set the associated handler for the cancel button. 
        Button cancelButton = (Button) rateDialog.findViewById(R.id.appirater_cancel_button);

        // Rated is recorded only after startActivity returns. If no activity can open the URL, the
        // exception is swallowed, nothing is saved and the dialog stays open.
        rateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String reviewURL=""; 
                try {
                    reviewURL = AppType.getUrlToLaunchForReview();
                    Uri uri = Uri.parse(reviewURL);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(uri);
                    mContext.startActivity(marketIntent);
                    RaterStats.getInstance().mRatedCurrentVersion = true;
                    saveSettings();
                    send_analytics_stats();
                    rateDialog.dismiss();
                }
                catch (Exception e){
                	//do nothing
                }
            }
        });
        
        // Later: stamps the reminder date and counts one reminder. The prompt then waits
        // TIME_BEFORE_REMINDING days, and it stops once MAX_NUM_REMINDERS reminders have been
        // given.
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RaterStats.getInstance().mReminderRequestDate = new Date();
                RaterStats.getInstance().mNumRemindersGiven++;
                saveSettings();
                send_analytics_stats();
                rateDialog.dismiss();
            }
        });

        // Cancel: mDeclinedToRate blocks both the prompt and the permanent button for as long as
        // it stays set.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	RaterStats.getInstance().mDeclinedToRate = true;
                saveSettings();
                send_analytics_stats();
                rateDialog.dismiss();
            }
        }
                );

        rateDialog.show();
		// Kept so that OnActivityPause or the next prompt can dismiss it.
		_dialog = rateDialog;
	}
    /**
     * Dismiss failures are ignored, and _dialog is cleared either way.
     */
    private void dismissExistingDialog(){
    	if (_dialog != null){
    		try {
    			_dialog.dismiss();
    		}
    		catch (Exception e){
    			// don't report
    		}
    		_dialog = null;
    	}
    }
    /**
     * Call this from the host activity's pause so the dialog is not left open across it.
     */
    public void OnActivityPause()
    {
    	dismissExistingDialog();
    }
	/**
	 * Checks run in order, and the first one that fails returns false. With
	 * forMakingRateButtonVisibleCheck true, the reminder count and the reminder wait are skipped.
	 */
	private boolean ratingConditionsHaveBeenMet(boolean forMakingRateButtonVisibleCheck)
	{
		RatingParamsDb prefs = RatingParamsDb.getInstance(mContext);    			

		// get current date
		Date now = new Date();       
		
		// check days
		long timeSinceFirstLaunch = now.getTime() - RaterStats.getInstance().mFirstUseDate.getTime();
		// Example: DAYS_UNTIL_PROMPT of 1 gives 1*24*60*60*1000 = 86,400,000 ms.
		long timeUntilRate = prefs.DAYS_UNTIL_PROMPT() * 24 * 60 * 60 * 1000; // in ms.
		if (timeSinceFirstLaunch < timeUntilRate) {
			return false;
		}
		
		// check uses
		if (RaterStats.getInstance().mUseCount < prefs.USES_UNTIL_PROMPT())
			return false;

		// check significant events
		if (RaterStats.getInstance().mSignificantEventCount < prefs.SIG_EVENTS_UNTIL_PROMPT())
			return false;
		
		//if we're called as a check for just making the permanent button visible / invisible
		//ie. if forMakingRateButtonVisibleCheck is true, we ignore a few things like the reminder timeout, number of reminders
		//because it makes no sense to take those into account when making the permanent button visible/invisible
		
		if(!forMakingRateButtonVisibleCheck)
		{
			// check number of reminders given.
	        if (RaterStats.getInstance().mNumRemindersGiven >= prefs.MAX_NUM_REMINDERS()) {
				return false;
			}
		}

		// check if declined to rate
		if (RaterStats.getInstance().mDeclinedToRate) {
			return false;
		}
		
		// check if rated for current version
		if (RaterStats.getInstance().mRatedCurrentVersion)
			return false;

		// At least MINIMUM_NUMBER_OF_DOWNLOADED_MAPS maps must also be on the device.
		if (MapDb.getInstance().numDownloadedMaps() < prefs.MINIMUM_NUMBER_OF_DOWNLOADED_MAPS())
			return false;
         
		if (forMakingRateButtonVisibleCheck == false)
		{
			//don't check for the reminder timeout for the permanent rating button.
			//check for the reminder/rate later timeout.
			if(RaterStats.getInstance().mReminderRequestDate != null) {
				long timeSinceReminderRequest = now.getTime() - RaterStats.getInstance().mReminderRequestDate.getTime();
				long reminderWait = prefs.TIME_BEFORE_REMINDING() * 24 * 60 * 60 * 1000; // in ms.
				if (timeSinceReminderRequest < reminderWait) {
					return false;
				}
			}
		}

		return true;
	}
	        
	private void reinitForNewVersion(int packageVersionCode)
	{
		RaterStats.getInstance().reinitForNewVersion(packageVersionCode);
	}
	
	/**
	 * Reads the installed versionCode, which stays -1 if the package lookup fails. A stored
	 * version of -1 means none has been recorded, so the current one is adopted. On a version
	 * change the stats are reinitialised and this launch is not counted. Otherwise the first-use
	 * date is set once and the use count grows. Every call saves.
	 */
	private void incrementUseCount() {
		// get the app's version.
		int packageVersionCode = -1;
		try {
	        PackageManager pManager = mContext.getPackageManager();
	        PackageInfo pInfo = pManager.getPackageInfo(mContext.getPackageName(), 0);
	        packageVersionCode = pInfo.versionCode;
		}
		catch (NameNotFoundException ex){
			//nothing
		}
		
		// get the version number stored in the default file
		if (RaterStats.getInstance().mCurrentVersion == -1)
			RaterStats.getInstance().mCurrentVersion = packageVersionCode;
		
		// check if the first use date has been set. if not, set it.
		if (RaterStats.getInstance().mCurrentVersion == packageVersionCode) {
			if(RaterStats.getInstance().mFirstUseDate == null) {
				RaterStats.getInstance().mFirstUseDate = new Date();					
			}

			RaterStats.getInstance().mUseCount++;
		} else{
			reinitForNewVersion(packageVersionCode);
		}
		saveSettings();
	}

	/**
	 * Works like incrementUseCount, but on a version change the count restarts at 1 so the event
	 * that triggered it still counts. The feature flag is OR-ed in on both paths.
	 */
	private void incrementSignificantEventCount(int featureFlag) 
	{
		// get the app's version.
		int packageVersionCode = -1;
		try {
	        PackageManager pManager = mContext.getPackageManager();
	        PackageInfo pInfo = pManager.getPackageInfo(mContext.getPackageName(), 0);
	        packageVersionCode = pInfo.versionCode;
		}
		catch (NameNotFoundException ex){
			//nothing
		}
		
		// get the version number stored in the default file
		if (RaterStats.getInstance().mCurrentVersion == -1)
			RaterStats.getInstance().mCurrentVersion = packageVersionCode;
		
		// check if the first use date has been set. if not, set it.
		if (RaterStats.getInstance().mCurrentVersion != packageVersionCode){
			reinitForNewVersion(packageVersionCode);
			RaterStats.getInstance().mSignificantEventCount = 1;
		} else {
			if(RaterStats.getInstance().mFirstUseDate == null) {
				RaterStats.getInstance().mFirstUseDate = new Date();					
			}

			RaterStats.getInstance().mSignificantEventCount++;
		}
		
		RaterStats.getInstance().mFeaturesUsed = RaterStats.getInstance().mFeaturesUsed | featureFlag;
		
		saveSettings();
	}

	private String getFileNameForRatingPrefs()
	{
		// The preferences file is per package: "<packageName>_rate".
		return mContext.getPackageName() + "_rate";
	}
	
	// Load all rating settings into memory.
	private void loadSettings() {
		// The main fields load only when "fud" exists. saveSettings always writes it, as -1 when
		// unset, so its presence means a save has happened. -1 marks a null date. "pnd" and "upd"
		// are read on their own. Any read error leaves memory as it was.
		try {
			mContext.getResources();
			SharedPreferences prefs = mContext.getSharedPreferences(getFileNameForRatingPrefs(), Context.MODE_PRIVATE);

			if (prefs.contains("fud")){ //fud is firstUseDate.
				long timestamp =  prefs.getLong("fud", -1);
				if (-1 != timestamp)
					RaterStats.getInstance().mFirstUseDate = new Date(timestamp);
				timestamp =  prefs.getLong("rrd",-1);
				if (-1 != timestamp)
					RaterStats.getInstance().mReminderRequestDate = new Date(timestamp);
				
				RaterStats.getInstance().mUseCount = prefs.getInt("ucm", 0);  //ucm = Use Count
				RaterStats.getInstance().mSignificantEventCount = prefs.getInt("sec", 0); //sec = signif event count
				RaterStats.getInstance().mCurrentVersion = prefs.getInt("acv", 0);            // acv: appversion
				RaterStats.getInstance().mRatedCurrentVersion = prefs.getBoolean("rcv", false); //rcv: rated cur version
				RaterStats.getInstance().mDeclinedToRate = prefs.getBoolean("dtr", false);    //dtr: Declined to rate
				RaterStats.getInstance().mFeaturesUsed = prefs.getInt("afu", 0); // afu: appfeaturesused.
				RaterStats.getInstance().mNumRemindersGiven = prefs.getInt("nrg", 0); // nrg: numremindersgiven.
			}
			if (prefs.contains("pnd")){ //pnd is periodicNotificationShownDate
				long timestamp = prefs.getLong("pnd", -1); 
				if (-1 != timestamp)
					RaterStats.getInstance().mLastPeriodicNotifDate = new Date(timestamp);
			}
			if (prefs.contains("upd")) { // upd is upgradeNotificationShownDate
				long timestamp = prefs.getLong("upd", -1);
				if(-1 != timestamp)
					RaterStats.getInstance().mLastUpgradePromptDate = new Date(timestamp);
			}
		}
		catch (Exception ex){
			//nothing for now. 
		}
	}
	// write out in-memory rating settings to file.
	private void saveSettings()
	{
		// Writes every field, with null dates as -1, and commit() writes synchronously. Failures
		// are ignored, so the in-memory state can run ahead of the file.
		try {        
			mContext.getResources();
			SharedPreferences prefs = mContext.getSharedPreferences(getFileNameForRatingPrefs(), Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putLong("fud", RaterStats.getInstance().mFirstUseDate!= null ? (RaterStats.getInstance().mFirstUseDate.getTime()):-1);
			prefsEditor.putLong("rrd", RaterStats.getInstance().mReminderRequestDate!=null ? (RaterStats.getInstance().mReminderRequestDate.getTime()):-1);
			prefsEditor.putLong("pnd", RaterStats.getInstance().mLastPeriodicNotifDate != null ? (RaterStats.getInstance().mLastPeriodicNotifDate.getTime()):-1);
			prefsEditor.putLong("upd", RaterStats.getInstance().mLastUpgradePromptDate != null ? (RaterStats.getInstance().mLastUpgradePromptDate.getTime()):-1);            
			prefsEditor.putInt("ucm", RaterStats.getInstance().mUseCount);
			prefsEditor.putInt("sec", RaterStats.getInstance().mSignificantEventCount);
			prefsEditor.putInt("acv", RaterStats.getInstance().mCurrentVersion);
			prefsEditor.putBoolean("rcv", RaterStats.getInstance().mRatedCurrentVersion);
			prefsEditor.putBoolean("dtr", RaterStats.getInstance().mDeclinedToRate);
			prefsEditor.putInt("afu", RaterStats.getInstance().mFeaturesUsed);
			prefsEditor.putInt("nrg",RaterStats.getInstance().mNumRemindersGiven);

			prefsEditor.commit();
		}
		catch (Exception ex){
			//nothing for now. 
		}		
	}

	private boolean hasUserRatedCurrentVersion()
	{
		return RaterStats.getInstance().mRatedCurrentVersion;
	}
	private Vector getKeyValueArray()
	{
		return RaterStats.getInstance().getKeyValueArray();
	}
    /**
     * Stats go out on a new thread so the network work stays off the caller's thread. One thread
     * is started per button click.
     */
    private void send_analytics_stats() {
        //run this in a background thread. 
        Vector keyValues = getKeyValueArray();
        
        SendAppRateStats sendStatsOp = new SendAppRateStats(keyValues);
        new Thread(sendStatsOp).start();
    }
	public void userClickedOnPermanentRatemeButton() 
    {
    	showRatingAlert();
    }
	/**
	 * Needs the subscription setting, no rating for this version, and the thresholds with the
	 * reminder checks skipped.
	 */
	public boolean makePermanentRatingButtonVisible() 
    {
    	//check whether the prefs allow us to show the permanent rating button
    	if (SubscrDb.getInstance().showPermanentRatingButton() == false)
    		return false;
    	
    	//we don't show the permanent button if the user has rated the current version
    	if (hasUserRatedCurrentVersion())
    		return false;
    	
    	//we don't show the button if rating conditions have not been met.  
    	if (ratingConditionsHaveBeenMet(true) == false) //true: only want to check for things relevant for making the rate button visible
    		return false;
    	
    	return true;
    }
    public boolean hasPeriodicNotificationWaitTimeExpired()
    {
    	/*
    	 * OK to show the notification if the periodicNotificationShownDate == null
    	 * or if the time since the periodicNotificationShownDate > the default timeframe
    	 */
    	if (null == RaterStats.getInstance().mLastPeriodicNotifDate)
    		return true;
    	Date now = new Date();
    	// Example: 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE. The day
    	// constants are long, so this product is computed in long arithmetic.
    	return((now.getTime() - RaterStats.getInstance().mLastPeriodicNotifDate.getTime()) >= DAYS_FOR_PERIODIC_NOTIF * 24 * 60 * 60 * 1000);
    }
    public boolean hasUpgradePromptWaitTimeExpired()
    {
        if (null == RaterStats.getInstance().mLastUpgradePromptDate)
                return true;
        Date now = new Date();
        return((now.getTime()-RaterStats.getInstance().mLastUpgradePromptDate.getTime()) >= DAYS_FOR_UPGRADE_PROMPT * 24 * 60 * 60 * 1000);
    }
    /**
     * timestamp is in epoch milliseconds and is saved at once.
     */
    public void setPeriodicNotificationShownTime(long timestamp) 
    {
    	RaterStats.getInstance().mLastPeriodicNotifDate = new Date(timestamp);
    	saveSettings();
    }
    public void setUpgradePromptShownTime(long timestamp) 
    {
    	RaterStats.getInstance().mLastUpgradePromptDate = new Date(timestamp);
    	saveSettings();
    }

    //resets the stored rating stats for the installed version.
    public static void clearRatingsDatabase(Context context)
    {
    	// The constructor loads the stored stats. Reinitialising for the installed version and
    	// saving then overwrites them in the file.
    	Appirater appirater = new Appirater(context);
    	int packageVersionCode = -1;
		try {
	        PackageManager pManager = context.getPackageManager();
	        PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
			packageVersionCode = pInfo.versionCode;
		}
		catch (NameNotFoundException ex){
			//nothing
		}
		appirater.reinitForNewVersion(packageVersionCode);
		appirater.saveSettings();
    }
    public static String getUpdateEventUrl(Context context)
    {
    	// Returns "" when building the URL fails.
    	Appirater appirater = new Appirater(context);
    	try {
	    	Vector keyValues = appirater.getKeyValueArray();
	    	return (RestUrls.getInstance().getSendAppRateStatsUrl(keyValues));
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return "";
    }
    private static final boolean DEBUG = false;
    // num days to wait before the upgrade prompt is shown again
    private final static long DAYS_FOR_UPGRADE_PROMPT = 20;
    // num days to wait for subsequent issuance of the periodic notification
    private final static long DAYS_FOR_PERIODIC_NOTIF = 30;
}
