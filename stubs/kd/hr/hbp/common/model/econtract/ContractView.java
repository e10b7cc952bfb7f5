// HR base library replacement: where a signed contract can be downloaded and previewed.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class ContractView implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String downloadUrl;
    private final String previewOfPcUrl;
    private final String previewOfMobileUrl;

    public ContractView(String downloadUrl, String previewOfPcUrl, String previewOfMobileUrl) {
        this.downloadUrl = downloadUrl;
        this.previewOfPcUrl = previewOfPcUrl;
        this.previewOfMobileUrl = previewOfMobileUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPreviewOfPcUrl() {
        return previewOfPcUrl;
    }

    public String getPreviewOfMobileUrl() {
        return previewOfMobileUrl;
    }
}
