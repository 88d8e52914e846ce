package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * One subscription: its type, its start in milliseconds, how long it lasts in seconds and how
 * many states it allows (-1 for all). It has expired once its end is not after now, so a
 * duration of 0 is expired at once. Stored as one <subscr subscrtype sts disableexpiry numsta/>
 * element, with sts in seconds like the map store's replies.
 */
class SubscriptionImpl implements Subscription {
	private static final String ELEMENT_NAME = "subscr";
	private static final String TYPE_ATTR = "subscrtype";
	private static final String START_ATTR = "sts";
	private static final String DURATION_ATTR = "disableexpiry";
	private static final String NUMSTATES_ATTR = "numsta";

	private String _subscrType;
	private long _startTimeMillis;
	private double _durationSecs;
	private int _numStatesAllowed;

	SubscriptionImpl(String subscrType, long startTimeMillis, double durationSecs, int numStatesAllowed) {
		_subscrType = subscrType;
		_startTimeMillis = startTimeMillis;
		_durationSecs = durationSecs;
		_numStatesAllowed = numStatesAllowed;
	}

	public boolean hasExpired() {
		return getEndTimeSecs() <= System.currentTimeMillis() / 1000.0;
	}

	public String getSubscrType() {
		return _subscrType;
	}

	public double getEndTimeSecs() {
		return _startTimeMillis / 1000.0 + _durationSecs;
	}

	public long getStartTimeMillis() {
		return _startTimeMillis;
	}

	public double getDisableExpirySecs() {
		return _durationSecs;
	}

	public int getNumStatesAllowed() {
		return _numStatesAllowed;
	}

	/**
	 * Marine and hunting subscriptions count for the licence checks; others (resort packs such as
	 * "fiveresorts") do not.
	 */
	boolean isMarineSubscription() {
		return _subscrType.indexOf("marine") >= 0 || _subscrType.indexOf("hunting") >= 0;
	}

	public String toString() {
		return "<" + ELEMENT_NAME + " " + TYPE_ATTR + "=\"" + escape(_subscrType) + "\" "
			+ START_ATTR + "=\"" + (_startTimeMillis / 1000.0) + "\" "
			+ DURATION_ATTR + "=\"" + _durationSecs + "\" "
			+ NUMSTATES_ATTR + "=\"" + _numStatesAllowed + "\"/>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Missing numbers read as 0; a number that does not parse throws.
	 */
	static Subscription subscriptionFromXmlElement(Element e) {
		String type = e.getAttribute(TYPE_ATTR);
		long start = Math.round(parseDouble(e.getAttribute(START_ATTR)) * 1000.0);
		double duration = parseDouble(e.getAttribute(DURATION_ATTR));
		String numSta = e.getAttribute(NUMSTATES_ATTR);
		int numStates = (numSta == null || numSta.equals("")) ? 0 : Integer.parseInt(numSta);
		return new SubscriptionImpl(type, start, duration, numStates);
	}

	private static double parseDouble(String s) {
		return (s == null || s.equals("")) ? 0 : Double.parseDouble(s);
	}

	private static Comparator s_comparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			Subscription s1 = (Subscription) o1;
			Subscription s2 = (Subscription) o2;
			int c = s1.getSubscrType().compareTo(s2.getSubscrType());
			if (c == 0) {
				c = Long.compare(s1.getStartTimeMillis(), s2.getStartTimeMillis());
			}
			if (c == 0) {
				c = Double.compare(s1.getEndTimeSecs(), s2.getEndTimeSecs());
			}
			return c;
		}
	};

	/**
	 * By type, then start, then end.
	 */
	static Comparator getSubscriptionComparator() {
		return s_comparator;
	}

	static int findExpiredNotRenewedSubscrTypes(Vector subs, Vector expiredTypes, Vector validTypes) {
		return findExpiredNotRenewedSubscrTypes(subs, expiredTypes, validTypes, new Vector(), new Vector());
	}

	/**
	 * Sorts the marine subscriptions by type: a type with any unexpired entry is valid (renewed),
	 * else expired. Each type is listed once, names in ascending order, and the object lists hold
	 * the entry of that type that ends last. Returns 0 when there is no marine subscription, 2
	 * when some type has expired, else 1.
	 */
	static int findExpiredNotRenewedSubscrTypes(Vector subs, Vector expiredTypes, Vector validTypes,
	                                            Vector expiredSubscr, Vector validSubscr) {
		Hashtable latestValid = new Hashtable();
		Hashtable latestExpired = new Hashtable();
		if (subs != null) {
			for (int i = 0; i < subs.size(); i++) {
				SubscriptionImpl s = (SubscriptionImpl) subs.elementAt(i);
				if (!s.isMarineSubscription()) {
					continue;
				}
				Hashtable table = s.hasExpired() ? latestExpired : latestValid;
				Subscription prev = (Subscription) table.get(s.getSubscrType());
				if (prev == null || prev.getEndTimeSecs() < s.getEndTimeSecs()) {
					table.put(s.getSubscrType(), s);
				}
			}
		}
		Vector valid = new Vector(latestValid.keySet());
		Vector expired = new Vector();
		for (Object type : latestExpired.keySet()) {
			if (!latestValid.containsKey(type)) {
				expired.addElement(type);
			}
		}
		Collections.sort(valid);
		Collections.sort(expired);
		for (int i = 0; i < valid.size(); i++) {
			validTypes.addElement(valid.elementAt(i));
			validSubscr.addElement(latestValid.get(valid.elementAt(i)));
		}
		for (int i = 0; i < expired.size(); i++) {
			expiredTypes.addElement(expired.elementAt(i));
			expiredSubscr.addElement(latestExpired.get(expired.elementAt(i)));
		}
		if (valid.size() == 0 && expired.size() == 0) {
			return SubscrDb.NO_SUBSCRIPTIONS_FOUND;
		}
		return (expired.size() > 0) ? SubscrDb.SOME_SUBSCRIPTIONS_EXPIRED : SubscrDb.ALL_SUBSCRIPTIONS_VALID;
	}

	/**
	 * Adds the subscription unless one of the same type, start and duration is already there.
	 */
	static boolean addToSubscriptionArrayIfNecessary(Vector subs, String subscrType, long startTimeMillis,
	                                                 double durationSecs, int numStatesAllowed) {
		for (int i = 0; i < subs.size(); i++) {
			Subscription s = (Subscription) subs.elementAt(i);
			if (s.getSubscrType().equals(subscrType) && s.getStartTimeMillis() == startTimeMillis
				&& s.getDisableExpirySecs() == durationSecs) {
				return false;
			}
		}
		subs.addElement(new SubscriptionImpl(subscrType, startTimeMillis, durationSecs, numStatesAllowed));
		return true;
	}
}
