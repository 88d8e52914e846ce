/*
 * Holds the latest instrument readings parsed from NMEA sentences, using NaN as "not yet known"
 * for every field. handleNonAisMessage passes a sentence to the wind, depth and temperature
 * handlers in that order, and the first handler that recognises the sentence type updates its
 * fields. copyData later moves only the valid readings into the screen data object, so earlier
 * good values there are not overwritten by unknown ones.
 */
package milator.aissupport;

import net.sf.marineapi.nmea.sentence.DBTSentence;
import net.sf.marineapi.nmea.sentence.DPTSentence;
import net.sf.marineapi.nmea.sentence.MTASentence;
import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.MWDSentence;
import net.sf.marineapi.nmea.sentence.MWVSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Units;

import milator.util.UnitUtil;

/**
 * Fields use metres, metres per second, degrees and Celsius; the handlers convert other units
 * before storing.
 */
class RawInstrumentsData {
    // wind speed is in meters/second
    double _windSpeed;
    
    // it can be in degrees with respect to magnetic north or true north
    // we use the true north value
    double _windDirectionTrue;
    
    // meters with respect to transducer
    double _depthBelowTransducer;
    
    // depth as reported by DPT sentences
    double _depthWithOffset;
    
    // offset reported along with the DPT depth
    double _offsetForDepth;
    
    // maximum depth we can measure
    double _maxDepthDetectable;

    
    // if we are aware of water temperature, we have it in celsius units
    double _waterTemperature;
    
    // if we are aware of air temperature, we have it in celsius units
    double _airTemperature;

    
    /**
     * Sets every reading to NaN, the sentinel that isValueValid treats as missing.
     */
    void reinit() {
        _windSpeed = Double.NaN;
        _windDirectionTrue = Double.NaN;
        _depthBelowTransducer = Double.NaN;
        _depthWithOffset = Double.NaN;
        _offsetForDepth = Double.NaN;
        _maxDepthDetectable = Double.NaN;
        _waterTemperature = Double.NaN;
        _airTemperature = Double.NaN;
    }

    
    RawInstrumentsData() {
        reinit();
    }
    
    // returns if the sentence was handled
    boolean handleNonAisMessage(Sentence nonAisSentence) {
        // A true result means the sentence type matched, even if no field changed.
        if (handleWindSentences(nonAisSentence))
            return true;
        
        
        if (handleDepthSentences(nonAisSentence))
            return true;
        
        
        if (handleTemperatureSentences(nonAisSentence))
        	return true;
        
        return false;
    }


    boolean handleWindSentences(Sentence nonAisSentence) {
        if (nonAisSentence != null) {
            if (nonAisSentence instanceof MWDSentence) {
                MWDSentence mwdSentence = (MWDSentence)nonAisSentence;
                // Each value is stored only when it is a number, so a sentence missing one field
                // keeps the previous value of that field.
                double windDirection = mwdSentence.getTrueWindDirection();
                if (!Double.isNaN(windDirection))
                    _windDirectionTrue = windDirection;
                
                double windSpeed = mwdSentence.getWindSpeed();
                if (!Double.isNaN(windSpeed)) {
                    _windSpeed = windSpeed;
                } else {
                    // Falls back to the knots field when the metres-per-second field is missing,
                    // and converts it.
                    windSpeed = mwdSentence.getWindSpeedKnots();
                    if (!Double.isNaN(windSpeed))
                        _windSpeed = UnitUtil.knotsTometrespersecond(windSpeed);
 
                }
                
                return true;
            } else if (nonAisSentence instanceof MWVSentence) {
                MWVSentence mwvSentence = (MWVSentence)nonAisSentence;
                // Sentences with any other status change nothing but still count as handled.
                if (mwvSentence.getStatus() == DataStatus.ACTIVE) {
                    // Only true-referenced angles are stored, because _windDirectionTrue holds the
                    // true direction.
                    if (mwvSentence.isTrue())
                        _windDirectionTrue = mwvSentence.getAngle();
                    
                    double windSpeed = mwvSentence.getSpeed();
                    Units windSpeedUnit = mwvSentence.getSpeedUnit();
                    // The speed is stored only when it is reported in km/h, knots or metres per
                    // second. Other units leave the previous value.
                    if (windSpeedUnit == Units.KMH)
                        _windSpeed = UnitUtil.kphTometrespersecond(windSpeed);
                    else if (windSpeedUnit == Units.KNOT)
                        _windSpeed = UnitUtil.knotsTometrespersecond(windSpeed);
                    else if (windSpeedUnit == Units.METER)
                        _windSpeed = windSpeed;
                }
                return true;
            }
        }
        return false;
    } 
    
    boolean handleDepthSentences(Sentence nonAisSentence) {
        if (nonAisSentence != null) {
            if (nonAisSentence instanceof DPTSentence) {
                DPTSentence dptSentence = (DPTSentence)nonAisSentence;
                // Stored as reported, so a NaN field here clears any earlier value.
                _depthWithOffset = dptSentence.getDepth();
                _offsetForDepth = dptSentence.getOffset();
                _maxDepthDetectable = dptSentence.getMaximum();
                
                return true;
            } else if (nonAisSentence instanceof DBTSentence) {
                DBTSentence dbtSentence = (DBTSentence)nonAisSentence;
                // Tries metres, then fathoms, then feet, and converts the first present value to
                // metres.
                double depth = dbtSentence.getDepth();
                if (!Double.isNaN(depth)) {
                    _depthBelowTransducer = depth;
                } else {
                    depth = dbtSentence.getFathoms();
                    if (!Double.isNaN(depth)) {
                        _depthBelowTransducer = UnitUtil.fathomToMetres(depth);
                    } else {
                        depth = dbtSentence.getFeet();
                        if (!Double.isNaN(depth))
                            _depthBelowTransducer = UnitUtil.feetToMetres(depth);
                    }
                }
                return true;
            }  
        }
        return false;
    } 
    
    boolean handleTemperatureSentences(Sentence nonAisSentence) {
        if (nonAisSentence != null) {
            if (nonAisSentence instanceof MTWSentence) {
            	MTWSentence tempSentence = (MTWSentence) nonAisSentence;
            	// Stored as reported, including NaN.
            	_waterTemperature = tempSentence.getTemperature();
            	return true;
            } else if (nonAisSentence instanceof MTASentence ) {
            	MTASentence tempSentence = (MTASentence) nonAisSentence;
            	_airTemperature = tempSentence.getTemperature();
            	return true;
            }
        }
        return false;
    }

    
    static boolean isValueValid(double value) {
        return !Double.isNaN(value);
    }

    /**
     * Depth prefers the DPT value over the DBT value: with DPT 12.0 and DBT 11.5, 12.0 is copied.
     * Air temperature, offset and maximum depth are not copied.
     */
    void copyData(OnMapsScreenInstrumentsData copy) {
        if (isValueValid(_windSpeed))
            copy.windSpeed = _windSpeed;
        if (isValueValid(_windDirectionTrue))
            copy.windDirectionTrue = _windDirectionTrue;
        if (isValueValid(_depthWithOffset))
            copy.waterDepth = _depthWithOffset;
        else if (isValueValid(_depthBelowTransducer))
            copy.waterDepth = _depthBelowTransducer;
        
        if (isValueValid(_waterTemperature))
            copy.waterTemperature = _waterTemperature;
        
    }
}
