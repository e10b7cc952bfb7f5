// Host platform stand-in: renders a user's saved grid layout; the stand-in keeps none.
package kd.bos.form.gridconfig;

import kd.bos.form.IFormView;

public class GridConfigRenderUtils {
    public static void renderGridConfig(IFormView view, String entryKey) {
    }
}
