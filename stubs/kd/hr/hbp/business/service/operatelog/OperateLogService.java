// HR base library replacement: writes an operation log entry (printed as the user's log line).
package kd.hr.hbp.business.service.operatelog;

import kd.bos.host.Console;

public class OperateLogService {
    public static void commonWriteLog(String opName, String opDescription, String entityNumber, String appId) {
        Console.say("operate log: " + opName + " | " + opDescription + " | " + entityNumber + " | " + appId);
    }
}
