// Host platform stand-in: the operation business-rule cache; the stand-in keeps none.
package kd.bos.servicehelper;

public class OpBizRuleSetServiceHelper {
    public static void clearCache() {
    }
}
