/*
 * Serializable bean for one row of the organisation-team selection entry. It holds a text id,
 * number and name, a haschildren flag, an int seq, two boxed Long ids, and the includesub and
 * admincontainssub flags, with plain getters and setters.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * 组织团队选择分录行，缓存于页面缓存 originalEntryValue
 */
public class PermDimTreeEntryModel implements Serializable {

    /**
     * A fixed serialVersionUID lets rows serialised earlier still deserialise after compatible
     * changes to the fields.
     */
    private static final long serialVersionUID = -3578230318498207625L;

    private String id;

    private String number;

    private String name;

    private boolean haschildren;

    private int seq;

    /**
     * The two Long fields may be null, while the boolean and int fields default to false and 0
     * when never set.
     */
    private Long currentotclassifyid;

    private Long currentstructprojectid;

    private boolean includesub;

    private boolean admincontainssub;

    /**
     * The accessors do no validation or copying, so each value is exactly what the last setter
     * stored.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getCurrentotclassifyid() {
        return currentotclassifyid;
    }

    public void setCurrentotclassifyid(Long currentotclassifyid) {
        this.currentotclassifyid = currentotclassifyid;
    }

    public Long getCurrentstructprojectid() {
        return currentstructprojectid;
    }

    public void setCurrentstructprojectid(Long currentstructprojectid) {
        this.currentstructprojectid = currentstructprojectid;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }

    public boolean isAdmincontainssub() {
        return admincontainssub;
    }

    public void setAdmincontainssub(boolean admincontainssub) {
        this.admincontainssub = admincontainssub;
    }
}
