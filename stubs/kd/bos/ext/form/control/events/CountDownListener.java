// Host platform stand-in: who is told when a countdown ends.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    void onCountDownEnd(CountDownEvent evt);
}
