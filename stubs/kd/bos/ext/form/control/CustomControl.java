// Host platform stand-in: a custom (client-side) control; the data sent to it is printed.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.host.Console;

public class CustomControl extends Control {
    public void setData(Object data) {
        Console.say("custom " + key + ": " + (data instanceof String ? data : JSON.toJSONString(data)));
    }
}
