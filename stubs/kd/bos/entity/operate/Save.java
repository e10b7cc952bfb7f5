// Host platform stand-in: the save operation of a form.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, IFormView view) {
        super(operateKey, "save", view);
    }
}
