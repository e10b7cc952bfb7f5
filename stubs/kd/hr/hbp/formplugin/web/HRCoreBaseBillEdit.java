// HR base library replacement: the base of HR core bill edit plug-ins.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
