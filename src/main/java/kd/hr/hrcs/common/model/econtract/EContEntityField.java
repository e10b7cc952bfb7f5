/*
 * Serializable bean that pairs a field's number and local name with the number, local name, id and
 * entry marker of the entity that owns it.
 */
package kd.hr.hrcs.common.model.econtract;

import java.io.Serializable;

/**
 * 实体字段：字段标识、名称及所属实体（树节点）信息。
 */
public class EContEntityField implements Serializable {
    /**
     * This is a fixed version id, so changing the fields incompatibly without changing it breaks
     * reading instances serialised earlier.
     */
    private static final long serialVersionUID = 1L;
    private String number;
    private String localName;
    private String entityLocalName;
    private String entityNumber;
    /**
     * entityId is a primitive long, so it reads 0 rather than null when never set.
     */
    private long entityId;
    /**
     * entityIsEntry is kept as text rather than a boolean, and this class places no limit on its
     * values.
     */
    private String entityIsEntry;

    public EContEntityField() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getEntityLocalName() {
        return entityLocalName;
    }

    public void setEntityLocalName(String entityLocalName) {
        this.entityLocalName = entityLocalName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getEntityIsEntry() {
        return entityIsEntry;
    }

    public void setEntityIsEntry(String entityIsEntry) {
        this.entityIsEntry = entityIsEntry;
    }
}
