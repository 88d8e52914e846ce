package milator.aissupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts, binds and stops NmeaInstrumentsService for the UI. Binding is asynchronous, so a request
 * made before the service is bound runs once the connection arrives.
 */
class NmeaController {
    private Context _context;
    private NmeaInstrumentsService mBoundService = null;
    private final static int START_AIS = 0;
    private final static int STOP_AIS = 1;
    private final static int UNDEFINED = -1;
    private int _serviceRequest = UNDEFINED;
    private boolean _bindRequested = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((NmeaInstrumentsService.LocalBinder) service).getService();
            int request = _serviceRequest;
            _serviceRequest = UNDEFINED;
            if (request == START_AIS) {
                startAisBody();
            } else if (request == STOP_AIS) {
                stopAisBody();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    NmeaController(Context context) {
        _context = context;
    }

    void startAis() {
        if (mBoundService != null) {
            startAisBody();
            return;
        }
        _serviceRequest = START_AIS;
        _context.startService(new Intent(_context, NmeaInstrumentsService.class));
        _context.bindService(new Intent(_context, NmeaInstrumentsService.class),
                mConnection, Context.BIND_AUTO_CREATE);
        _bindRequested = true;
    }

    /**
     * Does nothing but unbind when the instruments are already off: the UI calls this again after
     * the service has stopped itself on a fatal error.
     */
    void stopAis() {
        if (!NmeaInstrumentsService.getNmeaInstrumentsOn()) {
            _serviceRequest = UNDEFINED;
            disconnectFromService();
            return;
        }
        if (mBoundService != null) {
            stopAisBody();
            return;
        }
        _serviceRequest = STOP_AIS;
        _context.bindService(new Intent(_context, NmeaInstrumentsService.class),
                mConnection, Context.BIND_AUTO_CREATE);
        _bindRequested = true;
    }

    void OnActivityPause() {
        disconnectFromService();
    }

    /**
     * A request whose connection had not arrived before the pause is made again.
     */
    void OnActivityResume() {
        if (_serviceRequest == START_AIS)
            startAis();
        else if (_serviceRequest == STOP_AIS)
            stopAis();
    }

    private void startAisBody() {
        if (!NmeaInstrumentsService.getNmeaInstrumentsOn())
            mBoundService.startAis();
    }

    private void stopAisBody() {
        if (NmeaInstrumentsService.getNmeaInstrumentsOn())
            mBoundService.stopAis();
        disconnectFromService();
        _context.stopService(new Intent(_context, NmeaInstrumentsService.class));
    }

    private void disconnectFromService() {
        if (_bindRequested) {
            _context.unbindService(mConnection);
            _bindRequested = false;
            mBoundService = null;
        }
    }
}
