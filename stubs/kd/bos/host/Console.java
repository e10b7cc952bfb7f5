// Host platform stand-in: what the user sees, one line each; the runner prints it and tests read it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Console {
    private static final List<String> LINES = new ArrayList<>();
    private static boolean echo = true;

    private Console() {
    }

    public static void say(String line) {
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static List<String> lines() {
        return LINES;
    }

    public static void reset(boolean echoLines) {
        LINES.clear();
        echo = echoLines;
    }
}
