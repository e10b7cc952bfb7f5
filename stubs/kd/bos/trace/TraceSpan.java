// Host platform stand-in: a trace span; the stand-in records no traces.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
