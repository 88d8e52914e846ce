package milator.aissupport;

import dk.dma.ais.message.AisMessage;

/**
 * Callbacks from NmeaInstrumentsService to the UI. They arrive on the reader thread.
 */
interface NmeaInstrumentsUIListener {
    public void connectionError(boolean notifyUser, String errorMessage);

    public void connectionSuccessful(boolean notifyUser);

    public void targetAddedOrUpdated(String mmsi, AisMessage aisMessage, long updateTime, boolean bStaleData);

    public void targetRemovedDueToOverflow(String mmsi);

    public void nonAisInstrumentsData(RawInstrumentsData data);
}
