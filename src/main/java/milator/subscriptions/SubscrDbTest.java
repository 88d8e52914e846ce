/*
 * Exercises the subscription store returned by SubscrDb.getInstance, along with the parsing and
 * expiry helpers on SubscrDbImpl and SubscriptionImpl, and reports each outcome only as a PASSED
 * or FAILED line through Dbg.println rather than by throwing. testSubscrDb is the entry point: it
 * runs the parsing, GPS, purchase-button, notification and hunting groups in that order, then
 * empties the store. Almost every store case calls clearSubs, adds subscriptions timed from
 * System.currentTimeMillis, then queries the store and compares the answer with a fixed
 * expectation. All store cases share one singleton, so a case that skips clearSubs sees whatever
 * the previous case left behind.
 */
package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.Dbg;

/**
 * Holds only static test methods and fields, so it keeps no per-instance state; running it changes
 * the contents of the store behind SubscrDb.getInstance.
 */
public class SubscrDbTest {
    
    /**
     * Orders elements by String.compareTo, which is case-sensitive and compares UTF-16 code units;
     * any non-String element makes the cast throw ClassCastException. It sorts only the expected
     * name lists in testParsingFunctions, so the lists produced by
     * findExpiredNotRenewedSubscrTypes must come out in this same order for those comparisons to
     * pass.
     */
    private static Comparator _stringComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            String name1 = (String)o1;
            String name2 = (String)o2;
            return name1.compareTo(name2);
        }
    };
    
    /**
     * A year-long usmarine plus a trial with a zero span must make allowGpsFeature return 0, so a
     * lapsed trial is expected not to block GPS while a paid subscription is valid.
     */
    static void test1_subscr() {
        // The cast reaches the SubscrDbImpl methods used below and throws ClassCastException if
        // getInstance hands back a different implementation.
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        // Starts from an empty store so that earlier cases cannot change the result.
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        // 3.1536E07 seconds is 365 × 24 × 3600 = 31,536,000, one 365-day year, the same as ONYEAR
        // further down. The value reads back through getDisableExpirySecs, so the third argument
        // is that span and the second is the start time in milliseconds.
        db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0);        
        // A span of 0 puts the end at the start time itself, and these cases treat such an entry
        // as already lapsed once it is added.
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0);
        // allowGpsFeature returns an int code rather than a boolean; 0, 1 and 2 are the values
        // these cases expect.
        if (0 == db.allowGpsFeature()) {
            Dbg.println("SubscrDbTest:test1_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_subscr FAILED");
        }
    }
    
    /**
     * Same name twice, one year-long and one lapsed. The expected 0 shows that a valid entry of a
     * type outweighs a lapsed entry of that same type.
     */
    static void test2_subscr() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0);        
        db.addSubscriptionToDb("usmarine", currentTime, 0, 0);
        if (0 == db.allowGpsFeature()) {
            Dbg.println("SubscrDbTest:test2_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_subscr FAILED");
        }
    }

    
    /**
     * A lapsed gbmarine next to a valid usmarine must give 1, unlike test1 where the lapsed entry
     * was the trial. A lapsed paid type with no valid entry of its own name is what moves the code
     * from 0 to 1.
     */
    static void test3_subscr() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0);        
        db.addSubscriptionToDb("gbmarine", currentTime, 0, 0);
        if (1 == db.allowGpsFeature()) {
            Dbg.println("SubscrDbTest:test3_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_subscr FAILED");
        }
    }

    /**
     * Two valid paid types do not mask a third lapsed one: bemarine has no valid entry, so 1 is
     * still expected.
     */
    static void test4_subscr() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0);        
        db.addSubscriptionToDb("gbmarine", currentTime, 3.1536E07, 0);
        db.addSubscriptionToDb("bemarine", currentTime, 0, 0);
        if (1 == db.allowGpsFeature()) {
            Dbg.println("SubscrDbTest:test4_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_subscr FAILED");
        }
    }

    /**
     * With only a lapsed trial in the store the expected code is 2, the value reserved for the
     * trial-only case.
     */
    static void test5_subscr() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0);
        if (2 == db.allowGpsFeature()) {
            Dbg.println("SubscrDbTest:test5_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_subscr FAILED");
        }
    }
    
    /**
     * A single lapsed paid subscription gives 1, matching the lapsed-paid-type rule from test3
     * even with no other entry present.
     */
    static void test6_subscr() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("usmarine", currentTime, 0, 0);
        if (1 == db.allowGpsFeature()) {
            Dbg.println("SubscrDbTest:test6_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_subscr FAILED");
        }
    }

    
    /**
     * Runs the six allowGpsFeature cases; each clears the store first, so their order does not
     * affect results. The expected codes are 0 when no paid type has lapsed without a valid entry
     * of the same name, 1 when one has, and 2 when only the trial has lapsed.
     */
    static void testAllowGpsFeature() {
        test1_subscr();
        test2_subscr();
        test3_subscr();
        test4_subscr();
        test5_subscr();
        test6_subscr();
    }
    
    /**
     * An empty store must still show the purchase button for the lite package name.
     */
    static void test1_purchasebutton() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        // The marine cases take the package name from getLitePackageName, while the hunting cases
        // below use getLitePackageNameForTesting.
        String flavorPackageName = AppType.getLitePackageName();
        // The method is static and gets no store reference, so these cases rely on it reading the
        // same singleton that clearSubs and addSubscriptionToDb change.
        if (SubscrDbImpl.showPurchaseButtonForThisPackage(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test1_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_purchasebutton FAILED");
        }
    }
    
    /**
     * A valid trial alone keeps the button shown, so a trial is not expected to count as a
     * purchase.
     */
    static void test2_purchasebutton() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        String flavorPackageName = AppType.getLitePackageName();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 3.1536E07, 0);
        if (SubscrDbImpl.showPurchaseButtonForThisPackage(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test2_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_purchasebutton FAILED");
        }
    }

    /**
     * Once a valid year-long usmarine joins the valid trial, the button must be hidden.
     */
    static void test3_purchasebutton() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        String flavorPackageName = AppType.getLitePackageName();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 3.1536E07, 0);
        db.addSubscriptionToDb("usmarine",  currentTime, 3.1536E07, 0);
        if (!SubscrDbImpl.showPurchaseButtonForThisPackage(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test3_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_purchasebutton FAILED");
        }
    }
    
    /**
     * Whether the trial has lapsed makes no difference here: a lapsed trial beside a valid
     * usmarine still hides the button.
     */
    static void test4_purchasebutton() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        String flavorPackageName = AppType.getLitePackageName();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0);
        db.addSubscriptionToDb("usmarine",  currentTime, 3.1536E07, 0);
        if (!SubscrDbImpl.showPurchaseButtonForThisPackage(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test4_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_purchasebutton FAILED");
        }
    }    
 
    /**
     * Adding a lapsed gbmarine to test4's setup brings the button back. A lapsed paid type with no
     * valid entry of its own name is expected to reshow it even while usmarine is valid.
     */
    static void test5_purchasebutton() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        String flavorPackageName = AppType.getLitePackageName();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0);
        db.addSubscriptionToDb("usmarine",  currentTime, 3.1536E07, 0);
        db.addSubscriptionToDb("gbmarine", currentTime, 0, 0);
        if (SubscrDbImpl.showPurchaseButtonForThisPackage(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test5_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_purchasebutton FAILED");
        }
    }

     /**
      * A lapsed gbmarine alone also shows the button, matching the empty-store case.
      */
     static void test6_purchasebutton() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        String flavorPackageName = AppType.getLitePackageName();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("gbmarine", currentTime, 0, 0);
        if (SubscrDbImpl.showPurchaseButtonForThisPackage(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test6_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_purchasebutton FAILED");
        }
    }
     
     /**
      * Runs the six purchase-button cases; afterwards the store still holds test6's single lapsed
      * gbmarine until the next case clears it.
      */
     static void test_purchasebutton() {
         test1_purchasebutton();
         test2_purchasebutton();
         test3_purchasebutton();
         test4_purchasebutton(); 
         test5_purchasebutton();
         test6_purchasebutton();
     }
     
    /**
     * Builds 44 subscriptions, writes them to a string with subscriptionArrayToString and reads
     * them back with parseSubscriptionsFromString. It then checks the round-tripped list two ways:
     * by counting marine, expired and valid entries, and by comparing the name lists that
     * findExpiredNotRenewedSubscrTypes fills against the names the loop recorded. It works on
     * local Vectors and does not call SubscrDb.getInstance.
     */
    static void testParsingFunctions() {
        Vector original = new Vector();
       
        // Time is taken in seconds as a double so that year fractions can be subtracted before
        // converting back to milliseconds.
        double currentTime = (double)System.currentTimeMillis()/1000.0;
        // 365 × 24 × 3600 = 31,536,000 fits in an int, so the int product does not overflow before
        // widening to long. It equals the 3.1536E07 span passed to every SubscriptionImpl here.
        final long ONYEAR = 365 * 24 * 3600;
        // Example: if the clock reads 100,000,000,000 ms, currentTime is 100,000,000 s.
        // Subtracting 0.5 × 31,536,000 = 15,768,000 s gives 84,232,000 s, or 84,232,000,000 ms. A
        // one-year span from that start still runs, while one started 63,072,000 s back ended a
        // year ago.
        long currentMinus6Months = (long) ((currentTime - (0.5 * ONYEAR)) * 1000);
        long currentMinus2Years = (long) ((currentTime - (2.0 * ONYEAR)) * 1000);
        // The count check later expects both of the two entries added before the loop to be
        // non-marine; one started six months ago and one two years ago.
        Subscription sub = new SubscriptionImpl("allresorts_southamerica", currentMinus6Months, 3.1536E07, 0);
        original.addElement(sub);
        sub = new SubscriptionImpl("fiveresorts", currentMinus2Years, 3.1536E07, 0);
        original.addElement(sub);
        Vector multimod3 = new Vector();
        Vector notmod3 = new Vector();
        // 42 server-side names, fetched from RestUrls by index 0 through 41.
        int total = 42;
        RestUrls r = RestUrls.getInstance();
        // Counting down from 41 to 0 only changes insertion order, and the later sort makes that
        // irrelevant. Indices 0, 3, …, 39 (14 of them) get the six-month-old start and go to
        // multimod3; the other 28 get the two-year-old start and go to notmod3.
        for (int i = total -1; i >= 0; i--) {
            String name;
            // Each name goes both into a subscription and into one expected list, so the two stay
            // in step.
            name = r.getServerSideSubscriptionName(i);
            long requiredTime;
            // Every third subscription is still valid, the others have expired
            if ((i % 3) == 0) {
                requiredTime = currentMinus6Months;
                multimod3.addElement(name);
            } else {
                requiredTime = currentMinus2Years;
                notmod3.addElement(name);
            }
            sub = new SubscriptionImpl(name, requiredTime, 3.1536E07, 0);
            original.addElement(sub);
        }
 
        // The round trip must preserve name, start time and span for the expiry checks below to
        // give the expected counts.
        String str = SubscrDbImpl.subscriptionArrayToString(original);
        
        Vector convertedVector = SubscrDbImpl.parseSubscriptionsFromString(str);
        // A null parse result ends the test with no PASSED or FAILED line at all.
        if (convertedVector == null) {
            return;
        }
        int notMarineCount = 0;
        int notExpiredMarineCount = 0;
        int expiredMarineCount = 0;
                        
        // Each parsed element is cast to SubscriptionImpl, so the parser must return that concrete
        // type or the cast throws.
        for (int i = 0;  i < convertedVector.size(); i++) {
            SubscriptionImpl subs = (SubscriptionImpl) convertedVector.elementAt(i);
            if (subs.isMarineSubscription() == false) {
                notMarineCount++;
            } else {
                // Expiry is judged against the current clock. The six-month and two-year starts
                // leave about half a year of margin either side of the one-year span, so a slow
                // run does not flip the result.
                if (subs.hasExpired()) {
                    expiredMarineCount++;
                } else {
                    notExpiredMarineCount++;
                }
            }
        }
        
        Vector expiredNotRenewedResort = new Vector();
        Vector expiredNotRenewedState = new Vector();
        // Expected: the two pre-loop entries are non-marine, 14 loop entries are marine and valid,
        // and 28 are marine and expired. Only success is printed here; on a mismatch nothing is
        // printed and the test goes on to the second check.
        if (notMarineCount == 2 && notExpiredMarineCount == multimod3.size() && expiredMarineCount == notmod3.size()) {
            Dbg.println("SubscrDbTest:Test Passed");
        }
        // As testFindExpiredNotRenewed shows, the second argument receives expired names and the
        // third non-expired names. The sizes compared below imply that the two non-marine entries
        // are expected in neither list.
        SubscriptionImpl.findExpiredNotRenewedSubscrTypes(convertedVector, expiredNotRenewedState, expiredNotRenewedResort);
        boolean pass1 = false;
        if (expiredNotRenewedState.size() == notmod3.size()) {
            // Only the expected list is sorted. The result list is compared in the order the
            // method produced it, so it must already be in ascending String order.
            Collections.sort(notmod3, _stringComparator);
            int size1L = expiredNotRenewedState.size();
            int c = 0;
            // Counts leading matches and stops at the first difference, so pass1 holds only if
            // every position matches. An empty list gives size1L 0, c 0 and pass1 true.
            for (int i = 0; i < size1L; i++) {
                String s1 = (String) expiredNotRenewedState.elementAt(i);
                String s2 = (String) notmod3.elementAt(i);
                if (s1.equals(s2)) {
                    c++ ;
                } else {
                    break;
                }
            }
            pass1 = (c == size1L);
        }
        boolean pass2 = false;
        // Same check for the non-expired names against the 14 every-third entries.
        if (expiredNotRenewedResort.size() == multimod3.size()) {
            Collections.sort(multimod3, _stringComparator);
            int size1L = expiredNotRenewedResort.size();
            int c = 0;
            for (int i = 0; i < size1L; i++) {
                String s1 = (String) expiredNotRenewedResort.elementAt(i);
                String s2 = (String) multimod3.elementAt(i);
                if (s1.equals(s2)) {
                    c++ ;
                } else {
                    break;
                }
            }
            pass2 = (c == size1L);
        }
        // Both comparisons must pass; a size mismatch leaves its flag false without comparing any
        // elements.
        if (pass1 && pass2) {
            Dbg.println("SubscrDbTest:Test passed:findExpiredNotRenewedSubscrTypes");
        } else {
            Dbg.println("SubscrDbTest:Test failed:findExpiredNotRenewedSubscrTypes");
        }
    }
    
    /**
     * Five hand-built cases for findExpiredNotRenewedSubscrTypes, each with at most two
     * subscriptions, checking the return code and the contents of the two output lists. Across
     * them the expected return is 2 whenever the expired list ends up non-empty and 1 otherwise.
     */
    private static void testFindExpiredNotRenewed() {
        // The three Vectors are reused by every case and emptied at the start of each block, so a
        // case never sees names left by the one before. The method fills the lists it is given
        // rather than returning new ones.
        final Vector subs = new Vector();
        final Vector expired = new Vector();
        final Vector notExpired = new Vector();
        
       
        // Same six-month and two-year start times as testParsingFunctions; with a one-year span
        // the first is still running and the second has lapsed.
        double currentTime = (double)System.currentTimeMillis()/1000.0;
        final long ONYEAR = 365 * 24 * 3600;
        long currentMinus6Months = (long) ((currentTime - (0.5 * ONYEAR)) * 1000);
        long currentMinus2Years = (long) ((currentTime - (2.0 * ONYEAR)) * 1000);
             
        // One valid subscription only
        {
            subs.removeAllElements();
            expired.removeAllElements();
            notExpired.removeAllElements();
            subs.addElement(new SubscriptionImpl("usmarine",  currentMinus6Months, 3.1536E07, 0));
            int ret = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subs,  expired,  notExpired);
            // Valid alone: return 1, nothing expired, and "usmarine" as the only not-expired name.
            boolean check = (((ret == 1) && (expired.size() == 0) && (notExpired.size() == 1) && (((String) notExpired.elementAt(0)).equals("usmarine")) == true)? true : false);
            if (check) {
                Dbg.println("SubscrDbTest:PASSED:One sub only not expired");
            } else {
                Dbg.println("SubscrDbTest:FAILED:One sub only not expired");
            }
        }
        
        // One expired subscription only
        {
            subs.removeAllElements();
            expired.removeAllElements();
            notExpired.removeAllElements();
            subs.addElement(new SubscriptionImpl("usmarine",  currentMinus2Years, 3.1536E07, 0));            
            int ret = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subs,  expired,  notExpired); 
            // Lapsed alone: return 2, and the name appears only on the expired side.
            boolean check = (((ret == 2) && (expired.size() == 1) && (notExpired.size() == 0) && (((String) expired.elementAt(0)).equals("usmarine")) == true)? true : false);
            if (check) {
                Dbg.println("SubscrDbTest:PASSED:One sub only has expired");
            } else {
                Dbg.println("SubscrDbTest:FAILED:One sub only has expired");
            }
        }
 
        // Two subscriptions of the same type, one expired and one valid
        {
            subs.removeAllElements();
            expired.removeAllElements();
            notExpired.removeAllElements();
            // A lapsed camarine followed by a valid camarine is expected to count as renewed:
            // camarine appears once, only on the not-expired side, and the return is 1.
            subs.addElement(new SubscriptionImpl("camarine",  currentMinus2Years, 3.1536E07, 0));
            subs.addElement(new SubscriptionImpl("camarine",  currentMinus6Months, 3.1536E07, 0));
            int ret = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subs,  expired,  notExpired);
            boolean check = (((ret == 1) && (expired.size() == 0) && (notExpired.size() == 1) && (((String) notExpired.elementAt(0)).equals("camarine")) == true)? true : false);
            if (check) {
                Dbg.println("SubscrDbTest:Passed:Two subs for one country expired, other not expired.");
            } else {
                Dbg.println("SubscrDbTest:FAILED:Two subs for one country expired, other not expired.");
            }
        }

        // Two subscriptions of separate types, one of them expired
        {
            subs.removeAllElements();
            expired.removeAllElements();
            notExpired.removeAllElements();
            // Names are judged per type, so camarine lapsing does not pull in usmarine; each lands
            // on its own side and the return is 2.
            subs.addElement(new SubscriptionImpl("camarine", currentMinus2Years, 3.1536E07, 0));
            subs.addElement(new SubscriptionImpl("usmarine",  currentMinus6Months, 3.1536E07, 0));
            int ret = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subs,  expired,  notExpired);
            boolean check = (((ret == 2) && (expired.size() == 1) && (notExpired.size() == 1) && 
                (((String) expired.elementAt(0)).equals("camarine")) == true) &&
                (((String) notExpired.elementAt(0)).equals("usmarine")) == true)? true : false;
            if (check) {
                Dbg.println("SubscrDbTest:PASSED:Two subs for separate countries. One country has expired.");
            } else {
                Dbg.println("SubscrDbTest:FAILED:Two subs for separate countries. One country has expired.");
            }
        }
    
        // An expired marinelite subscription and a valid subscription of another type
        {
            subs.removeAllElements();
            expired.removeAllElements();
            notExpired.removeAllElements();
            // marinelite is expected to be treated like the other names here: when lapsed, it is
            // listed as expired beside the valid camarine.
            subs.addElement(new SubscriptionImpl("marinelite", currentMinus2Years,  3.1536E07, 0));
            subs.addElement(new SubscriptionImpl("camarine",  currentMinus6Months,  3.1536E07, 0));
            int ret = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subs,  expired,  notExpired);
            boolean check = (((ret == 2) && (expired.size() == 1) && (notExpired.size() == 1) &&
                    (((String) expired.elementAt(0)).equals("marinelite")) == true) &&
                    (((String) notExpired.elementAt(0)).equals("camarine")) == true)? true : false;
            if (check) {
                Dbg.println("SubscrDbTest:PASSED:One valid and one expired marinelite..");
            } else {
                Dbg.println("SubscrDbTest:FAILED:One valid and one expired marinelite..");
            }
        }
    }
        
    /**
     * Unlike the other store cases, this one does not call clearSubs, so it runs against whatever
     * the store held on entry. It adds usmarine twice and camarine twice with identical start time
     * and span and expects the size to grow by exactly 2, one per distinct name.
     */
    static void testRepeatAdds() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance();    
        final Vector originalSubs =  db.getSubscriptionsV();
        Dbg.println(SubscrDbImpl.subscriptionArrayToString(originalSubs));
        // The size is copied into an int before adding, so the comparison does not depend on
        // whether getSubscriptionsV hands back a live Vector.
        final int originalSubsSize = originalSubs.size();
            long currentTime = System.currentTimeMillis();
            db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0);
            db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0);
            db.addSubscriptionToDb("camarine", currentTime, 3.1536E07, 0);
            db.addSubscriptionToDb("camarine", currentTime, 3.1536E07, 0);
        
            final Vector finalv = db.getSubscriptionsV();
            // Growth of 4 would mean identical adds are stored twice; test1_hunting expects the
            // same collapsing for a hunting name.
            if (finalv.size() == originalSubsSize + 2) {
                Dbg.println("SubscrDbTest:SubscrDb Test passed");
                Dbg.println(SubscrDbImpl.subscriptionArrayToString(finalv));
            } else {
                Dbg.println("SubscrDbTest:SubscrDb Test failed");
            }
    }
        
    /**
     * Runs the two Vector-only checks first, then testRepeatAdds, the only one of the three that
     * changes the store.
     */
    static void testParsing() {
        testParsingFunctions();
        testFindExpiredNotRenewed();
        testRepeatAdds();
    }
    
    /**
     * Two trials, one with 172,800 s (2 days) and one with 86,400 s (1 day).
     * getExpiredAndValidSubscrTypes must return 1 and put one entry in each state list, and the
     * vValidStates entry must be the 2-day one. Of two entries of one type, the longer span is
     * expected to be the one reported.
     */
    static void test1_sort() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 172800, 0);
        db.addSubscriptionToDb("marine_trial", currentTime, 86400, 0);
        
        boolean pass = false;
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        final Vector vValidSubs = new Vector();
        final Vector vValidStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
        vValidSubs.removeAllElements();
        vValidStates.removeAllElements();
            
        // The call fills all four Vectors. The check below needs vExpiredStates and vValidStates
        // to match in size, vExpiredSubs and vValidSubs to match in size, and the first pair to
        // hold exactly one element each.
        int ret = db.getExpiredAndValidSubscrTypes(vExpiredSubs, vExpiredStates, vValidSubs, vValidStates);        
        // Any return other than 1 fails the case without looking at the Vectors.
        if (ret == 1) {
            int s1 = vExpiredStates.size();
            int s2 = vValidStates.size();
            int s3 = vExpiredSubs.size();
            int s4 = vValidSubs.size();
            if (s1 == s2 && s3 == s4 && s1 == 1) {
                // Element 0 is cast to Subscription, so the method is expected to put Subscription
                // objects, not names, in this list.
                Subscription sub = (Subscription) (vValidStates.elementAt(0));                
                if (sub.getDisableExpirySecs() == 172800){
                    pass = true;
                }
            }
        }  
        if (true == pass) {
            Dbg.println("SubscrDbTest:test1_sort PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_sort FAILED");
        }
    }
    
    /**
     * An empty store needs no notification: notificationTypeRequired must return 0. Only the
     * return code is checked; the two output Vectors are not inspected.
     */
    static void test2_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (0 == ret) {
            pass = true;
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test2_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_notif FAILED");
        }  
    }
    
    /**
     * A trial with 25,200 s (7 hours) left still returns 0, while test4's 18,000 s (5 hours)
     * returns 1, so the cut-off these cases assume lies between the two spans.
     */
    static void test3_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 25200, 0);
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (0 == ret) {
            pass = true;
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test3_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_notif FAILED");
        }  
    }
    
    /**
     * Code 1 is expected, with the nearly-lapsed trial in vExpiredSubs; its span is read back to
     * show it is that same entry.
     */
    static void test4_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 18000, 0);
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (1 == ret) {
            if (vExpiredSubs.size() == 1) {
                Subscription sub = (Subscription) (vExpiredSubs.elementAt(0));
                if (sub.getDisableExpirySecs() == 18000) {
                    pass = true;
                }
            }
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test4_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_notif FAILED");
        }      
    }
    
    /**
     * A trial with a 0 span gives code 2 and is expected in vExpiredStates, not vExpiredSubs. In
     * these cases the two output lists separate already-lapsed entries from soon-to-lapse ones.
     */
    static void test5_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0);
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (2 == ret) {
            if (vExpiredStates.size() == 1) {
                Subscription sub = (Subscription) (vExpiredStates.elementAt(0));
                if (sub.getDisableExpirySecs() == 0) {
                    pass = true;
                }
            }
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test5_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_notif FAILED");
        }
    }
        
    /**
     * A valid year-long usmarine suppresses the trial's warning: the same 5-hour trial that gave 1
     * in test4 now gives 0.
     */
    static void test6_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        
        db.addSubscriptionToDb("marine_trial", currentTime, 18000, 0); //expires in 5 hours
        db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0); //valid
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (0 == ret) {
            pass = true;
        } 
        if (true == pass) {
            Dbg.println("SubscrDbTest:test6_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_notif FAILED");
        }
    }
    
    /**
     * Likewise, a lapsed trial gives 0 when usmarine is valid for a year, unlike the 2 it gave
     * alone in test5.
     */
    static void test7_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0); //expired
        db.addSubscriptionToDb("usmarine", currentTime, 3.1536E07, 0); //valid
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (0 == ret) {
            pass = true;
        } 
        if (true == pass) {
            Dbg.println("SubscrDbTest:test7_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test7_notif FAILED");
        }
    }
    
    /**
     * 1.2924E06 s is 1,292,400 s, one hour under 15 days (1,296,000 s). With usmarine that close
     * to its end, code 3 is expected even though the trial has lapsed, and the usmarine entry goes
     * into vExpiredSubs.
     */
    static void test8_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0); //expired
        db.addSubscriptionToDb("usmarine", currentTime, 1.2924E06, 0); //valid, expires in less than 15 days
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (3 == ret) {
            if (vExpiredSubs.size() == 1) {
                Subscription sub = (Subscription) (vExpiredSubs.elementAt(0));
                // Exact equality works only if the span reads back unchanged from the value passed
                // to addSubscriptionToDb.
                if (sub.getDisableExpirySecs() == 1.2924E06) {
                    pass = true;
                }
            }
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test8_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test8_notif FAILED");
        } 
    }
    
    /**
     * With both lapsed, code 4 is expected and vExpiredStates holds one entry with a 0 span. Both
     * entries have a 0 span, so this check cannot tell which one was placed there.
     */
    static void test9_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        long currentTime = System.currentTimeMillis();
        
        db.addSubscriptionToDb("marine_trial", currentTime, 0, 0); //expired
        db.addSubscriptionToDb("usmarine", currentTime, 0, 0); //expired
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (4 == ret) {
            if (vExpiredStates.size() == 1) {
                Subscription sub = (Subscription) (vExpiredStates.elementAt(0));
                if (sub.getDisableExpirySecs() == 0) {
                    pass = true;
                }
            }
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test9_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test9_notif FAILED");
        } 
    }
    
    /**
     * 1.2996E06 s is 1,299,600 s, one hour over 15 days, so no notification is expected. Together
     * with test11's 1,292,400 s, the two cases sit an hour either side of the 15-day mark named in
     * the comments.
     */
    static void test10_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        db.addSubscriptionToDb("usmarine", System.currentTimeMillis(), 1.2996E06, 0); //valid, expires in more than 15 days
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (0 == ret) {
            pass = true;
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test10_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test10_notif FAILED");
        } 
    }
    
    /**
     * The same near-end usmarine as test8 but without the trial still yields 3, so the lapsed
     * trial does not change that code.
     */
    static void test11_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        db.addSubscriptionToDb("usmarine", System.currentTimeMillis(), 1.2924E06, 0); //valid, expires in less than 15 days
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (3 == ret) {
            if (vExpiredSubs.size() == 1) {
                Subscription sub = (Subscription) (vExpiredSubs.elementAt(0));
                if (sub.getDisableExpirySecs() == 1.2924E06) {
                    pass = true;
                }
            }
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test11_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test11_notif FAILED");
        } 
    }
    
    /**
     * A lapsed usmarine alone gives code 4, the same as with the lapsed trial in test9.
     */
    static void test12_notif() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();    
        boolean pass = false;
        db.addSubscriptionToDb("usmarine", System.currentTimeMillis(), 0, 0); //expired
        final Vector vExpiredSubs = new Vector();
        final Vector vExpiredStates = new Vector();
        vExpiredSubs.removeAllElements();
        vExpiredStates.removeAllElements();
                    
        int ret = db.notificationTypeRequired(vExpiredSubs, vExpiredStates);
        if (4 == ret) {
            if (vExpiredStates.size() == 1) {
                Subscription sub = (Subscription) (vExpiredStates.elementAt(0));
                if (sub.getDisableExpirySecs() == 0) {
                    pass = true;
                }
            }
        }
        if (true == pass) {
            Dbg.println("SubscrDbTest:test12_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test12_notif FAILED");
        } 
    }
    
    /**
     * test1_sort runs first as part of this group; every case here clears the store on entry, so
     * the order affects only the log sequence.
     */
    private static void testNotificationApis() {
        test1_sort();    
        test2_notif();
        test3_notif();
        test4_notif();
        test5_notif();
        test6_notif();
        test7_notif();
        test8_notif();
        test9_notif();
        test10_notif();
        test11_notif();
        test12_notif();
    }
    
    /**
     * Entry point. The groups run in a fixed order, and testRepeatAdds inside testParsing is the
     * only store case that does not clear first, so it alone depends on the store's state on
     * entry. The final clearSubs leaves the store empty, whatever the last hunting case added.
     */
    public static void testSubscrDb() {
        testParsing();
        testAllowGpsFeature();
        test_purchasebutton();
        testNotificationApis();
        test_hunting_subscr();
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();    
    }
    
    /**
     * Three cases on how repeated hunting adds are stored, five on getNumberOfAllowedStates, and
     * six on the network-map, GPS and button rules; each clears the store first.
     */
    static void test_hunting_subscr() {    
       test1_hunting(); 
       test2_hunting();
       test3_hunting();
       test1_numallowed(); 
       test2_numallowed();
       test3_numallowed();
       test4_numallowed();
       test5_numallowed();
       test1_networkallow();
       test2_networkallow();
       test3_networkallow();
       test4_networkallow();
       test5_networkallow(); 
       test6_networkallow();
   }
    
    /**
     * Names for the hunting cases. Where the count argument matters (numallowed and networkallow),
     * HUNTING_ONE is added with 1, HUNTING_FIVE with 5 and HUNTING_ALL with -1, while HUNTING_LITE
     * always gets 0.
     */
    static String HUNTING_LITE = "hunting_trial";
    static String HUNTING_FIVE = "fiveushunting";
    static String HUNTING_ONE = "singleushunting";
    static String HUNTING_ALL = "ushunting";
    
    /**
     * Name, start time, span and count are all identical across the two adds; test2_hunting varies
     * only the start time.
     */
    static void test1_hunting() {
            final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
            db.clearSubs();
            long currentTime = System.currentTimeMillis();
            // Adding the same subscription twice keeps only one
            db.addSubscriptionToDb(HUNTING_FIVE, currentTime, 3.1536E07, 0);        
            db.addSubscriptionToDb(HUNTING_FIVE, currentTime, 3.1536E07, 0);
            int sz = db.getSubscriptionsV().size();
            if (1 == sz) {
                Dbg.println("SubscrDbTest:test1_hunting PASSED");
            } else {
                Dbg.println("SubscrDbTest:test1_hunting FAILED\n");
            }
        }
    
    static void test2_hunting() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        // A subscription of the same type with a later start time is kept as a separate entry
        db.addSubscriptionToDb(HUNTING_FIVE, currentTime, 3.1536E07, 0);        
        // currentTime + 10 * 1000 is ten seconds later in milliseconds, and that difference alone
        // is expected to keep two entries.
        db.addSubscriptionToDb(HUNTING_FIVE, currentTime + 10 * 1000, 3.1536E07, 0);
        int sz = db.getSubscriptionsV().size();
        if (2 == sz) {
            Dbg.println("SubscrDbTest:test2_hunting PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_hunting FAILED");
        }        
    }
    
    static void test3_hunting() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        // Subscriptions of different types are both kept
        db.addSubscriptionToDb(HUNTING_ONE, currentTime, 3.1536E07, 0);        
        db.addSubscriptionToDb(HUNTING_FIVE, currentTime, 3.1536E07, 0);
        int sz = db.getSubscriptionsV().size();
        if (2 == sz) {
            Dbg.println("SubscrDbTest:test3_hunting PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_hunting FAILED");
        }   
    }
    
    /**
     * A valid trial adds no allowance: 0 states and infiniteAllowed false. Every numallowed case
     * passes null as the argument.
     */
    static void test1_numallowed() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_LITE, currentTime, 3.1536E07, 0);        
        // The result carries a numStatesAllowed count and an infiniteAllowed flag. Both are
        // checked because -1 together with the flag is the unlimited case (test3).
        SubscrDb.NumStatesAllowedResult r = db.getNumberOfAllowedStates(null);
        if (0 == r.numStatesAllowed && !r.infiniteAllowed) {
            Dbg.println("SubscrDbTest:test1_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_numallowed FAILED");
        }        
    }
    
    /**
     * Finite counts of valid entries add up: 1 + 5 gives 6.
     */
    static void test2_numallowed() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_ONE, currentTime, 3.1536E07, 1);        
        db.addSubscriptionToDb(HUNTING_FIVE, currentTime, 3.1536E07, 5);
        SubscrDb.NumStatesAllowedResult r = db.getNumberOfAllowedStates(null);
        if (6 == r.numStatesAllowed && !r.infiniteAllowed) {
            Dbg.println("SubscrDbTest:test2_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_numallowed FAILED");
        }  
    }
    
    
    /**
     * A valid entry with count -1 overrides the finite ones. The result is -1 with infiniteAllowed
     * set, rather than the plain sum 1 + (-1) = 0.
     */
    static void test3_numallowed() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_ONE, currentTime, 3.1536E07, 1);        
        db.addSubscriptionToDb(HUNTING_ALL, currentTime, 3.1536E07, -1);
        SubscrDb.NumStatesAllowedResult r = db.getNumberOfAllowedStates(null);
        if (-1 == r.numStatesAllowed && r.infiniteAllowed) {
            Dbg.println("SubscrDbTest:test3_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_numallowed FAILED");
        }  
    }
    
    /**
     * HUNTING_ALL has a 0 span and so has lapsed. Its -1 is expected to be ignored, leaving the
     * valid five-state entry's 5 with infiniteAllowed false.
     */
    static void test4_numallowed() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_ALL, currentTime, 0, -1);        
        db.addSubscriptionToDb(HUNTING_FIVE, currentTime, 3.1536E07, 5);
        SubscrDb.NumStatesAllowedResult r = db.getNumberOfAllowedStates(null);
        if (5 == r.numStatesAllowed && !r.infiniteAllowed) {
            Dbg.println("SubscrDbTest:test4_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_numallowed FAILED");
        }  
    }
 
    /**
     * A lapsed unlimited entry on its own gives 0 and no infinite allowance, the same as the trial
     * in test1.
     */
    static void test5_numallowed() {
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_ALL, currentTime, 0, -1);        
        SubscrDb.NumStatesAllowedResult r = db.getNumberOfAllowedStates(null);
        if (0 == r.numStatesAllowed && !r.infiniteAllowed) {
            Dbg.println("SubscrDbTest:test5_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_numallowed FAILED");
        }
    }
    
    /**
     * Each networkallow case checks four results against one store setup: getAllowNetworkMap,
     * allowGpsFeatureHunt, the instance method showPurchaseButtonForThisPackageHunt and the static
     * showPermanentReviewButtonForThisPackageHunt. With an empty store, the map is allowed with
     * disableReason -1, GPS gives 0 and both buttons are shown.
     */
    static void test1_networkallow() {        
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        SubscrDb.AllowNetworkMapResult r = db.getAllowNetworkMap(null);
        // In every networkallow case, disableReason -1 goes with allowed; the values 0 and 1
        // appear only when allowed is false.
        if (r.allowed && r.disableReason == -1) {
            Dbg.println("SubscrDbTest:test1_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_networkallow FAILED");
        }
        
        // Same 0/1/2 code range as the marine allowGpsFeature cases.
        if (0 == db.allowGpsFeatureHunt()) {
            Dbg.println("SubscrDbTest:test1_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_gps FAILED");
        }
        
        // The hunting cases take the lite package name from getLitePackageNameForTesting, not from
        // getLitePackageName as the marine cases do.
        String flavorPackageName = AppType.getLitePackageNameForTesting();
        if (db.showPurchaseButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test1_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_purchbutton FAILED");
        }
        
        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test1_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_showperm FAILED");
        }
        
    }
    
    /**
     * A valid hunting trial changes nothing from the empty store: network allowed, GPS 0, both
     * buttons shown.
     */
    static void test2_networkallow() {        
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_LITE, currentTime, 3.1536E07, 0);   
        SubscrDb.AllowNetworkMapResult r = db.getAllowNetworkMap(null);
        if (r.allowed && r.disableReason == -1) {
            Dbg.println("SubscrDbTest:test2_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_networkallow FAILED");
        }
        
        if (0 == db.allowGpsFeatureHunt()) {
            Dbg.println("SubscrDbTest:test2_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_gps FAILED");
        }
        
        String flavorPackageName = AppType.getLitePackageNameForTesting();
        if (db.showPurchaseButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test2_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_purchbutton FAILED");
        } 
        
        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test2_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_showperm FAILED");
        }
        
    }
    
    /**
     * A lapsed trial alone blocks the network map with disableReason 0 and gives GPS code 2, while
     * both buttons stay shown.
     */
    static void test3_networkallow() {        
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_LITE, currentTime, 0, 0);   
        SubscrDb.AllowNetworkMapResult r = db.getAllowNetworkMap(null);
        if (!r.allowed && r.disableReason == 0) {
            Dbg.println("SubscrDbTest:test3_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_networkallow FAILED");
        }
        
        if (2 == db.allowGpsFeatureHunt()) {
            Dbg.println("SubscrDbTest:test3_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_gps FAILED");
        }
        
        String flavorPackageName = AppType.getLitePackageNameForTesting();
        if (db.showPurchaseButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test3_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_purchbutton FAILED");
        } 
        
        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test3_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_showperm FAILED");
        }
    }
    
    /**
     * Adding a valid single-state subscription to the lapsed trial restores the network map and
     * GPS code 0 and hides both buttons.
     */
    static void test4_networkallow() {        
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_LITE, currentTime, 0, 0);   
        db.addSubscriptionToDb(HUNTING_ONE, currentTime, 3.1536E07, 1);
        SubscrDb.AllowNetworkMapResult r = db.getAllowNetworkMap(null);
        if (r.allowed && r.disableReason == -1) {
            Dbg.println("SubscrDbTest:test4_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_networkallow FAILED");
        }
        
        if (0 == db.allowGpsFeatureHunt()) {
            Dbg.println("SubscrDbTest:test4_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_gps FAILED");
        }
        
        String flavorPackageName = AppType.getLitePackageNameForTesting();
        if (!db.showPurchaseButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test4_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_purchbutton FAILED");
        } 
        
        if (!SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test4_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_showperm FAILED");
        }
    }
    
    /**
     * A lapsed single-state entry next to a valid five-state one still gives the allowed result
     * and hidden buttons. One valid paid entry is enough here, unlike the marine
     * test5_purchasebutton, where a lapsed gbmarine reshowed the button.
     */
    static void test5_networkallow() {        
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_LITE, currentTime, 0, 0);
        db.addSubscriptionToDb(HUNTING_ONE, currentTime, 0, 1);
        db.addSubscriptionToDb(HUNTING_FIVE, currentTime, 3.1536E07, 5);
        SubscrDb.AllowNetworkMapResult r = db.getAllowNetworkMap(null);
        if (r.allowed && r.disableReason == -1) {
            Dbg.println("SubscrDbTest:test5_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_networkallow FAILED");
        }
        
        if (0 == db.allowGpsFeatureHunt()) {
            Dbg.println("SubscrDbTest:test5_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_gps FAILED");
        }
        
        String flavorPackageName = AppType.getLitePackageNameForTesting();
        if (!db.showPurchaseButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test5_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_purchbutton FAILED");
        } 
        
        if (!SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test5_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_showperm FAILED");
        }
    }

    /**
     * A lapsed trial plus a lapsed unlimited entry blocks the map with disableReason 1 rather than
     * 0, gives GPS code 1 rather than 2, and shows both buttons. The lapsed paid entry is what
     * separates this case from test3.
     */
    static void test6_networkallow() {        
        final SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance(); 
        db.clearSubs();
        long currentTime = System.currentTimeMillis();
        db.addSubscriptionToDb(HUNTING_LITE, currentTime, 0, 0);
        db.addSubscriptionToDb(HUNTING_ALL, currentTime, 0, -1);
        SubscrDb.AllowNetworkMapResult r = db.getAllowNetworkMap(null);
        if (!r.allowed && r.disableReason == 1) {
            Dbg.println("SubscrDbTest:test6_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_networkallow FAILED");
        }
        
        if (1 == db.allowGpsFeatureHunt()) {
            Dbg.println("SubscrDbTest:test6_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_gps FAILED");
        }
        
        String flavorPackageName = AppType.getLitePackageNameForTesting();
        if (db.showPurchaseButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test6_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_purchbutton FAILED");
        } 
        
        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(flavorPackageName)) {
            Dbg.println("SubscrDbTest:test6_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_showperm FAILED");
        }
    }
    
}
