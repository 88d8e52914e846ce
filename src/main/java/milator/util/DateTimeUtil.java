/*
 * Formats instants as local date stamps, UTC ISO 8601 stamps, clock times, durations and ETA text,
 * and parses ISO 8601-like strings back to milliseconds. It also turns the fixed season, expiry
 * and analyzer date constants into instants. Each formatter taking millis or a Date builds a
 * Calendar and delegates to its Calendar overload, which zero-pads every field except the year.
 * The constant dates are computed once in the default time zone and cached in static fields, each
 * with its own filled marker. The license and map expiry checks return false for any input.
 */
package milator.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateTimeUtil
{
	// Expiry date
	static private int EXPIRY_YEAR = 2011;
	/**
	 * Months use Calendar's zero-based numbering (JULY is 6), matching the month comparisons
	 * below.
	 */
	static private int EXPIRY_MONTH = Calendar.JULY;
	static private int EXPIRY_DAY = 1;

	// Start of tracking season
	static private int SEASON_START_YEAR = 2010;
	static private int SEASON_START_MONTH = Calendar.JULY;
	static private int SEASON_START_DAY = 1;

	// Season start time
	static private int SEASON_START_HOUR = 0;
	static private int SEASON_START_MINUTE = 0;
	static private int SEASON_START_MSEC = 0;

	// Season end time
	static private int SEASON_EXPIRY_HOUR = 0;
	static private int SEASON_EXPIRY_MINUTE = 0;
	static private int SEASON_EXPIRY_MSEC = 0;

	// Guidance analyzer update date
	static private int ANALYZER_YEAR = 2010;
    static private int ANALYZER_MONTH = Calendar.SEPTEMBER;
	static private int ANALYZER_DAY = 18;

	// Guidance analyzer update time
	static private int ANALYZER_HOUR = 0;
	static private int ANALYZER_MINUTE = 0;
	static private int ANALYZER_MSEC = 0;

	public static boolean hasLicenseExpired() {
		return false; // Disable license expire
	}

	public static String getCurrentDateStamp() {

		return convertToDateStamp(System.currentTimeMillis());
	}

	/**
	 * @return date stamp in format: YYYYMMDD_HHMMSS
	 * @see convertToDateStamp(Calendar)
	 */
	public static String convertToDateStamp(long millis) {

		// Uses the default time zone, so the same millis give different stamps on devices set to
		// different zones.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(millis));

		return convertToDateStamp(cal);
	}

	/**
	 * @return date stamp in format: YYYYMMDD_HHMMSS
	 * @see convertToDateStamp(Calendar)
	 */
    public static String convertToDateStamp(Date date) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return convertToDateStamp(cal);
	}

	/**
	 * @return date stamp in format: YYYYMMDD_HHMMSS
	 */
	public static String convertToDateStamp(Calendar cal) {

		String year = String.valueOf(cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so MONTH 2 becomes "03". Single digits are padded, so
		// 9:07:03 gives "_090703".
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);

		if (month.length() == 1)
			month = "0" + month;

		String day = String.valueOf(cal.get(Calendar.DATE));

		if (day.length() == 1)
			day = "0" + day;

		String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

		if (hour.length() == 1)
			hour = "0" + hour;

		String minute = String.valueOf(cal.get(Calendar.MINUTE));

		if (minute.length() == 1)
			minute = "0" + minute;

		String second = String.valueOf(cal.get(Calendar.SECOND));

		if (second.length() == 1)
			second = "0" + second;

		return year + month + day + "_" + hour + minute + second;
	}

	/**
	 * Get the GMT universal time in the format:
	 *
	 * YYYY-MM-DDTHH:MM:SSZ
	 *
	 * with these fields:
	 *
	 *  YYYY - Year
	 *    - (four digits)
	 *
	 *  MM - Month
	 *    - (zero-padded two digits, January is beginning of year)
	 *
	 *  DD - Day of Month
	 *    - (zero-padded two digits, first is beginning of month)
	 *
	 *  T - Separator between date and time (uppercase T)
	 *
	 *  HH - Hours
	 *    - (zero-padded two digits)
	 *
	 *  MM - Minutes
	 *    - (zero-padded two digits)
	 *
	 *  SS - Seconds
	 *    - (zero-padded two digits)
	 *
	 *  Z - Time Zone, Zulu, GMT.
	 *    - (uppercase Z)
	 *
	 * Example:  2011-01-12T23:05:57Z
	 *
	 * @param millis time in milliseconds
	 * @return UTC formatted time,
	 */
	public static String getUniversalDateStamp(long millis)
	{
		// A GMT calendar makes the fields UTC whatever the device zone, unlike convertToDateStamp,
		// which uses local time.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		if (cal == null)
			cal = Calendar.getInstance();
		cal.setTime(new Date(millis));

		return getUniversalDateStamp(cal);
	}

	public static String getUniversalDateStamp(final Date date)
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		if (cal == null)
			cal = Calendar.getInstance();
		cal.setTime(date);

		return getUniversalDateStamp(cal);
	}

	public static String getUniversalDateStamp(final Calendar cal)
	{
		String year = String.valueOf(cal.get(Calendar.YEAR));
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);

		if (month.length() == 1)
			month = "0" + month;

		String day = String.valueOf(cal.get(Calendar.DATE));

		if (day.length() == 1)
			day = "0" + day;

		String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

		if (hour.length() == 1)
			hour = "0" + hour;

		String minute = String.valueOf(cal.get(Calendar.MINUTE));

		if (minute.length() == 1)
			minute = "0" + minute;

		String second = String.valueOf(cal.get(Calendar.SECOND));

		if (second.length() == 1)
			second = "0" + second;

		return year + "-" + month + "-" + day + "T" + hour + ":" + minute + ":" + second + "Z";
	}

	public static String convertToTimeStamp(long millis) {

		return convertToTimeStamp(millis, true);
	}

	public static String convertToTimeStamp(Date date) {

		return convertToTimeStamp(date, true);
	}

	public static String convertToTimeStpam(Calendar cal) {

		return convertToTimeStamp(cal, true);
	}

	public static String convertToTimeStamp(long millis, boolean addSeconds) {

		return convertToTimeStamp(new Date(millis), addSeconds);
	}

	public static String convertToTimeStamp(Date date, boolean addSeconds) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return convertToTimeStamp(cal, addSeconds);

	}

	public static String convertToTimeStamp(Calendar cal, boolean addSeconds) {

		// HOUR_OF_DAY gives a 24-hour clock, so 21:05:07 prints as "21:05:07", or as "21:05"
		// without seconds.
		String hour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));

		if (hour.length() == 1) {
			hour = "0" + hour;
		}

		String minute = Integer.toString(cal.get(Calendar.MINUTE));

		if (minute.length() == 1) {
			minute = "0" + minute;
		}

		if (addSeconds) {
			String second = Integer.toString(cal.get(Calendar.SECOND));

			if (second.length() == 1) {
				second = "0" + second;
			}

			return hour + ":" + minute + ":" + second;

		} else {
			return hour + ":" + minute;
		}
	}

	public static String getTimeInterval(Date time1, Date time2) {

		long millis1 = time1.getTime();
		long millis2 = time2.getTime();

		// The interval is time2 minus time1, so time2 must be the later one for a positive result.
		return getTimeInterval(millis2 - millis1);
	}

	public static String getTimeInterval(long millis) {

		StringBuffer sb = new StringBuffer();

		// Sub-second millis are truncated, and hours are not wrapped at 24. If
		// UnitUtil.SECOND_IN_HOUR is 3600, 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes
		// and 5 seconds: "01:02:05". 100 hours print as "100".
		long seconds = millis / 1000;
		long hours = seconds / UnitUtil.SECOND_IN_HOUR;
		long minutes = (seconds % UnitUtil.SECOND_IN_HOUR) / 60;
		seconds %= 60;

		String hourString = String.valueOf(hours);

		if (hourString.length() == 1) {
			hourString = "0" + hourString;
		}

		String minuteString = String.valueOf(minutes);

		if (minuteString.length() == 1) {
			minuteString = "0" + minuteString;
		}

		String secondString = String.valueOf(seconds);

		if (secondString.length() == 1) {
			secondString = "0" + secondString;
		}

		return sb.append(hourString).append(":").append(minuteString).append(":").append(secondString).toString();
	}

	private static Calendar _expiryCal;
	private static Calendar getExpiryDate()
	{
		// Cached on first call and returned as the shared instance, so a caller that changes it
		// changes later results.
		if (_expiryCal != null)
			return _expiryCal;
		_expiryCal = Calendar.getInstance();
		_expiryCal.set(Calendar.YEAR, EXPIRY_YEAR);
		_expiryCal.set(Calendar.MONTH, EXPIRY_MONTH);
		_expiryCal.set(Calendar.DAY_OF_MONTH, EXPIRY_DAY);
		// The time of day comes from the season-start constants. SECOND is never set, so it keeps
		// the seconds of the moment of the first call.
		_expiryCal.set(Calendar.HOUR_OF_DAY, SEASON_START_HOUR);
		_expiryCal.set(Calendar.MINUTE, SEASON_START_MINUTE);
		_expiryCal.set(Calendar.MILLISECOND, SEASON_START_MSEC);

		return _expiryCal;
	}

	public static String getExpiryDateString() {
		// Date.toString renders the instant in the default time zone.
		return getExpiryDate().getTime().toString();
	}
	
	private static long _seasonStart;
	private static boolean _seasonStartComputed;

	public static long getSeasonStartTime()
	{
		// The boolean flag, not a zero value, marks the cache as filled.
		if (_seasonStartComputed)
			return _seasonStart;
		final Calendar seasonStart = Calendar.getInstance();
		seasonStart.set(Calendar.YEAR, SEASON_START_YEAR);
		seasonStart.set(Calendar.MONTH, SEASON_START_MONTH);
		seasonStart.set(Calendar.DAY_OF_MONTH, SEASON_START_DAY);

		seasonStart.set(Calendar.HOUR_OF_DAY, SEASON_START_HOUR);
		seasonStart.set(Calendar.MINUTE, SEASON_START_MINUTE);
		seasonStart.set(Calendar.MILLISECOND, SEASON_START_MSEC);
		// As with the expiry date, seconds are not set and come from the current time at the first
		// call.
		_seasonStart = seasonStart.getTime().getTime();
		_seasonStartComputed = true;
		return _seasonStart;
	}
	
	private static long _seasonEnd;
	private static boolean _seasonEndComputed;
	public static long getSeasonEndTime()
	{
		if (_seasonEndComputed)
			return _seasonEnd;
		// Expiry date
		final Calendar expiryCal = Calendar.getInstance();
		expiryCal.set(Calendar.YEAR, EXPIRY_YEAR);
		expiryCal.set(Calendar.MONTH, EXPIRY_MONTH);
		expiryCal.set(Calendar.DAY_OF_MONTH, EXPIRY_DAY);
		expiryCal.set(Calendar.HOUR_OF_DAY, SEASON_EXPIRY_HOUR);
		expiryCal.set(Calendar.MINUTE, SEASON_EXPIRY_MINUTE);
		expiryCal.set(Calendar.MILLISECOND, SEASON_EXPIRY_MSEC);
		// Same date as the expiry calendar, but with the season-expiry time constants and its own
		// cache.
		_seasonEnd = expiryCal.getTime().getTime();
		_seasonEndComputed = true;
		return _seasonEnd;
	}
	
	private static Calendar _analyzerCal;
	private static long _analyzerTime;

	public static long getAnalyzerUpdateDate()
	{
		// A non-null _analyzerCal marks _analyzerTime as computed. This is the only cached date
		// that sets SECOND to 0.
		if (_analyzerCal != null)
			return _analyzerTime;
		// Guidance Analyzer update date
		_analyzerCal = Calendar.getInstance();
		_analyzerCal.set(Calendar.YEAR, ANALYZER_YEAR);
		_analyzerCal.set(Calendar.MONTH, ANALYZER_MONTH);
		_analyzerCal.set(Calendar.DAY_OF_MONTH, ANALYZER_DAY);
		_analyzerCal.set(Calendar.HOUR_OF_DAY, ANALYZER_HOUR);
		_analyzerCal.set(Calendar.MINUTE, ANALYZER_MINUTE);
		_analyzerCal.set(Calendar.SECOND, 0);
		_analyzerCal.set(Calendar.MILLISECOND, ANALYZER_MSEC);
		_analyzerTime = _analyzerCal.getTime().getTime();
		return _analyzerTime;
	}
	
	public static String getSeasonName(int day, int month, int year)
	{
		final String previousName = String.valueOf(year-1) + "-" + String.valueOf(year);
		final String currentName = String.valueOf(year) + "-" + String.valueOf(year+1);
		// Months up to Calendar.JULY belong to the season that began the year before. For year Y,
		// Calendar.MARCH gives "(Y-1)-Y" and Calendar.AUGUST gives "Y-(Y+1)"; day is not
		// consulted.
		return month <= Calendar.JULY ? previousName : currentName;
	}
	
	public static boolean inCurrentSeason(int day, int month, int year)
	{
		// True for August to December of the start year or January to July of the expiry year.
		// month must be a zero-based Calendar value.
		if (year == SEASON_START_YEAR && month > Calendar.JULY)
			return true;
		if (year == EXPIRY_YEAR && month <= Calendar.JULY)
			return true;
		return false;
	}

    public static String getCurrentSeasonName()
    {
        return String.valueOf(SEASON_START_YEAR) + "-" + String.valueOf(EXPIRY_YEAR);
    }

	private static long computeTime(final String time) {
		// matches() needs the whole string to fit. Any mismatch or parse failure returns 0, the
		// same value as the epoch.
		final Matcher matcher = ISO8601_TIME.matcher(time);
		if (!matcher.matches()) {
			return 0;
		}

		long fractionMillis = 0;
		long millis = 0;
		try {
			// group 1 looks like "2007"
			final int year = Integer.parseInt(matcher.group(1));

			// group 2 looks like "10"
			final int month = Integer.parseInt(matcher.group(2)) - 1;

			// group 3 looks like "15"
			final int day = Integer.parseInt(matcher.group(3));

			// group 5 looks like "13"
			final int hour = Integer.parseInt(matcher.group(5));

			// group 6 looks like "19"
			final int minute = Integer.parseInt(matcher.group(6));

			// group 7 looks like "06"
			final int second = Integer.parseInt(matcher.group(7));

			// group 8 looks like ".999"
			final String fraction = matcher.group(8);
			// Group 8 keeps its leading dot, so ".25" parses as 0.25 and adds 250 ms. Group 4, the
			// T or whitespace separator, is never read.
			if (fraction != null) {
				final double dfraction = Double.parseDouble(fraction);
				fractionMillis = (int) (dfraction * 1000); // milliseconds
			} else {
				fractionMillis = 0;
			}

			// group 9 looks like "Z" for GMT time
			final String tzstring = matcher.group(9);
			// A trailing Z selects GMT; without it the fields are read in the default time zone.
			final boolean gmttime = (tzstring != null);

			final Calendar cal;
			if (gmttime)
				cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			else
				cal = Calendar.getInstance();
			// Calendar is lenient by default, so out-of-range fields roll over: month 13 becomes
			// January of the next year instead of failing.
			cal.set(year, month, day, hour, minute, second);
			// Clears the milliseconds that getInstance took from the current time, so only the
			// parsed fraction is added.
			cal.set(Calendar.MILLISECOND, 0);
			millis = cal.getTimeInMillis();
		} catch (Exception e) {
			return 0;
		}
		return millis + fractionMillis;
	}

     /**
      * Accepts YYYY-MM-DD, a T or whitespace, HH:MM:SS, an optional fraction of any length and an
      * optional Z. Numeric offsets such as +02:00 do not match.
      */
     private static final Pattern ISO8601_TIME =
         Pattern.compile("(\\d{4})-(\\d\\d)-(\\d\\d)(T|[\\s]+)(\\d\\d):(\\d\\d):(\\d\\d)(?:(\\.\\d+))?(Z)?");


     /**
      * Converts ISO 8601 date stamps of the form YYYY-MM-DDTHH:MM:SS[.fff][Z]
      * to milliseconds.
      *
      * @param dateStamp
      *            the timestamp string
      * @return corresponding absolute millisecond time, or 0 if it can't be parsed
      */
     public static long parseUniversalDateStamp(String dateStamp) {

         return computeTime(dateStamp);
     }

     public static String timeAsYYYYMMDD(final long time, final String sep) {
         // Uses the local time zone. sep goes between fields, so "-" gives YYYY-MM-DD and an empty
         // sep gives YYYYMMDD.
         final Calendar cal = Calendar.getInstance();
         cal.setTime(new Date(time));

         String year = String.valueOf(cal.get(Calendar.YEAR));
         String month = String.valueOf(cal.get(Calendar.MONTH) + 1);

         if (month.length() == 1)
             month = "0" + month;

         String day = String.valueOf(cal.get(Calendar.DATE));

         if (day.length() == 1)
             day = "0" + day;

         return year + sep + month + sep + day;
     }

    /**
         * Return a formatted string given a relative time in seconds
         * @param seconds
         * @param asTime If true, returns time string for ETA. e.g. "10:25AM"
         * @return Pleasantly formatted string
         */
    public static String timeToETAString(long seconds, boolean asTime) {
        if (!asTime) {
            // Leftover seconds below a minute are dropped. If SECOND_IN_HOUR is 3600, 5400 gives
            // "1 hr 30 min" and 59 gives "0 min".
            long h = seconds/UnitUtil.SECOND_IN_HOUR;
            long m = (seconds%UnitUtil.SECOND_IN_HOUR)/60;
            // H:M
            return h > 0 ? h + " hr " + m + " min" : m + " min";
        } else {
            // Drop the date. Return local time only
            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            // The relative seconds are added to the current time. The short format, including 12-
            // or 24-hour style, follows the default locale.
            long et = System.currentTimeMillis()+seconds*1000;
            Date date = new Date(et);
            return formatter.format(date);
        }
    }

    public static String currentTimeInAmPm() {
        // DateFormat.SHORT follows the default locale, which decides whether AM/PM appears at all.
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        Date date = new Date(System.currentTimeMillis());
        return formatter.format(date);
    }

    public static boolean hasMapExpired(final long mapExpiryTime) {
		return false; // Disable all current map expirations
	}

}
