// HR base library replacement: the e-contract service's answer to a sign request.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String contractNo;
    private String authUrl;
    private String handSignUrl;
    private ContractView sealInfo;

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getHandSignUrl() {
        return handSignUrl;
    }

    public void setHandSignUrl(String handSignUrl) {
        this.handSignUrl = handSignUrl;
    }

    public ContractView getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(ContractView sealInfo) {
        this.sealInfo = sealInfo;
    }

    @Override
    public String toString() {
        return "SignRespParam{contractNo=" + contractNo + ", authUrl=" + authUrl + ", handSignUrl=" + handSignUrl + "}";
    }
}
