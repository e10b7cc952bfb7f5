// HR base library replacement: the base of HR common base-data edit plug-ins; subclasses name fields kept out of the required check.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {
    protected List<String> getUnCheckField() {
        return new ArrayList<>();
    }
}
