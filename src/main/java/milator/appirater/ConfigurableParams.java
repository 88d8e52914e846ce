/*
 * Holds the rating prompt's thresholds and dialog texts, starting from the static defaults, and
 * converts them to and from a small XML element named rpar. The numeric settings become attributes
 * and the four texts become CDATA child elements. toString writes the element and parseFromString
 * reads it back, overwriting only fields whose values are present and readable. Both methods take
 * their names from the same static key strings, so keys renamed on one side are renamed on the
 * other. setLocaleSpecificAlertDialogMessages swaps the English texts for resource strings.
 */
package milator.appirater;

import android.content.Context;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.mbglintf.ViewUtil;
import milator.storage.TrackStorePreferences;
import milator.view.R;

//holds the configurable parameters of the rating prompt.
class ConfigurableParams {
	ConfigurableParams()
	{
		// Starting every field at its default means that, on a fresh instance, toString(false)
		// emits just an empty rpar element.
		resetToDefaults();
	}
	
	private void resetToDefaults()
	{
		_okayToShowPermanentRateButton = this.DEFAULT_SHOW_PERM_RATE_BUTTON_VAL;
		_sigEventsTillPrompt  = this.DEFAULT_SIG_EVENTS_TILL_PROMPT ; 
		_minimumNumDownloads = this.DEFAULT_MINIMUM_NUM_DOWNLOADS;
		_daysTillPrompt  = this.DEFAULT_DAYS_TILL_PROMPT ;
		_numTimesMapAppearsBeforePrompt = this.DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT ;
		_daysBeforeReminding = this.DEFAULT_DAYS_BEFORE_REMINDING;
		_maxNumReminders = this.DEFAULT_MAX_NUM_REMINDERS;
		// The texts start as the English constants below; setLocaleSpecificAlertDialogMessages may
		// later replace them.
		_alertTitle = APPIRATER_MESSAGE_TITLE;
		_alertMessage = APPIRATER_MESSAGE ;
		_rateButtonText = APPIRATER_RATE_BUTTON;
		_rateCancelButtonText = APPIRATER_RATE_LATER ;
	}
	
	/**
	 * After this call the texts no longer equal the English constants in most locales, so
	 * toString(false) will then write all four text elements.
	 */
	void setLocaleSpecificAlertDialogMessages(Context context)
	{
		_alertTitle  = ViewUtil.getString(context, R.string.rate_dialog_title);		
		_alertMessage = ViewUtil.getString(context, R.string.rate_dialog_message);		
		_rateButtonText = ViewUtil.getString(context, R.string.rate_dialog_rate);
		_rateCancelButtonText = ViewUtil.getString(context, R.string.rate_dialog_cancel);
	}
	
	//if forceAll is true, all the elements are output.  Otherwise, only the elements
	//which are different from the default values are output. 
	String toString(boolean forceAll)
	{
		StringBuffer retval = new StringBuffer();
		// Worked example: with defaults except _daysTillPrompt = 5, toString(false) gives <rpar
		// num_days="5" ></rpar>, with a double space because both this prefix and each attribute
		// begin with a space.
		retval.append("<rpar ");
        
        // The boolean is written as 1 or 0; parseFromString reads any positive integer back as
        // true.
        if (forceAll || (_okayToShowPermanentRateButton != DEFAULT_SHOW_PERM_RATE_BUTTON_VAL))
            retval.append(" " + SHOW_PERM_BUTTON_KEY + "=\"" + (_okayToShowPermanentRateButton?1:0) + "\"");

        if (forceAll || (_sigEventsTillPrompt != DEFAULT_SIG_EVENTS_TILL_PROMPT ))
        	retval.append(" " + NUM_SIG_EVENTS_KEY  + "=\"" + _sigEventsTillPrompt  + "\"");

        if (forceAll || (_minimumNumDownloads != DEFAULT_MINIMUM_NUM_DOWNLOADS))        
        	retval.append(" " + NUM_MINIMUM_MAPS_KEY  + "=\"" + _minimumNumDownloads   + "\"");

        if (forceAll || (_daysTillPrompt != DEFAULT_DAYS_TILL_PROMPT ))
        	retval.append(" " + NUM_DAYS_KEY  + "=\"" + _daysTillPrompt   + "\"");

        if (forceAll || (_numTimesMapAppearsBeforePrompt != DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT))        
        	retval.append(" " + NUM_MAP_VIEWS_KEY + "=\"" + _numTimesMapAppearsBeforePrompt  + "\"");
        
        if (forceAll || (_daysBeforeReminding != DEFAULT_DAYS_BEFORE_REMINDING ))        
        	retval.append(" " + DAYS_BEFORE_REMINDING_KEY + "=\"" + _daysBeforeReminding  + "\"");        

        if (forceAll || (_maxNumReminders != DEFAULT_MAX_NUM_REMINDERS ))
        	retval.append(" " + MAX_REMINDERS_KEY + "=\"" + _maxNumReminders  + "\"");

        // The start tag must close after every attribute and before any text child element.
        retval.append(" >");

        //Put in the texts/labels
        if ( forceAll || (!_alertTitle.equals(APPIRATER_MESSAGE_TITLE))) 
        	retval.append( "<" + TITLE_KEY + "><![CDATA["+ _alertTitle + "]]></" + TITLE_KEY + ">");
        
        // Each text goes inside CDATA, so characters such as < or & in it are written unescaped.
        if (forceAll || (!_alertMessage.equals(APPIRATER_MESSAGE)))
        	retval.append("<" + MESSAGE_KEY + "><![CDATA["+ _alertMessage + "]]></" + MESSAGE_KEY + ">");
        
        if (forceAll || (!_rateButtonText.equals(APPIRATER_RATE_BUTTON)))
        	retval.append("<" + RATE_BUTTON_KEY + "><![CDATA["+ _rateButtonText + "]]></" + RATE_BUTTON_KEY + ">");
        
        if (forceAll || (!_rateCancelButtonText.equals(APPIRATER_RATE_LATER )))
        	retval.append("<" + CANCEL_BUTTON_KEY + "><![CDATA["+ _rateCancelButtonText + "]]></" + CANCEL_BUTTON_KEY +">");
        
        retval.append("</rpar>");
        
        return retval.toString();
	}

	/**
	 * Returns true only when no exception escapes the whole pass. An absent or non-numeric value
	 * leaves its field unchanged, so parsing merges onto the current state rather than resetting
	 * it.
	 */
	boolean parseFromString(String s)
	{
        DocumentBuilder db;
        DocumentBuilderFactory dbf = null; 
        Document doc = null;
        boolean parsedSuccessfully = false;
        
        try {
        	// A null input returns false without touching any field.
        	if (s == null)
        		return false;
            dbf = DocumentBuilderFactory.newInstance();
            // refuse DTDs so no external entities get resolved
            try {
                // The feature name is the Apache Xerces one; parsers that reject it throw, and the
                // catch lets parsing go on without it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (Exception e){
                    //feature not supported by this parser
            }
            db = dbf.newDocumentBuilder();
            // The string is encoded as UTF-8 before parsing, so the bytes match the parser's
            // default encoding when no declaration is given.
            doc = db.parse(new ByteArrayInputStream(s.getBytes("UTF-8")));
            // normalize text representation
            doc.getDocumentElement().normalize();
            Element docElem = doc.getDocumentElement();
            // DOM getAttribute returns an empty string for a missing attribute, which is why each
            // value below is tested against "" before parsing.
            String showPermButton = docElem.getAttribute(SHOW_PERM_BUTTON_KEY);
            String numSigEvents = docElem.getAttribute(NUM_SIG_EVENTS_KEY);
            String minMaps = docElem.getAttribute(NUM_MINIMUM_MAPS_KEY);
            String numDays = docElem.getAttribute(NUM_DAYS_KEY);
            String numMapViews = docElem.getAttribute(NUM_MAP_VIEWS_KEY);
            String daysBeforeReminding = docElem.getAttribute(DAYS_BEFORE_REMINDING_KEY);
            String maxNumReminders = docElem.getAttribute(MAX_REMINDERS_KEY);
                            
            if (showPermButton != null && !showPermButton.equals("")){
                try {
                    // Example: "0" or "-1" gives false, "2" gives true, and "yes" throws
                    // NumberFormatException, so the field keeps its value.
                    int n = Integer.parseInt(showPermButton,10);
                    _okayToShowPermanentRateButton = (n > 0);
                }
                catch (Exception e){
                        //ignore
                }
            }
            if (numSigEvents != null && !numSigEvents.equals("")){
                try {
                    // No range check is applied, so zero or negative counts are accepted as given.
                    int n = Integer.parseInt(numSigEvents,10);
                    _sigEventsTillPrompt  = n;
                }
                catch (Exception e){
                        //ignore
                }
            }
            if (minMaps != null && !minMaps.equals("")){
                try {
                    int n = Integer.parseInt(minMaps,10);
                    _minimumNumDownloads = n;
                }
                catch (Exception e){
                        //ignore
                }
            }
            
            if (numDays != null && !numDays.equals("")){
                    try {
                        int n = Integer.parseInt(numDays,10);
                        _daysTillPrompt = n;
                    }
                    catch (Exception e) {
                            //ignore
                    }
            }
            if (numMapViews != null && !numMapViews.equals("")){
                    try {
                        int n = Integer.parseInt(numMapViews,10);
                        _numTimesMapAppearsBeforePrompt = n;
                    }
                    catch (Exception e){
                            //ignore
                    }
            }
            if (daysBeforeReminding != null && !daysBeforeReminding.equals("")){
                try {
                    int n = Integer.parseInt(daysBeforeReminding,10);
                    _daysBeforeReminding = n;
                }
                catch (Exception e){
                        //ignore
                }
            }
            if (maxNumReminders != null && !maxNumReminders.equals("")){
                try {
                    int n = Integer.parseInt(maxNumReminders,10);
                    _maxNumReminders = n;
                }
                catch (Exception e){
                        //ignore
                }
            }
            
            // A null result keeps the current text, so a missing title element does not blank the
            // title.
            String title = TrackStorePreferences.getTextFieldOfATag(docElem, TITLE_KEY);
            if (title != null)
                    _alertTitle  = title;
            
            String message = TrackStorePreferences.getTextFieldOfATag(docElem, MESSAGE_KEY);
            if (message != null)
                    _alertMessage = message;
            
            String rateButtonText = TrackStorePreferences.getTextFieldOfATag(docElem, RATE_BUTTON_KEY);
            if (rateButtonText != null)
                    _rateButtonText = rateButtonText;

            String cancelButtonText = TrackStorePreferences.getTextFieldOfATag(docElem, CANCEL_BUTTON_KEY);
            if (cancelButtonText != null)
                    _rateCancelButtonText = cancelButtonText;     
            
            // Reached only if parsing and every lookup above finished without an exception
            // escaping.
            parsedSuccessfully = true;
        }
        catch (Exception e)
        {
        }
        return parsedSuccessfully;
	}
    /**
     * Current values, first set by resetToDefaults and then changed by parsing or localization;
     * toString compares each against its default.
     */
    boolean _okayToShowPermanentRateButton ;
    int _sigEventsTillPrompt  ; 
    int _minimumNumDownloads; 
    int _daysTillPrompt  ;
    int _numTimesMapAppearsBeforePrompt  ;
    int _daysBeforeReminding;
    int _maxNumReminders;
    String _alertTitle;
    String _alertMessage ;
    String _rateButtonText;
    String _rateCancelButtonText ;

    /**
     * These defaults are not final, so assigning a new value changes both what resetToDefaults
     * sets and what toString(false) treats as unchanged.
     */
    static boolean DEFAULT_SHOW_PERM_RATE_BUTTON_VAL = true;
    static int DEFAULT_SIG_EVENTS_TILL_PROMPT = 3; 
    static int DEFAULT_MINIMUM_NUM_DOWNLOADS = 1; 
    static int DEFAULT_DAYS_TILL_PROMPT = 1;
    static int DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT = 10;
    static int DEFAULT_DAYS_BEFORE_REMINDING = 3;
	static int DEFAULT_MAX_NUM_REMINDERS = 3;

	/**
	 * Attribute names shared by toString and parseFromString; a string written under an old name
	 * would no longer be read after a rename.
	 */
	static String NUM_SIG_EVENTS_KEY = "num_sig"; 
	static String NUM_MINIMUM_MAPS_KEY = "min_maps"; 
	static String NUM_DAYS_KEY = "num_days";
	static String NUM_MAP_VIEWS_KEY = "map_views";
	static String DAYS_BEFORE_REMINDING_KEY = "days_remind";
	static String MAX_REMINDERS_KEY = "max_remind";
	static String SHOW_PERM_BUTTON_KEY = "show_perm";
	
	/**
	 * Names of the child elements that carry the dialog texts inside rpar.
	 */
	static String MESSAGE_KEY = "message";
	static String RATE_BUTTON_KEY = "ok";
	static String CANCEL_BUTTON_KEY = "cncl";
	static String TITLE_KEY = "title";

	/**
	 * English fallback texts that also serve as the baseline for toString(false) comparisons.
	 */
	static String APPIRATER_MESSAGE_TITLE = "Liked our app?";
	static String APPIRATER_MESSAGE ="Enjoying our app? Please help us make it better by rating on the App Store.";
	static String APPIRATER_RATE_BUTTON = "Rate - Review";
	static String APPIRATER_RATE_LATER = "Cancel";	
}
