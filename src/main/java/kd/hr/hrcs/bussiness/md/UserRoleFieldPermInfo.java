/*
 * Serializable container for a role's field-permission list on one business object, with an id and
 * a flag that callers set.
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 角色在一个业务对象上的字段权限；emptyFlag 表示尚未从数据库加载
 */
public class UserRoleFieldPermInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * False when the no-arg constructor is used; true only when set through the constructor or the
     * setter.
     */
    private boolean emptyFlag;
    /**
     * Starts as an empty list so callers can add entries without a null check, but the setter can
     * replace it with null.
     */
    private List<FieldPermModel> fieldPermModelList = new ArrayList<>();

    public UserRoleFieldPermInfo() {
    }

    public UserRoleFieldPermInfo(boolean emptyFlag) {
        this.emptyFlag = emptyFlag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEmptyFlag() {
        return emptyFlag;
    }

    public void setEmptyFlag(boolean emptyFlag) {
        this.emptyFlag = emptyFlag;
    }

    public List<FieldPermModel> getFieldPermModelList() {
        return fieldPermModelList;
    }

    public void setFieldPermModelList(List<FieldPermModel> fieldPermModelList) {
        this.fieldPermModelList = fieldPermModelList;
    }
}
