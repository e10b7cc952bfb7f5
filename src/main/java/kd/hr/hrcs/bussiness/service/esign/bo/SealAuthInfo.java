/*
 * Request object for a seal free-sign authorization: the corporation and seal ids are fixed at
 * construction, and the period and the mapping are set afterwards.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 印章免验证签授权信息
 */
public class SealAuthInfo {
    private final String openCorpId;
    private final Set<Object> sealIds;
    private Date startTime;
    private Date endTime;
    /** 印章id与本地授权记录id的映射 */
    private Map<String, Long> sealIdMappingPkId;

    /**
     * The seal id set is stored as given, so later changes by the caller show through getSealIds.
     */
    public SealAuthInfo(String openCorpId, Set<Object> sealIds) {
        this.openCorpId = openCorpId;
        this.sealIds = sealIds;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public Set<Object> getSealIds() {
        return sealIds;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * The start and end times stay null until they are set; FddAcrossCorporateAuth passes them to
     * the provider as they are.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setSealIdMappingPkId(Map<String, Long> sealIdMappingPkId) {
        this.sealIdMappingPkId = sealIdMappingPkId;
    }
}
