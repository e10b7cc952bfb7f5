// Host platform stand-in: the text resources; answers the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
