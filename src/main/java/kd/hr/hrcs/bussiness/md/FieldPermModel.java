/*
 * Serializable holder for one business-object field's permission settings: the ids linking it to a
 * role field and an entry, the entity and field identifiers, and the two ban flags, which are kept
 * as strings.
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;

/**
 * 字段权限模型：一个业务对象字段的禁止查询/禁止编辑设置
 */
public class FieldPermModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object, so the id keeps whatever type the caller sets.
     */
    private Object roleFieldId;
    private Object entryId;
    private String entityNum;
    private String filedNum;
    private String filedName;
    /**
     * The ban flags are kept as strings; the values they take are set by callers and not checked
     * here.
     */
    private String isBanRead;
    private String isBanWrite;

    public Object getRoleFieldId() {
        return roleFieldId;
    }

    public void setRoleFieldId(Object roleFieldId) {
        this.roleFieldId = roleFieldId;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFiledNum() {
        return filedNum;
    }

    public void setFiledNum(String filedNum) {
        this.filedNum = filedNum;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getIsBanRead() {
        return isBanRead;
    }

    public void setIsBanRead(String isBanRead) {
        this.isBanRead = isBanRead;
    }

    public String getIsBanWrite() {
        return isBanWrite;
    }

    public void setIsBanWrite(String isBanWrite) {
        this.isBanWrite = isBanWrite;
    }
}
