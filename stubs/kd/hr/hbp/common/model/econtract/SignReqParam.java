// HR base library replacement: a request to the e-contract service: the contract file, its template, the signer and where to return.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignReqParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long org;
    private final boolean autoSign;
    private Long lawEntityId;
    private String fileName;
    private String filePath;
    private Long fiorg;
    private String signMode;
    private String handSignFrontUrl;
    private String authFrontUrl;
    private Long naturalId;
    private Long candidateId;
    private String name;
    private String identity;
    private String mobile;
    private String businessId;
    private String appNum;
    private String cloud;
    private Long templateTypeId;
    private Long templateId;
    private String identityType;

    public SignReqParam(long org, Long templateId, Long templateTypeId, boolean autoSign) {
        this.org = org;
        this.templateId = templateId;
        this.templateTypeId = templateTypeId;
        this.autoSign = autoSign;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFiorg(Long fiorg) {
        this.fiorg = fiorg;
    }

    public void setSignMode(String signMode) {
        this.signMode = signMode;
    }

    public void setHandSignFrontUrl(String handSignFrontUrl) {
        this.handSignFrontUrl = handSignFrontUrl;
    }

    public void setAuthFrontUrl(String authFrontUrl) {
        this.authFrontUrl = authFrontUrl;
    }

    public long getOrg() {
        return org;
    }

    public boolean isAutoSign() {
        return autoSign;
    }

    public Long getNaturalId() {
        return naturalId;
    }

    public void setNaturalId(Long naturalId) {
        this.naturalId = naturalId;
    }

    public Long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public Long getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(Long templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }
}
