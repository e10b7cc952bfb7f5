// Host platform stand-in: a trace span around a plug-in call; the stand-in records none.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
