package milator.aissupport;

/**
 * NMEA link types. The index in LINK_TYPE_STRINGS is the link type value: 0 TCP, 1 UDP.
 */
class NmeaConnectionConsts {
    static final int LINK_TYPE_TCP = 0;
    static final int LINK_TYPE_UDP = 1;

    static String[] LINK_TYPE_STRINGS = { "TCP", "UDP" };

    static boolean isValidLinkType(int linkType) {
        return (linkType == LINK_TYPE_TCP) || (linkType == LINK_TYPE_UDP);
    }
}
