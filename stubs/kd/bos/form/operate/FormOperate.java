// Host platform stand-in: an operation invoked on a form.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType, IFormView view) {
        super(operateKey, operateType, view);
    }
}
