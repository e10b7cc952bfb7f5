// Host platform stand-in: the schedule executor; its task dao prints each progress update.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Console;

public final class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory factory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return factory;
    }

    public static class ObjectFactory {
        private final TaskDao taskDao = new TaskDao();

        public TaskDao getTaskDao() {
            return taskDao;
        }
    }

    public static class TaskDao {
        public void updateProgress(String taskId, int progress, String desc, Map<String, Object> data) {
            Console.say("progress: " + progress + " " + desc + " " + JSON.toJSONString(data));
        }
    }
}
