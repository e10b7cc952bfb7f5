// Host platform stand-in: the view form rules run on.
package kd.bos.form.rule;

import kd.bos.form.IFormView;

public class FormRuleExecuteContext {
    /**
     * The view passed in is dropped in this stub, while the platform's rule context keeps it for
     * the rules it runs.
     */
    public FormRuleExecuteContext(IFormView view) {
    }
}
