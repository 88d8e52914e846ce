package milator.aissupport;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.AisMessage24;
import dk.dma.ais.message.AisMessage5;
import dk.dma.ais.message.AisStaticCommon;

import java.util.Date;

/**
 * Static and voyage data of one AIS target, gathered from messages 5, 19 and 24. A later message
 * replaces only the fields it carries.
 */
class AisTargetStaticInfo {
    String name = null;
    String callsign = null;
    long imo = 0;
    int shipType = -1;
    int dimBow = 0;
    int dimStern = 0;
    int dimPort = 0;
    int dimStarboard = 0;
    String destination = null;
    Date eta = null;
    // meters
    double draught = Double.NaN;

    /**
     * Returns null for a message that carries no static data.
     */
    static AisTargetStaticInfo AisTargetStaticInfoFromAisMessage(AisMessage aisMessage) {
        if (!(aisMessage instanceof AisStaticCommon))
            return null;
        AisTargetStaticInfo info = new AisTargetStaticInfo();
        info.updateFromAisMessage(aisMessage);
        return info;
    }

    void updateFromAisMessage(AisMessage aisMessage) {
        if (!(aisMessage instanceof AisStaticCommon))
            return;
        AisStaticCommon s = (AisStaticCommon) aisMessage;
        boolean hasNamePart = true;
        boolean hasShipPart = true;
        if (aisMessage instanceof AisMessage24) {
            // part A (0) holds the name, part B (1) the call sign, ship type and dimensions
            hasNamePart = ((AisMessage24) aisMessage).getPartNumber() == 0;
            hasShipPart = !hasNamePart;
        }
        if (hasNamePart) {
            String n = text(s.getName());
            if (n != null)
                name = n;
        }
        if (!hasShipPart)
            return;
        String c = text(s.getCallsign());
        if (c != null)
            callsign = c;
        if (s.getShipType() > 0)
            shipType = s.getShipType();
        if (s.getDimBow() + s.getDimStern() + s.getDimPort() + s.getDimStarboard() > 0) {
            dimBow = s.getDimBow();
            dimStern = s.getDimStern();
            dimPort = s.getDimPort();
            dimStarboard = s.getDimStarboard();
        }
        if (aisMessage instanceof AisMessage5) {
            AisMessage5 m5 = (AisMessage5) aisMessage;
            if (m5.getImo() > 0)
                imo = m5.getImo();
            String d = text(m5.getDest());
            if (d != null)
                destination = d;
            if (m5.getEta() != 0)
                eta = m5.getEtaDate();
            if (m5.getDraught() > 0)
                draught = m5.getDraught() / 10.0;
        }
    }

    // AIS text with the '@' padding removed; null when nothing is left.
    private static String text(String s) {
        if (s == null)
            return null;
        s = AisMessage.trimText(s).trim();
        return (s.length() == 0) ? null : s;
    }
}
