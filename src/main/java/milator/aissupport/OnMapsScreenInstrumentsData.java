package milator.aissupport;

/**
 * The instrument values shown on the map. NaN means no value has been received yet.
 */
class OnMapsScreenInstrumentsData {
    // meters/second
    double windSpeed;
    // degrees with respect to true north
    double windDirectionTrue;
    // meters
    double waterDepth;
    // celsius
    double waterTemperature;

    OnMapsScreenInstrumentsData() {
        reinit();
    }

    void reinit() {
        windSpeed = Double.NaN;
        windDirectionTrue = Double.NaN;
        waterDepth = Double.NaN;
        waterTemperature = Double.NaN;
    }
}
