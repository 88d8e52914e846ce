/*
 * Turns an AIS message into what the map shows for its target: the path of a marker image, picked
 * from the target type and whether it is stale, and an ordered list of label/value rows for the
 * details dialog. The rows draw on three sources: the message itself for identity, motion and
 * position, the optional static and voyage data, and the overlay's last update time. add drops any
 * row whose value is null or empty, so optional data simply leaves gaps.
 */
package milator.aissupport;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.AisPositionMessage;
import dk.dma.ais.message.AisTargetType;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.ais.message.NavigationalStatus;
import dk.dma.ais.message.ShipTypeCargo;
import dk.dma.enav.model.geometry.Position;

import java.util.Vector;

import milator.util.Pair;

/**
 * Marker icons and the details list of AIS targets.
 */
class AisUtils {

    /**
     * Icon by target type (class A, class B, aid to navigation, base station, SART); grey once
     * the target is lost.
     */
    static String get_ais_target_icon_path(AisMessage aisMessage, boolean stale) {
        // Staleness is checked before type, so a lost target of any class gets the same grey icon.
        if (stale)
            return "styles/naut_images/ais_lost.png";
        // A type matching none of the tests below, null included, falls through to the class A
        // icon.
        AisTargetType type = aisMessage.getTargetType();
        if (type == AisTargetType.B)
            return "styles/naut_images/ais_class_b.png";
        if (type == AisTargetType.ATON)
            return "styles/naut_images/ais_aton.png";
        if (type == AisTargetType.BS)
            return "styles/naut_images/ais_base_station.png";
        if (type == AisTargetType.SART)
            return "styles/naut_images/ais_sart.png";
        return "styles/naut_images/ais_class_a.png";
    }

    /**
     * Every target gets the same density, stale or not.
     */
    static float get_ais_target_density(AisMessage aisMessage, boolean stale) {
        return 3.0f;
    }

    /**
     * Rows of the "AIS Target Details" list. staticInfo may be null.
     */
    static Vector<Pair<String, String>> AisMessageToKeyValuePairs(AisMessage aisMessage,
                                                                 AisTargetStaticInfo staticInfo,
                                                                 AisTargetOverlay overlay) {
        // Rows stay in insertion order, which is the display order: identity, class and status,
        // motion, position, voyage, size, then age.
        Vector<Pair<String, String>> v = new Vector<Pair<String, String>>();
        // A null message gives an empty list, so the details list shows no rows.
        if (aisMessage == null)
            return v;
        // A non-empty string always passes add, so MMSI is always the first row of a non-null
        // message.
        add(v, "MMSI", "" + aisMessage.getUserId());
        if (staticInfo != null) {
            add(v, "Name", staticInfo.name);
            add(v, "Call Sign", staticInfo.callsign);
            // AisTargetStaticInfo keeps imo at 0 and shipType at -1 until a message brings a
            // positive value, so these rows appear only once one has arrived.
            if (staticInfo.imo > 0)
                add(v, "IMO", "" + staticInfo.imo);
            if (staticInfo.shipType > 0)
                add(v, "Ship Type", new ShipTypeCargo(staticInfo.shipType).prettyType());
        }
        AisTargetType targetType = aisMessage.getTargetType();
        if (targetType != null)
            add(v, "Class", targetType.toString());
        if (aisMessage instanceof AisPositionMessage) {
            NavigationalStatus status = NavigationalStatus.get(((AisPositionMessage) aisMessage).getNavStatus());
            // An unknown status code yields no Status row when get returns null.
            if (status != null)
                add(v, "Status", status.prettyStatus());
        }
        if (aisMessage instanceof IVesselPositionMessage) {
            IVesselPositionMessage pm = (IVesselPositionMessage) aisMessage;
            // SOG and COG come in tenths: a raw SOG of 123 shows as "12.3 kn" and a COG of 2705 as
            // "270.5°". Heading is already in whole degrees.
            if (pm.isSogValid())
                add(v, "SOG", (pm.getSog() / 10.0) + " kn");
            if (pm.isCogValid())
                add(v, "COG", (pm.getCog() / 10.0) + "\u00b0");
            if (pm.isHeadingValid())
                add(v, "Heading", pm.getTrueHeading() + "\u00b0");
        }
        Position p = aisMessage.getValidPosition();
        if (p != null) {
            add(v, "Latitude", p.getLatitudeAsString());
            add(v, "Longitude", p.getLongitudeAsString());
        }
        if (staticInfo != null) {
            add(v, "Destination", staticInfo.destination);
            if (staticInfo.eta != null)
                add(v, "ETA", staticInfo.eta.toString());
            // Draught is already in metres in the static info. NaN means no positive draught has
            // been received.
            if (!Double.isNaN(staticInfo.draught))
                add(v, "Draught", staticInfo.draught + " m");
            // Length is bow plus stern and width is port plus starboard. For example, 80 + 20 and
            // 6 + 6 give "100 m x 12 m".
            int length = staticInfo.dimBow + staticInfo.dimStern;
            int width = staticInfo.dimPort + staticInfo.dimStarboard;
            if (length > 0 || width > 0)
                add(v, "Size", length + " m x " + width + " m");
        }
        if (overlay != null) {
            // Integer division truncates the age, so an update 2500 ms old shows "2 s ago".
            long ageSeconds = (System.currentTimeMillis() - overlay.lastUpdateTime) / 1000;
            add(v, "Last Update", ageSeconds + " s ago");
        }
        return v;
    }

    /**
     * Callers can pass optional fields without checking them first.
     */
    private static void add(Vector<Pair<String, String>> v, String key, String value) {
        if (value != null && value.length() > 0)
            v.addElement(new Pair<String, String>(key, value));
    }
}
