// Host platform stand-in: a countdown control; it tells its listeners when the time is up.
package kd.bos.ext.form.control;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private int duration;

    public void addCountDownListener(CountDownListener listener) {
        addListener("countdown", listener);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * This only prints; the platform's control starts the client's countdown.
     */
    public void start() {
        say("countdown " + duration + "s started");
    }

    /** The time is up. */
    public void end() {
        CountDownEvent event = new CountDownEvent(this);
        for (Object listener : getListeners("countdown")) {
            ((CountDownListener) listener).onCountDownEnd(event);
        }
    }
}
