/*
 * Runs a bound Android service that keeps a foreground notification while it listens to the shared
 * NMEA connection manager. Non-AIS sentences are folded into one static instruments record, and
 * AIS messages go into two bounded, insertion-ordered caches keyed by the decimal user id.
 * startAis prepares the notification and the wake and multicast locks, then registers as listener;
 * stopAis undoes this and stops the service. Connection callbacks move the notification between
 * CONNECTING and CONNECTED. Each reader heartbeat replays state to a newly registered UI listener
 * and periodically re-reports targets past the lost threshold.
 */
package milator.aissupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import dk.dma.ais.message.AisMessage;

import java.util.LinkedHashMap;
import java.util.Vector;

import net.sf.marineapi.nmea.sentence.Sentence;

import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;
import milator.util.NotificationUtil;
import milator.util.Pair;
import milator.view.R;

public class NmeaInstrumentsService extends ServiceCommon implements NmeaConnectionManager.NmeaConnectionManagerDelegate {
  /**
   * One id is used for the foreground start, later notify calls and the final cancel, so each
   * status change replaces the same notification instead of adding one.
   */
  private static final int MY_NOTIF_ID = 6;
  private NotificationManager mNM;
  private final IBinder mBinder = new LocalBinder();
  private String mChannelId = null;
  
  //To keep multicast UDP connections alive.
  private WifiManager.MulticastLock _multicastLock = null;
  private String NMEA_MCLOCK_TAG = "nmea_mclock";
  
  //Threaded reader for NMEA Instruments
  NmeaConnectionManager _reader = null;

  //Has it successfully connected to the server yet?
  private boolean _lockedToServer = false;  
  //How many successive connection errors?
  private int _connectingErrorCount = 0;  
  //Members whose access is affected by NMEA Instruments thread
  private static boolean _started = false;
  /**
   * True between actionsBeforeThreadStart and actionsOnThreadFinish, and kept apart from _started,
   * which only records startAis and stopAis requests.
   */
  private static boolean _serviceStarted = false;
  
  /**
   * Gates handleAisMessage: it is set true after the listener is registered and false before
   * removal, so AIS messages arriving during shutdown do not refill the caches.
   */
  private boolean _callbacksEnabled = false;
  
  //Set when a UI listener is registered, so that the next reader heartbeat
  //sends it the current instruments data and all known targets.
  private static boolean _issueUpdatedCallbackForAllTargets = false;
  /**
   * Callbacks copy this into a local before the null check, so a listener cleared by another
   * thread between check and call cannot cause a null dereference.
   */
  private static NmeaInstrumentsUIListener _listener = null;
  
  
  @Override
  public void onCreate() {
    super.onCreate();       
  }  

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  /**
   * Lets in-process clients bound through onBind call the service instance directly.
   */
  public class LocalBinder extends Binder {
    public NmeaInstrumentsService getService() {
        return NmeaInstrumentsService.this;
    }
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
  
  private void createNotifcationChannelifNecessary() {
    if (mChannelId == null)
      mChannelId = NotificationUtil.createNotificationChannelNmea(this);
  }
  
  /**
   * Tapping the notification opens HelloActivity with mode "mm" and empty key and name. The
   * channel is created lazily on the first build, and the notification is ongoing, so the user
   * cannot swipe it away.
   */
  Notification getNotification(String tickerText, String contentTitle, String contentText) {
    createNotifcationChannelifNecessary();
    Intent resultIntent = new Intent(this, HelloActivity.class);
    resultIntent.putExtra("mode", "mm");
    resultIntent.putExtra("key", "");
    resultIntent.putExtra("name", "");
    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent
        ,NotificationUtil.addImmutabilityFlag(0) );
    
    final NotificationCompat.Builder builder = new NotificationCompat.Builder( this, mChannelId );
    builder.setSmallIcon(R.drawable.berryski_icon_notif);
    builder.setTicker(tickerText);
    builder.setContentTitle(contentTitle);
    builder.setContentText(contentText);
    builder.setContentIntent(resultPendingIntent);
    builder.setOngoing(true);
    builder.setColor(0xFF1F75FE);

    return builder.getNotification();    
  }
  
  
  private void showNotification(String tickerText, String contentTitle, String contentText) {    
    final Notification notification = getNotification(tickerText, contentTitle, contentText);
    // mNM is assigned only in actionsBeforeThreadStart, so this requires startAis to have run
    // first.
    mNM.notify(MY_NOTIF_ID, notification);
  }
 
  
  public static boolean getServiceStarted() { return _serviceStarted; }  
  public static void setServiceStarted(boolean b) { _serviceStarted = b; }
  
  /**
   * Only the UDP link type needs the lock, because it lets the Wi-Fi interface receive multicast
   * packets.
   */
  private boolean needMulticastLock() {
    return ( TrackStorePreferences.getInstance().getNmeaLinkType() == NmeaConnectionConsts.LINK_TYPE_UDP );
  }
  
  private void acquireMulticastLock() {
    if ( !needMulticastLock() ) {
      Dbg.println("NMEA:MulticastLock not needed.");
      return;
    }
    // Any earlier lock is released first, so repeated starts never leave an older lock held.
    releaseMulticastLock();
    WifiManager wifi = (WifiManager) getApplicationContext().
        getSystemService(Context.WIFI_SERVICE);
    _multicastLock = wifi.createMulticastLock(NMEA_MCLOCK_TAG);
    // Without reference counting, the single release in releaseMulticastLock frees the lock
    // however many times acquire ran.
    _multicastLock.setReferenceCounted(false);
    _multicastLock.acquire();
    Dbg.println("NMEA:MulticastLock acquired.");    
  }
  
  private void releaseMulticastLock() {
    if ( _multicastLock != null ) {
      _multicastLock.release();
      _multicastLock = null;
    }
  }
  
  /**
   * Callbacks are disabled inside stopAisReader before the caches are cleared, so late AIS
   * messages cannot repopulate them. The cleanup after stopSelf still runs within this call.
   */
  private void actionsOnThreadFinish(boolean shouldStopService) {
    _lockedToServer = false;      
    _connectingErrorCount = 0;      
    setServiceStarted(false);
    stopAisReader();
    if (shouldStopService) {
      NmeaInstrumentsService.this.stopSelf();
    }
    clearCachedMessages();
    stopForegroundCompat(MY_NOTIF_ID);
    mNM.cancel(MY_NOTIF_ID);
    releaseAllLocks();
    releaseMulticastLock();
  }
  
  /**
   * mNM must be set before updateLockedToServerNotification below, which posts through it.
   * Counters are reset so errors from a previous session do not carry over.
   */
  private void actionsBeforeThreadStart() {
    mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    prepareForeGroundCompat();
    String ticker = "NMEA Instruments";
    String contentTitle = "CONNECTING";
    String contentText = "Connecting to NMEA Instruments...";
    startForegroundCompat(MY_NOTIF_ID, getNotification(ticker,contentTitle,contentText));
    _lockedToServer = false;
    _connectingErrorCount = 0;
    updateLockedToServerNotification();
    setServiceStarted(true);
    _nonAisData.reinit();
    acquireAllLocks();
    acquireMulticastLock();    
  }
  
  /**
   * The reader listener is registered last, so any callback it delivers finds the notification
   * manager and locks already set up.
   */
  public void startAis() {
    setNmeaInstrumentsOn(true);
    actionsBeforeThreadStart();
    startAisConnection();
  }
  
  public void stopAis() {
    setNmeaInstrumentsOn(false);
    actionsOnThreadFinish(true);
    return;
  }  
  
  private static void setNmeaInstrumentsOn(boolean value) {
    _started = value;
  }
  
  public static boolean getNmeaInstrumentsOn() {
    return _started;
  }
  
  /**
   * A non-null listener arms a one-time replay on the next heartbeat. Passing null only detaches
   * the listener and leaves the flag as it was.
   */
  static void setNmeaInstrumentsUIListener(NmeaInstrumentsUIListener listener) {
    if (listener != null)
      _issueUpdatedCallbackForAllTargets = true;
    _listener = listener;
  }
  
  private void issueUpdatedCallbackForAllTargetsIfNecesary() {
    // The flag is cleared before replaying, so each registration triggers at most one full replay,
    // sending instruments data first and then every cached target.
    if ( !_issueUpdatedCallbackForAllTargets ) 
      return;
    _issueUpdatedCallbackForAllTargets = false;
    NmeaInstrumentsUIListener listener = _listener;
    if ( listener != null ) {
      RawInstrumentsData instrumentsData = _nonAisData;
      if ( instrumentsData != null)
        listener.nonAisInstrumentsData( instrumentsData );
    }
    if ( ( _aisTargetsOnMap == null ) || ( listener == null ) )
      return;
    try {
      long tooOldTargetThreshold = getTooOldTargetThresholdInMillis();      
      for ( String userId : _aisTargetsOnMap.keySet() ) {
        AisTargetOverlay target = _aisTargetsOnMap.get( userId );
        long updateTime = target.lastUpdateTime;        
        long timelapsed = System.currentTimeMillis() - updateTime;
        // With a 10 minute threshold (600000 ms), a target last updated exactly 600000 ms ago
        // already counts as lost, since the test is >=.
        boolean isLost = timelapsed >= tooOldTargetThreshold;
        listener.targetAddedOrUpdated(userId, target.aisMessage, updateTime, isLost);
      }
    } catch ( Exception exp ) {
      Dbg.println( "Exception during identificationloop." + exp.toString() );
    }    
  }

  private void startAisConnection() {
    // Repeated calls return early, so the service never registers twice with the shared manager.
    if (_reader != null) {
      Dbg.println("Already connected to AIS Server.");
      return;
    }
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    String hostName = prefs.getAisHostName();
    int port = prefs.getAisPort();
    _reader = NmeaConnectionManager.getInstance();
    _reader.addListener(this);
    setEnableCallbacks( true );
  }

  @Override
  public void connectionError(boolean fatal, String msg) {
    // A fatal error runs the full stopAis shutdown, which resets the error count to 0, so the
    // increment below leaves it at 1.
    if ( fatal ) {
      // A fatal error stops the whole service. The error is still counted and forwarded to the
      // listener afterwards.
      stopAis();
    }
    if (_lockedToServer) {
      _lockedToServer = false;
    }
    _connectingErrorCount++;
    // The notification falls back to CONNECTING only from the third consecutive error. After one
    // or two errors it still reads CONNECTED, although _lockedToServer is already false.
    if (_connectingErrorCount >= 3) updateLockedToServerNotification();
    NmeaInstrumentsUIListener listener = _listener;
    if (listener != null) {
      listener.connectionError( fatal, msg );
    }    
  }
  
  @Override
  public void connectionSuccessful(boolean firstConnectionSuccessful) {
    NmeaInstrumentsUIListener listener = _listener;
    if (listener != null) {
      listener.connectionSuccessful( firstConnectionSuccessful );
    }
    // The notification is rebuilt only on the transition into the connected state, not on every
    // successful reconnect.
    if ( !_lockedToServer ) {
      _lockedToServer = true;
      updateLockedToServerNotification();
    }
    _connectingErrorCount = 0;
  }
  
  @Override
  public void readerIsAlive() {
    issueUpdatedCallbackForAllTargetsIfNecesary();
    identifyOldTargetsIfNecessary();
  }
  
  private void updateLockedToServerNotification() {    
    if ( !_lockedToServer ) {
      showNotification("CONNECTING TO NMEA Instruments", "CONNECTING", 
          "Connecting to NMEA Instruments...");        
    } else {
      showNotification("CONNECTED TO NMEA Instruments", "CONNECTED", 
          "Connected to NMEA Instruments...");
    }
  }

  /**
   * 
   * Except AIS, all other instruments data originate from NMEA Connection manager.
   * Every time NMEA Connection Manager receives a non-AIS msg (e.g. BWC / HDG etc)
   * it informs via this callback.
   */
  
  private static RawInstrumentsData _nonAisData = new RawInstrumentsData();
  static void copyRawInstrumentsData(OnMapsScreenInstrumentsData onmapsInstrumentsData) {
    // Copies the current record into the caller's object rather than handing out the shared
    // instance.
    if (_nonAisData != null)
      _nonAisData.copyData(onmapsInstrumentsData);
  }
  
  
  @Override
  public void handleNonAisMessage(Sentence sentence) {
    boolean dataChanged = _nonAisData.handleNonAisMessage( sentence );
    // The listener is notified only when the record reports that a field actually changed.
    if (dataChanged) {
      NmeaInstrumentsUIListener listener = _listener;
      if (listener != null) 
        listener.nonAisInstrumentsData( _nonAisData );      
    }  
  }
  
  static public double getWindDirection() {
    return _nonAisData._windDirectionTrue;
  }
  
  /**
   * 
   * All AIS related functions here.
   */
  
  //Static info of AIS targets keyed by MMSI, and all AIS targets currently on the map.
  //The map includes targets not updated within the AIS target lost threshold;
  //those are reported to the UI as lost.
  private static LinkedHashMap<String, AisTargetStaticInfo> _aisTargetsStaticInfoMap = 
       new LinkedHashMap<String, AisTargetStaticInfo>();
  /**
   * The static-info cap is twice the position cap, so details stay available for targets evicted
   * from the map.
   */
  private static int MAX_STATIC_INFO_TO_TRACK = 1500;
  private int MAX_TARGETS_TO_TRACK = 750;
  private static LinkedHashMap<String, AisTargetOverlay> _aisTargetsOnMap = 
       new LinkedHashMap<String, AisTargetOverlay>();  
  
  private void stopAisReader() {
    try {
      setEnableCallbacks( false );
      // Exceptions are swallowed here, including the one from a null _reader when stopAis runs
      // without a prior startAis.
      _reader.removeListener( this );
    } catch ( Exception exp ) {      
    }
    _reader = null;
  }
  
  private void setEnableCallbacks(boolean value) {
    _callbacksEnabled = value;
  }
  
  @Override
  public void handleAisMessage(AisMessage aisMessage) { 
    if ( !_callbacksEnabled ) return;
    addAisTargetToOverlay( aisMessage );
  }
    
  private void updateStaticInfo( AisMessage aisMessage ) {
    // Static info is updated for every message, including those without a position. If the factory
    // returns null, nothing is stored for a new id.
    String userIdStr = "" + aisMessage.getUserId();
    if ( _aisTargetsStaticInfoMap.containsKey( userIdStr ) ) {
      _aisTargetsStaticInfoMap.get( userIdStr ).updateFromAisMessage( aisMessage );
    } else {
      AisTargetStaticInfo staticInfo = 
          AisTargetStaticInfo.AisTargetStaticInfoFromAisMessage( aisMessage );
      if (staticInfo != null) {
        _aisTargetsStaticInfoMap.put( userIdStr, staticInfo );
      }
    }
    // At most one entry is evicted per call, namely the first key. Updating an existing entry in
    // place does not reorder it, so the entry added earliest goes first. Example: 1501 entries
    // shrink to 1500.
    if ( _aisTargetsStaticInfoMap.size() > MAX_STATIC_INFO_TO_TRACK ) {
      try {
        String mmsi = _aisTargetsStaticInfoMap.keySet().iterator().next();
        _aisTargetsStaticInfoMap.remove( mmsi );
      } catch ( Exception exp ) {
        Dbg.println("AIS Static Info Illegal State:" + exp.toString());
      }
    }
  }
  
  /**
   * This function describes the policy for AIS target getting added and removal
   * from the cache. 
   * If the total number of targets on the map exceeds MAX_TARGETS_TO_TRACK,
   * the oldest target is removed from the cache and the UI is told via
   * targetRemovedDueToOverflow.
   * 
   * @param message
   */
  private void addAisTargetToOverlay(AisMessage message) {
    updateStaticInfo( message );
    // Messages without a valid position update static info only and never appear on the map.
    if ( message.getValidPosition() == null ) return;
    targetAddedOrUpdated( ""+message.getUserId(), message, System.currentTimeMillis(), false );
    identifyOldTargetsIfNecessary();
    // Because put on an existing key keeps its insertion position, the evicted entry is the target
    // first added, not the one updated least recently. Example: 751 entries drop back to 750.
    if (_aisTargetsOnMap.size() > MAX_TARGETS_TO_TRACK) {
      try {
        String mmsi = _aisTargetsOnMap.keySet().iterator().next();
        if (mmsi != null)
          targetRemovedDueToOverflow(mmsi);
      } catch ( Exception exp ) {        
        Dbg.println("AIS Cache Illegal State:" + exp.toString());
      }
    }    
    printTablesSize();
  }

  private void printTablesSize() {
    Dbg.println("AIS MAP SIZE =" + _aisTargetsOnMap.size() + ", STATIC SIZE=" + _aisTargetsStaticInfoMap.size());
  }
  
  private void targetAddedOrUpdated( String userIdStr, AisMessage aisMessage, long lastUpdateTime,
                                     boolean lost ) {
    // The position check repeats here because identifyTooOldTargets also calls this method.
    if ( aisMessage.getValidPosition() == null ) return;
    // Each call stores a fresh overlay carrying the given update time. A target re-marked lost
    // therefore keeps its old time and stays lost until a new message arrives.
    AisTargetOverlay target = new AisTargetOverlay(aisMessage,0,lastUpdateTime);
    int oldSz = _aisTargetsOnMap.size();
    _aisTargetsOnMap.put( userIdStr, target );
    NmeaInstrumentsUIListener listener = _listener;
    if (listener != null)
      listener.targetAddedOrUpdated( userIdStr, aisMessage, lastUpdateTime, lost );
  }  
  
  private void targetRemovedDueToOverflow( String userIdStr ) {
    // The target's static info is kept, so getStaticDataAboutMmsi simply returns null for it
    // afterwards.
    _aisTargetsOnMap.remove( userIdStr );   
    NmeaInstrumentsUIListener listener = _listener;
    if (listener != null)
      listener.targetRemovedDueToOverflow( userIdStr );
  } 
  
  private void clearCachedMessages() {
    try {
      if ( _aisTargetsOnMap != null )
        _aisTargetsOnMap.clear();
    } catch ( Exception exp ) {      
    }    
    try {
      if ( _aisTargetsStaticInfoMap != null )
        _aisTargetsStaticInfoMap.clear();
    } catch ( Exception exp ) {      
    }    
  }
  
  private static long getTooOldTargetThresholdInMillis() {
	  double tooOldTargetThresholdInMin = TrackStorePreferences.getInstance().getAisTargetLostThreshold();
	  // Converts the minutes preference to milliseconds. For example, 2.5 min becomes 2.5*60*1000
	  // = 150000 ms.
	  return (long)(tooOldTargetThresholdInMin*60*1000);
  }
  
  private void identifyTooOldTargets() {
    Vector<Pair<String,AisTargetOverlay>> targetsToMarkLost = 
        new Vector<Pair<String,AisTargetOverlay>>();
    // Lost targets are only collected here, because re-putting them inside this loop would modify
    // the map under its own iterator.
    try {
      long tooOldTargetThreshold = getTooOldTargetThresholdInMillis();      
      for ( String userId : _aisTargetsOnMap.keySet() ) {
        AisTargetOverlay target = _aisTargetsOnMap.get( userId );
        long updateTime = target.lastUpdateTime;
        long timelapsed = System.currentTimeMillis() - updateTime;
        if ( timelapsed >= tooOldTargetThreshold ) {          
        	Pair<String,AisTargetOverlay> pair = 
        			new Pair<String,AisTargetOverlay>( userId, target);
        	targetsToMarkLost.addElement( pair );
        }
      }
    } catch ( Exception exp ) {
      Dbg.println( "Exception during identificationloop." + exp.toString() );      
    }
    try {
      for ( int i=0, sz=targetsToMarkLost.size(); i<sz; ++i ) {
        Pair<String,AisTargetOverlay> oneTarget = targetsToMarkLost.elementAt( i );
        String userIdStr = oneTarget.first;
        AisTargetOverlay target = oneTarget.second;
        // Lost targets keep their original update time, so they are reported as lost again on
        // every scan until a fresh message arrives.
        targetAddedOrUpdated( userIdStr, target.aisMessage, target.lastUpdateTime, true );
      }
    } catch ( Exception exp ) {
      Dbg.println( "Exception during markloop." + exp.toString() );      
    }

  }
  
  private long _lastOldTargetIdentifyTime = 0;
  private void identifyOldTargetsIfNecessary() {
	  // Scans run at most every half threshold. With 600000 ms that means every 300000 ms. The
	  // initial 0 makes the first call scan, and a threshold of 0 scans on every call.
	  if ( (System.currentTimeMillis()-_lastOldTargetIdentifyTime) >= (getTooOldTargetThresholdInMillis()/2) ) {
		  identifyTooOldTargets();
		  _lastOldTargetIdentifyTime = System.currentTimeMillis();
	  }
  }
  
  /**
   * Returns null when the id has no map entry, even if static info exists, and also on any
   * exception. The static half of the pair may be null.
   */
  static Pair<AisTargetOverlay,AisTargetStaticInfo> getStaticDataAboutMmsi(String mmsiStr) {
    try {      
      AisTargetOverlay overlay = _aisTargetsOnMap.get(mmsiStr);      
      if ( overlay != null ) {
        AisTargetStaticInfo staticData = _aisTargetsStaticInfoMap.get(mmsiStr);
        return new Pair<AisTargetOverlay,AisTargetStaticInfo>(overlay,staticData);
      }
    } catch ( Exception exp ) {
      Dbg.println("Exception in getStaticDataAboutMmsi:" + exp.toString() );
    }
    return null;
  }  
  
}
