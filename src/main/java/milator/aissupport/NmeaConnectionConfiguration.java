/*
 * Supplies the fixed list of connection presets for the NMEA dialog. The list is built once and
 * shared, and the dialog shows presets by name and picks one by position. Index 0 is flagged as
 * the saved-settings entry, and the TCP and UDP presets use port 10110.
 */
package milator.aissupport;

import java.util.Vector;

/**
 * Named connection presets for the NMEA set up dialog. The entry at getLastConnectionSettingsIndex()
 * stands for the settings saved in the preferences. The names and the configurations share indexes.
 */
class NmeaConnectionConfiguration {
    /**
     * The flagged entry must sit at this index, since getLastConnectionSettingsConfiguration reads
     * it by position.
     */
    private static final int LAST_CONNECTION_SETTINGS_INDEX = 0;
    // 10110 is the IANA port for NMEA-0183 over IP.
    private static final int NMEA_PORT = 10110;

    private String _name;
    private int _linkType;
    private String _hostName;
    private int _port;
    private boolean _isLastConnectionSettings;

    private static Vector s_predefined = null;

    private NmeaConnectionConfiguration(String name, int linkType, String hostName, int port,
                                        boolean isLastConnectionSettings) {
        _name = name;
        _linkType = linkType;
        _hostName = hostName;
        _port = port;
        _isLastConnectionSettings = isLastConnectionSettings;
    }

    /**
     * The list is built lazily under the class lock, and every caller gets the same Vector.
     */
    static synchronized Vector getPredefinedConfigurations() {
        if (s_predefined == null) {
            Vector v = new Vector();
            // This entry's port is -1 and its host is empty; its true flag is what identifies it.
            v.addElement(new NmeaConnectionConfiguration("Last connection settings", 0, "", -1, true));
            // The TCP preset points at the loopback address, while the UDP preset has an empty
            // host and only a port.
            v.addElement(new NmeaConnectionConfiguration("TCP on this device (127.0.0.1:" + NMEA_PORT + ")",
                    NmeaConnectionConsts.LINK_TYPE_TCP, "127.0.0.1", NMEA_PORT, false));
            v.addElement(new NmeaConnectionConfiguration("UDP port " + NMEA_PORT,
                    NmeaConnectionConsts.LINK_TYPE_UDP, "", NMEA_PORT, false));
            s_predefined = v;
        }
        return s_predefined;
    }

    static String[] getPredefinedConfigurationsNames() {
        Vector v = getPredefinedConfigurations();
        // Names come out in list order, so a position in the name array selects the configuration
        // at the same index.
        String[] names = new String[v.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((NmeaConnectionConfiguration) v.elementAt(i))._name;
        return names;
    }

    static int getLastConnectionSettingsIndex() {
        return LAST_CONNECTION_SETTINGS_INDEX;
    }

    static NmeaConnectionConfiguration getLastConnectionSettingsConfiguration() {
        return (NmeaConnectionConfiguration) getPredefinedConfigurations().elementAt(LAST_CONNECTION_SETTINGS_INDEX);
    }

    boolean isLastConnectionSettingsConfiguration() {
        return _isLastConnectionSettings;
    }

    int getLinkType() {
        return _linkType;
    }

    String getHostName() {
        return _hostName;
    }

    int getPort() {
        return _port;
    }
}
