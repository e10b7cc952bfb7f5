// Host platform stand-in: a scheduled task; the custom data it feeds back is printed.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Console;

public abstract class AbstractTask {
    protected String taskId = "task1";

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackCustomdata(Map<String, Object> data) {
        Console.say("custom data: " + JSON.toJSONString(data));
    }
}
