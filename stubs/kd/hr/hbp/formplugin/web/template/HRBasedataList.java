// HR base library replacement: the base of HR base-data list plug-ins built from the list template.
package kd.hr.hbp.formplugin.web.template;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRBasedataList extends HRDataBaseList {
}
