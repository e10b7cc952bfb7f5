// Host platform stand-in: a group of formula functions, read from a function XML file.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
    private String id;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
