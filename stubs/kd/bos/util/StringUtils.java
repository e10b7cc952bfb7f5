// Host platform stand-in: text helpers, the same as kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
