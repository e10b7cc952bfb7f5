// HR base library replacement: the base class that a formula function's body is compiled into.
package kd.hr.hbp.business.service.formula.cal.template;

public class FormulaParse {
}
