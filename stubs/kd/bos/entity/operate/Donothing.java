// Host platform stand-in: an operation of type "donothing": it only fires its events.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, IFormView view) {
        super(operateKey, "donothing", view);
    }
}
