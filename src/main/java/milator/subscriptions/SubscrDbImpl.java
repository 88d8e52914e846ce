/*
 * Keeps the app's subscriptions in memory and in an XML file under the track store's base
 * directory, and answers entitlement questions from them. The constructor loads the file.
 * parseSubscriptionsFromString and subscriptionArrayToString convert between the file text and a
 * sorted Vector, and the mutators (saveToSubscrDb, overwriteSubscriptionDb, addSubscriptionToDb,
 * clearSubs) replace or change _subscriptions and write the file when they succeed. The static
 * decision methods fetch the shared instance through getInstance and split its subscriptions into
 * expired and valid through SubscriptionImpl. They treat the two trial types as lite when deciding
 * GPS access, expiry notifications and button visibility. A separate key file holds the selected
 * states, which are loaded lazily and cached.
 */
package milator.subscriptions;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.rnccatalog.KeyValueFileParser;
import milator.storage.AppType;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.Pair;

class SubscrDbImpl extends SubscrDb {

  /**
   * Result codes of processValidSubscriptions; premium outranks lite when both are found.
   */
  private final static int ABOUT_TO_EXPIRE_FOUND_NONE    = 0;
  private final static int ABOUT_TO_EXPIRE_FOUND_LITE    = 1;
  private final static int ABOUT_TO_EXPIRE_FOUND_PREMIUM = 2;

  /**
   * Result codes of processExpiredSubscriptions, ranked the same way.
   */
  private final static int HAS_EXPIRED_FOUND_NONE    = 0;
  private final static int HAS_EXPIRED_FOUND_LITE    = 1;
  private final static int HAS_EXPIRED_FOUND_PREMIUM = 2;

  /**
   * Time-left limits for counting a valid subscription as about to expire: 3600*6 = 21600 s (6
   * hours) for the two trial types, and 3600*24*15 = 1296000 s (15 days) for every other type.
   */
  public final static double THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE     = 3600*6;
  public final static double THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE  = 3600*24*15;


  /**
   * In-memory list, in comparator order whenever it comes from a parse; the constructor makes it
   * non-null, and the later assignments store only non-null parse results.
   */
  private Vector        _subscriptions = null;

  /**
   * File name that getSubscriptionDbFileUrl appends to the base directory.
   */
  private String        SUBSCRIPTION_FILE_NAME    = "rcsbus.db";

  /**
   * The refresh task most recently started by refreshSubs, kept so that the next call can cancel
   * it first.
   */
  PopulateSubscrDbOverNetwork _refreshSubs = null;

  /**
   * Starts with an empty list, so a missing or unreadable file still leaves a usable, empty
   * database.
   */
  SubscrDbImpl(){
      _subscriptions = new Vector();
      loadDbFromFile();
  }

  /**
   * File name for the selected-states key file, resolved by getSubscribedStatesFileUrl.
   */
  String SELECTED_SUBSCR_STATES = "rcsbussta.db";
  /**
   * Cache for getSubscribedStatesV; it stays null until a load or a save succeeds.
   */
  private Vector        _subscribedStatesV = null;

  /**
   * Returns null on any failure (encoding, malformed XML, a bad subscr element), while text with
   * no subscr elements gives an empty Vector; callers rely on null to keep their current data.
   */
  static Vector parseSubscriptionsFromString(String str)
  {
      try {
          Vector subscriptions = new Vector();
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          // Refuse DTDs (and with them external entities) where the parser supports it.
          try {
              factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          }
          catch(ParserConfigurationException pce) {
              // If the parser rejects that feature, entity references are at least left
              // unexpanded.
              factory.setExpandEntityReferences(false);
          }
          DocumentBuilder builder = factory.newDocumentBuilder();
          ByteArrayInputStream bais = new ByteArrayInputStream (str.getBytes("UTF-8"));
          Document xmlDocument = builder.parse(bais);
          Element root = xmlDocument.getDocumentElement();
          root.normalize();
          // getElementsByTagName searches the whole subtree, so subscr elements nested at any
          // depth are read, in document order.
          NodeList subscrNodelist = root.getElementsByTagName("subscr");
          int len = subscrNodelist.getLength();
          for(int ii = 0; ii < len; ii++){
             Node subscrNode = subscrNodelist.item(ii);
             Element subscrElement = (Element)subscrNode;
             Subscription subscr = SubscriptionImpl.subscriptionFromXmlElement(subscrElement);
             subscriptions.addElement(subscr);
          }
          // Sorting here puts both the list held in memory and any list later written back in
          // comparator order, whatever the input order.
          Collections.sort(subscriptions, SubscriptionImpl.getSubscriptionComparator());
          return subscriptions;
        }
        catch(Exception e){
            return null;
        }        
  }

  /**
   * Each entry's toString goes on its own line inside a subscriptions root, and a null or empty
   * Vector yields just the empty root. parseSubscriptionsFromString reads back only subscr
   * elements, so an entry survives a reload only if its toString produces one.
   */
  static String subscriptionArrayToString(Vector subs)
  {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("<subscriptions>");
      if (subs != null) {
         for(int ii = 0; ii < subs.size(); ii++){
           Subscription subscr = (Subscription)(subs.elementAt(ii));
           sbuf.append(subscr.toString());
           sbuf.append("\n");
         }
      }
      sbuf.append("</subscriptions>");
      return sbuf.toString(); 
  }

  public String getSubscriptionDbFileUrl() {
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    String trackDirUrl = prefs.getBaseDirUrl();
    // Adds the separator when it is missing, so base "/sdcard/tracks" gives
    // "/sdcard/tracks/rcsbus.db"; a base that already ends in "/" is used as is.
    if(!trackDirUrl.endsWith("/")) {
      trackDirUrl += "/";
    }
    return trackDirUrl + SUBSCRIPTION_FILE_NAME;
  }	

  /**
   * Parses before writing, so only text that parses is stored verbatim in the file and replaces
   * the in-memory list; text that does not parse leaves both untouched.
   */
  public boolean saveToSubscrDb(String strDb)
  {
      try {
          Vector subscriptions = parseSubscriptionsFromString(strDb);
          if (subscriptions != null) {
              String dbFileUrl =  getSubscriptionDbFileUrl();
              FileUtil.writeStringToFile(dbFileUrl, strDb);
              _subscriptions = subscriptions;
          }
          return true;
      }
      catch(Exception e) {
         return false;
      }
  }

  boolean overwriteSubscriptionDb(String strSubscrDbFromNetwork)
  {
        // 1. Parse subscription db file into a vector of subscriptions.
        // 2. Overwrite the subscriptions from the vector into the file.
        // 3. Update the instance variable _subscriptions to point to the
        //    newly parse vector.
      try {
          Vector subscriptions = parseSubscriptionsFromString(strSubscrDbFromNetwork);
          if (subscriptions != null) {
              _subscriptions = subscriptions;
          }
          // The file is written from the in-memory list, re-serialized by
          // subscriptionArrayToString rather than copied from the network text. If parsing
          // returned null, the previous list is written back unchanged, and the return value then
          // reflects only the write.
          boolean saved = saveSubscrDb();
          return saved;
      }
      catch(Exception e) {
         return false;
      }
  }

  /**
   * Called only from the constructor. Exceptions are logged with their stack trace, and content
   * that fails to parse is skipped; either way the empty list stays in place.
   */
  private void loadDbFromFile()
  {
      try {
          String fileUrl = getSubscriptionDbFileUrl();
          if (FileUtil.exists(fileUrl)) {
              String str = FileUtil.readStringFromFile(fileUrl);
              if(str != null){
                  Vector subs = parseSubscriptionsFromString(str);
                  if (subs != null) {
                     _subscriptions = subs;
                  }
              }
          }
      }
      catch(Exception e){
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          String stackTrace = sw.toString();
          Dbg.println("mbgl:loadDbFromFile:exc:" + e.toString());
          Dbg.println("mbgl:loadDbFromFile:stack:" + stackTrace);
      }
  }

  /**
   * Returns the live list, not a copy, so changes made by callers alter the database state, though
   * they reach the file only at the next save.
   */
  Vector  getSubscriptionsV() { return _subscriptions; }

  /**
   * Delegates to SubscriptionImpl, which fills the caller's vectors. Callers below cast the
   * entries of expired and valid to String, and by their log text they read the result as 0 for no
   * subscriptions, 1 for only valid ones and 2 for at least one expired.
   */
  int getExpiredAndValidSubscrTypes(Vector expired, Vector valid)
  {
      return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(getSubscriptionsV(),expired, valid);
  }

  /**
   * Same split, but also fills expiredSubscr and validSubscr with Subscription objects, which the
   * notification logic needs for end times and types.
   */
  int getExpiredAndValidSubscrTypes(Vector expired, Vector valid,
                                                      Vector expiredSubscr, Vector validSubscr)
  {
      return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(getSubscriptionsV(),expired, valid, expiredSubscr, validSubscr);
  }


  /**
   * The whole list is saved only when SubscriptionImpl reports that it added the entry. An entry
   * it treats as already present returns false without touching the file. The save result is not
   * checked, so true means the list changed in memory.
   */
  public boolean  addSubscriptionToDb(String subscrType, long startTimeMillis,
                                                                    double expirySeconds, int numStatesAllowed )
  {
    if (_subscriptions == null) {
        _subscriptions = new Vector();
    }
    if (SubscriptionImpl.addToSubscriptionArrayIfNecessary(_subscriptions,
                                               subscrType, startTimeMillis, expirySeconds, numStatesAllowed))
    {
        saveSubscrDb();
        return true;
    }
    else {
        Dbg.println("mbgl:Adding subscription that already exists.");
        return false;
    }
  }

  private boolean saveSubscrDb()
  {
      try {
            String str = subscriptionArrayToString(_subscriptions);
            String fileUrl = getSubscriptionDbFileUrl();
            FileUtil.writeStringToFile(fileUrl, str);
            return true; 
      }
      catch(Exception e) {
           return false;
      }
  }

  /**
   * The file is rewritten as an empty subscriptions root rather than deleted.
   */
  public void clearSubs() {
    _subscriptions.removeAllElements();
    saveSubscrDb();
  }
  
  /**
   * Exactly two type names count as lite, "marine_trial" and "hunting_trial", and every other name
   * counts as premium; a null name throws NullPointerException.
   */
  private static boolean isSubscrNameLite(String subscrName)
  {
      if (subscrName.equals("marine_trial")) {
          return true;
      }
      else if (subscrName.equals("hunting_trial")) {
          return true;
      }
      else {
          return false;
      }
  }

  /**
   * True only when the list of type-name Strings is non-empty and every name is lite; an empty
   * list gives false, so "only lite" never holds vacuously.
   */
  static boolean onlyMarineliteInThisArray(Vector arr)
  {
      int count = arr.size();
      if (count <= 0) {
          return false;
      }
      else {
          for(int ii = 0; ii < count; ++ii) {
              String entry = (String)arr.elementAt(ii);
              if (!isSubscrNameLite(entry)) {
                  return false;
              }
          }
          return true;
      }
  }

  /**
   * Same test over Subscription objects, using each one's type.
   */
  static boolean onlyMarineliteInThisSubscrArray(Vector arr)
  {
      int count = arr.size();
      if (count <= 0) {
          return false;
      }
      else {
          for(int ii = 0; ii < count; ++ii) {
              Subscription subscription = (Subscription)arr.elementAt(ii);
              String subscrName = subscription.getSubscrType();
              if (!isSubscrNameLite(subscrName)) {
                  return false;
              }
          }
          return true;
      }
  }

  // Returns 0 when the feature is allowed, otherwise 1 or 2.
  public static short allowGpsFeatureImplBody(boolean ignoreMarineTrialState)
  {
      SubscrDbImpl instance = (SubscrDbImpl) getInstance();
      Vector expired = new Vector();
      Vector valid = new Vector();
      int retval = instance.getExpiredAndValidSubscrTypes(expired, valid);
      // With no subscriptions, or with only valid ones, the feature is allowed.
      if (retval == 0) {
          return 0;
      }
      else if (retval == 1) {
          return 0;
      }
      else if (retval == 2) {
          // With expired entries: valid ones plus only lite expired give 0; valid plus a premium
          // expired give 0 when ignoreMarineTrialState is set, else 1; nothing valid and only lite
          // expired give 2; nothing valid and a premium expired give 1. For example, a valid
          // premium with an expired hunting_trial gives 0.
          boolean validFound = valid.size() > 0 ? true : false;
          boolean onlyMarinelite = onlyMarineliteInThisArray(expired);
          if (validFound) {
              if (onlyMarinelite) {
                  return 0;
              }
              else if (ignoreMarineTrialState) {
                    return 0;
              }
              else {
                  return 1;
              }
          }
          else {
              if (onlyMarinelite) {
                  return 2;
              }
              else {
                  return 1;
              }
          }
      }
      // Any other code from the split falls through to 2.
      return 2;
  }


  /**
   * Strict variant, where a valid subscription does not outweigh an expired premium one.
   */
  public static short allowGpsFeatureImpl() {
        return allowGpsFeatureImplBody(false);
  }

  /**
   * Hunt variant, where any valid subscription allows the feature.
   */
  public static short allowGpsFeatureImplHunt() {
        return allowGpsFeatureImplBody(true);
  }

  
  /**
   * Reuses the passed object when one is given. Maps the code: 0 sets allowed, 2 gives
   * disableReason 0, 1 gives disableReason 1, and any other value leaves allowed false with
   * disableReason -1.
   */
  public AllowNetworkMapResult getAllowNetworkMap(AllowNetworkMapResult result)     {
         if (result == null) {
             result = new AllowNetworkMapResult();
         }
         result.allowed = false;
         result.disableReason = -1;
         short retval = allowGpsFeatureHunt();
         if (retval == 0) {
             result.allowed = true;
         }
         else if (retval == 2) {
             result.disableReason = 0;
         }
         else if (retval == 1) {
             result.disableReason = 1;
         }
         return result;
   }	

  /**
   * Sums getNumStatesAllowed over unexpired entries, so 2 and 3 give 5. The first unexpired entry
   * with -1 returns at once with -1 and infiniteAllowed set, whatever the others hold. No entries,
   * or only expired ones, give 0.
   */
  public NumStatesAllowedResult getNumberOfAllowedStates(NumStatesAllowedResult result) {
      if (result == null) {
          result = new NumStatesAllowedResult();
      }
      result.numStatesAllowed = 0;
      result.infiniteAllowed = false;
      Vector subscrs = getSubscriptionsV();
      int numSubscriptions = subscrs.size();
      int totalStatesAllowed = 0;
      for(int ii = 0; ii < numSubscriptions; ++ii) {
          Subscription subscr = (Subscription)subscrs.elementAt(ii);
          if ( subscr.hasExpired()) {
              continue;
          }
          else {
              int numStatesAllowed = subscr.getNumStatesAllowed();
              // -1 means an unlimited number of states.
              if (numStatesAllowed == -1) {
                  result.infiniteAllowed = true;
                  result.numStatesAllowed = -1;
                  return result;
              }
              else {
                  totalStatesAllowed += numStatesAllowed;
              }
          }
      }
      result.numStatesAllowed = totalStatesAllowed;
      return result;
  }

  /**
   * Adds to selectedResultsV each subscription whose time left is within its type's threshold;
   * lite ones are skipped when ignoreMarineliteSubscr is set. A premium ending in 10 days (864000
   * s, within 1296000) is added, and one ending in 20 days is not. An entry already past its end
   * has negative time left and is also added.
   */
  private static int processValidSubscriptions(Vector rcsSubscriptions, Vector selectedResultsV, boolean ignoreMarineliteSubscr)
  {
     // Now is read once, so every entry is compared with the same instant.
     double currentTimeSecs = (double)System.currentTimeMillis()/1000.0;
     boolean premiumSubscrFound = false;
     boolean liteSubscrFound = false;
     int len = rcsSubscriptions.size();
     for (int jj = 0; jj < len; jj++) {
         Subscription subscription = (Subscription)rcsSubscriptions.elementAt(jj);
         String rcsType = subscription.getSubscrType();
         boolean isLite = isSubscrNameLite(rcsType);
         if (ignoreMarineliteSubscr && isLite) {
             continue;
         }
         double expiryTimeSeconds = subscription.getEndTimeSecs();
         double timeLeftOnSubscriptionSeconds = expiryTimeSeconds - currentTimeSecs;
         if (timeLeftOnSubscriptionSeconds > (isLite ? THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE : THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE)) {
            continue;
         }
         selectedResultsV.addElement(subscription);
         if (!premiumSubscrFound && !isLite) {
             premiumSubscrFound = true;
         }
         if (!liteSubscrFound && isLite) {
             liteSubscrFound = true;
        }
     }
     if (premiumSubscrFound) {
         return ABOUT_TO_EXPIRE_FOUND_PREMIUM;
      }
     else if (liteSubscrFound) {
         return ABOUT_TO_EXPIRE_FOUND_LITE;
     }
     else {
         return ABOUT_TO_EXPIRE_FOUND_NONE;
     }
  }

  /**
   * Adds every entry, minus lite ones when asked, to selectedResultsV with no time test; the
   * caller passes only the expired subscriptions.
   */
  private static int processExpiredSubscriptions(Vector expiredSubscrs,
                                                Vector selectedResultsV,
                                                boolean ignoreMarineliteSubscr)
  {
     long currentMillis = System.currentTimeMillis();
     boolean premiumSubscrFound = false;
     boolean liteSubscrFound = false;
     int len = expiredSubscrs.size();
     for (int jj = 0; jj < len; jj++) {
         Subscription subscription = (Subscription)expiredSubscrs.elementAt(jj);
         String rcsType = subscription.getSubscrType();
         boolean isLite = isSubscrNameLite(rcsType);
         if (ignoreMarineliteSubscr && isLite) {
             continue;
         }
         selectedResultsV.addElement(subscription);
         if (!premiumSubscrFound && !isLite) {
             premiumSubscrFound = true;
         }
         if (!liteSubscrFound && isLite) {
             liteSubscrFound = true;
        }
     }
     if (premiumSubscrFound) {
         return HAS_EXPIRED_FOUND_PREMIUM ;
     }
     else if (liteSubscrFound) {
         return HAS_EXPIRED_FOUND_LITE;
     }
     else {
         return HAS_EXPIRED_FOUND_NONE;
     }
  }

  // Returns 0 for no notification, 1 lite about to expire, 2 lite expired,
  // 3 premium about to expire, 4 premium expired.
  public static int notificationTypeRequiredImpl(Vector vPremiumExpiringSoon, Vector vPremiumExpired)
  {
      SubscrDbImpl instance = (SubscrDbImpl) getInstance();
      Vector expired = new Vector();
      Vector valid = new Vector();
      Vector expiredSubscr = new Vector();
      Vector validSubscr = new Vector();
      int retval = instance.getExpiredAndValidSubscrTypes(expired, valid, expiredSubscr, validSubscr);
      if (retval == 0) {
          return 0;
      }
      else if (retval == 1) {
          // With only valid entries, lite ones are ignored unless every valid entry is lite, so an
          // expiring trial is reported only when no premium subscription is valid.
          boolean ignoreMarineliteSubscr = !onlyMarineliteInThisSubscrArray(validSubscr);
          int typesFound = processValidSubscriptions(validSubscr, vPremiumExpiringSoon, ignoreMarineliteSubscr);
          if (typesFound == ABOUT_TO_EXPIRE_FOUND_PREMIUM) {
              return 3;
          }
          else if (typesFound == ABOUT_TO_EXPIRE_FOUND_LITE) {
              return 1;
          }
          else {
              return 0;
          }
      }
      else if (retval == 2) {
          // With expired entries present and valid ones too, lite entries are excluded from every
          // check. If every expired entry is lite, only valid premium ones nearing their end can
          // give 3.
          boolean validFound = validSubscr.size() > 0 ? true : false;
          boolean onlyMarinelite = onlyMarineliteInThisSubscrArray(expiredSubscr);
          int typesFound = 0;
          if (validFound) {
              if (onlyMarinelite) {
                typesFound = processValidSubscriptions(validSubscr, vPremiumExpiringSoon,
                                                                                    true);
                if (typesFound == ABOUT_TO_EXPIRE_FOUND_PREMIUM) {
                  return 3;
                }
                else if (typesFound == ABOUT_TO_EXPIRE_FOUND_LITE) {
                  return 1;
                }
                else {
                  return 0;
                }
              }
              else {
                // A premium that has expired is reported as 4 before near expiry is checked; for
                // example, an expired premium with a valid hunting_trial puts the premium into
                // vPremiumExpired and returns 4.
                typesFound = processExpiredSubscriptions(expiredSubscr, vPremiumExpired, true);
                if (typesFound == HAS_EXPIRED_FOUND_PREMIUM) {
                  return 4;
                }
                else {
                    typesFound = processValidSubscriptions(validSubscr, vPremiumExpiringSoon,
                                                                                   true);
                    if (typesFound == ABOUT_TO_EXPIRE_FOUND_PREMIUM) {
                      return 3;
                    }
                    else if (typesFound == ABOUT_TO_EXPIRE_FOUND_LITE) {
                      return 1;
                    }
                    else {
                      return 0;
                    }
                }
              }
          }
          else {
                // With nothing valid, expired lite entries are skipped unless all expired entries
                // are lite: an expired premium gives 4, and expired trials alone give 2.
                typesFound = processExpiredSubscriptions(expiredSubscr, vPremiumExpired, !onlyMarinelite);
                if (typesFound == HAS_EXPIRED_FOUND_PREMIUM) {
                  return 4;
                }
                else if (typesFound == HAS_EXPIRED_FOUND_LITE) {
                  return 2;
                }
                return 0;
          }
      }
      return 0;
  }

  /**
   * Applies only when AppType reports the package as lite; any other package never shows the
   * button. No subscriptions shows it, only lite valid shows it, premium valid hides it, and valid
   * with only lite expired hides it. Valid with a premium expired shows it unless
   * ignoreMarineTrialState is set, nothing valid shows it, and any other code hides it.
   */
  static boolean showPurchaseButtonForThisPackageBody(String packageName, boolean ignoreMarineTrialState) {
      
    if (AppType.isPackageLite(packageName)) {
         SubscrDbImpl instance = (SubscrDbImpl) getInstance();
         Vector expired = new Vector();
         Vector valid = new Vector();
         int retval = instance.getExpiredAndValidSubscrTypes(expired, valid);
         if (retval == 0) {
             Dbg.println("mbgl:Show Purchase: NO Subscriptions found\n");
             return true;
         }
         else if (retval == 1) {
             boolean onlyMarinelite = onlyMarineliteInThisArray(valid);
             if (onlyMarinelite) {
                 Dbg.println("mbgl:Show Purchase: Only Marinelite subscription is valid\n");
                 return true;
             }
             else {
                 Dbg.println("mbgl:Do Not Show Purchase: You have valid subscriptions.\n");
                 return false;
             }
         }
         else if (retval == 2) {
             boolean validFound = valid.size() > 0 ? true : false;
             if (validFound) {
                 // valid ones found, check if all expired found are marinelite ones.
                 boolean onlyMarinelite = onlyMarineliteInThisArray(expired);
                 if (onlyMarinelite) {
                     Dbg.println("mbgl:Do Not Show Purchase: You have valid and invalid subscrs. But only marineline has expired.\n");
                     return false;
                 }
                 else {
                     Dbg.println("mbgl:Show Purchase: You have some non lite expired subscrs.\n");
                     return !ignoreMarineTrialState;
                 }
             }
             else {
                 Dbg.println("mbgl:Show Purchase: All subscriptions are invalid.\n");
                 return true;
             }
         }
         return false;  // default is not visible.
    }
    else {
        return false;
    }
  }


  /**
   * Strict variant, where an expired premium shows the button even while another subscription is
   * valid.
   */
  static boolean showPurchaseButtonForThisPackage(String packageName) {
        return showPurchaseButtonForThisPackageBody(packageName, false);
  }

  static boolean showPurchaseButtonImpl() {
      return showPurchaseButtonForThisPackage(AppType.getPackageName());
  }

  /**
   * Hunt variant, which hides the button in that mixed case.
   */
  boolean  showPurchaseButtonForThisPackageHunt(String packageName) {
        return showPurchaseButtonForThisPackageBody(packageName, true);
  }

  public boolean showPurchaseButton() {
      return showPurchaseButtonForThisPackageHunt(AppType.getPackageName());
  }


  /**
   * Same decision table as showPurchaseButtonForThisPackageBody; only the log text differs.
   */
  static boolean showPermanentReviewButtonForThisPackageBody(String packageName, boolean ignoreMarineTrialState) {
      
    if (AppType.isPackageLite(packageName)) {
         SubscrDbImpl instance = (SubscrDbImpl) getInstance();
         Vector expired = new Vector();
         Vector valid = new Vector();
         int retval = instance.getExpiredAndValidSubscrTypes(expired, valid);
         if (retval == 0) {
             Dbg.println("mbgl:Show Permanent Review: NO Subscriptions found");
             return true;
         }
         else if (retval == 1) {
             boolean onlyMarinelite = onlyMarineliteInThisArray(valid);
             if (onlyMarinelite) {
                 Dbg.println("mbgl:Show Permanent Review: Only Marinelite subscription is valid");
                 return true;
             }
             else {
                 Dbg.println("mbgl:Do Not Show Permanent Review: You have valid subscriptions.");
                 return false;
             }
         }
         else if (retval == 2) {
             boolean validFound = valid.size() > 0 ? true : false;
             if (validFound) {
                 // valid ones found, check if all expired found are marinelite ones.
                 boolean onlyMarinelite = onlyMarineliteInThisArray(expired);
                 if (onlyMarinelite) {
                     Dbg.println("mbgl:Do Not Show Permanent Review: You have valid and invalid subscrs. But only marineline has expired.");
                     return false;
                 }
                 else {
                     Dbg.println("mbgl:Show Permanent Review: You have some non lite expired subscrs.");
                     return !ignoreMarineTrialState;
                 }
             }
             else {
                 Dbg.println("mbgl:Show Permanent Review: All subscriptions are invalid.");
                 return true;
             }
         }
         return false;  // default is not visible.
    }
    else {
        return false;
    }
  }


  static boolean showPermanentReviewButtonForThisPackage(String packageName) {
        return showPermanentReviewButtonForThisPackageBody(packageName, false);
  }

  /**
   * Strict variant for the running app's own package.
   */
  static boolean showPermanentRatingButtonImpl() {
      return showPermanentReviewButtonForThisPackage(AppType.getPackageName());
  }

  static boolean showPermanentReviewButtonForThisPackageHunt(String packageName) {
        return showPermanentReviewButtonForThisPackageBody(packageName, true);
  }

  /**
   * Hunt variant for the running app's own package.
   */
  public boolean showPermanentRatingButton() {
      return showPermanentReviewButtonForThisPackageHunt(AppType.getPackageName());
  }

  /**
   * Gives the same text that saveSubscrDb writes to the file.
   */
  public String toString() {
      return subscriptionArrayToString(_subscriptions);
  }

  /**
   * Any previous task is cancelled and dropped before a new one starts, so the field refers only
   * to the latest. The new task runs on its own thread, so this call returns before the refresh
   * finishes.
   */
  public void refreshSubs(Context cntxt) {
        if(_refreshSubs!=null){
          _refreshSubs.cancel();
          _refreshSubs=null;
        }
        _refreshSubs=new PopulateSubscrDbOverNetwork(cntxt,null);
        (new Thread(_refreshSubs)).start();
  }

  /**
   * Same directory rule as getSubscriptionDbFileUrl, with the states file name.
   */
  String getSubscribedStatesFileUrl()
  {
      TrackStorePreferences prefs = TrackStorePreferences.getInstance();
      String trackDirUrl = prefs.getBaseDirUrl();
      if(!trackDirUrl.endsWith("/")) {
        trackDirUrl += "/";
      }
      return trackDirUrl + SELECTED_SUBSCR_STATES;
  }	

  /**
   * Writes the keys first, and only if that write does not throw is the cache set, to the caller's
   * Vector itself.
   */
  public boolean saveSubscribedStates(Vector v)
  {
      try {
          String filePath = getSubscribedStatesFileUrl();
          KeyValueFileParser.writeKeysToFile(filePath, v);
          _subscribedStatesV = v;
          return true;
      }
      catch(Exception e) {
         return false;
      }
  }

  /**
   * Returns the cache when it is set; otherwise it tries a load on every call, so it keeps
   * returning null while the file is absent or unreadable.
   */
  public Vector getSubscribedStatesV()
  {
      if (_subscribedStatesV != null) {
          return _subscribedStatesV;
      }
      loadSubscribedStatesFromFile();
      return _subscribedStatesV;
  }

  void loadSubscribedStatesFromFile()
  {
      try {
          String fileUrl = getSubscribedStatesFileUrl();
          if (FileUtil.exists(fileUrl)) {
              Pair pair = KeyValueFileParser.parseKeysFromFile(fileUrl);
              // Only when pair.first is null is pair.second taken as the key list; otherwise, or
              // on any exception, the cache stays as it was.
              if(pair.first == null){
                  _subscribedStatesV = (Vector)pair.second;
              }
          }
      }
      catch(Exception e){
          // ignore exception
      };
  }


}
