// Host platform stand-in: a formula function (its definition and description), read from a function XML file.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private String id;
    private String groupId;
    private String def;
    private LocaleString name;
    private LocaleString desc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }
}
