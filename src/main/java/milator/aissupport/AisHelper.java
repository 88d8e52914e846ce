package milator.aissupport;

import milator.mbglintf.TrackListScreenNavigator;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * The map screen's Start/Stop AIS entry: asks for the NMEA settings, then starts the service and
 * the on-map UI; stops both when the instruments are on. The UI is created when first needed, so
 * a screen that comes back while the service runs gets one on resume.
 */
public class AisHelper implements AisSettingsHelper.AisSettingsHelperListener {
    private TrackListScreenNavigator _navigator;
    private NmeaController _nmeaController;
    private NmeaInstrumentsUI _nmeaInstrumentsUI = null;

    public AisHelper(TrackListScreenNavigator navigator) {
        _navigator = navigator;
        _nmeaController = new NmeaController(navigator.getContext());
    }

    private NmeaInstrumentsUI getNmeaInstrumentsUI() {
        if (_nmeaInstrumentsUI == null)
            _nmeaInstrumentsUI = new NmeaInstrumentsUI(_navigator, _nmeaController);
        return _nmeaInstrumentsUI;
    }

    public void toggleAis() {
        if (NmeaInstrumentsService.getNmeaInstrumentsOn()) {
            getNmeaInstrumentsUI().stopAis();
            _nmeaController.stopAis();
        } else {
            new AisSettingsHelper((ActivityWithBuiltInDialogs) _navigator.getContext(), this).execute();
        }
    }

    public void nmeaSettingsSavedAndVerified() {
        getNmeaInstrumentsUI().startAis();
        _nmeaController.startAis();
    }

    public void OnActivityResume() {
        getNmeaInstrumentsUI().OnAisActivityResume();
        _nmeaController.OnActivityResume();
    }

    public void OnActivityPause() {
        getNmeaInstrumentsUI().OnAisActivityPause();
        _nmeaController.OnActivityPause();
    }
}
