// HR base library replacement: formula analysis; the packages a formula function body may use unqualified.
package kd.hr.hbp.business.service.formula.cal;

import java.util.Arrays;
import java.util.Collection;

public class FormulaAnalysis {
    public static Collection<String> getFormulaImportPackage() {
        return Arrays.asList("java.math", "java.util", "java.text");
    }
}
