// Host platform stand-in: opens trace spans.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
