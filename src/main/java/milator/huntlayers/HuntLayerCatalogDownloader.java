/*
 * Downloads the available-hunt-layers archive from its REST URL and unzips it into the catalog
 * folder. preDownload creates that folder and returns false when it cannot be created.
 */
package milator.huntlayers;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.RestUrls;
import milator.util.FileUtil;

class HuntLayerCatalogDownloader extends DownloadAndUnzipWorker {
    public HuntLayerCatalogDownloader(DownloadAndUnzipListener hostWorkflow) {
        super(hostWorkflow);
        setHttpAndUnzipUrls(RestUrls.getInstance().getAvailableHuntLayersHttpUrl(), HuntCatalog.getInstance().getDirUrl());
    }
    protected boolean preDownload() {
        if (!FileUtil.createDirectory(HuntCatalog.getInstance().getDirUrl())) {
            return false;
        }
        return true;
    }
}
