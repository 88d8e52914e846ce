package milator.aissupport;

import dk.dma.ais.message.AisMessage;

/**
 * The latest positioned message of one AIS target, its marker and when it was last heard.
 */
class AisTargetOverlay {
    AisMessage aisMessage;
    long markerPtr;
    long lastUpdateTime;

    AisTargetOverlay(AisMessage aisMessage, long markerPtr, long lastUpdateTime) {
        this.aisMessage = aisMessage;
        this.markerPtr = markerPtr;
        this.lastUpdateTime = lastUpdateTime;
    }
}
