package kd.hr.hrcs.formplugin.web;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;

/** Runs a script (single quotes stand for double quotes) through the runner, as ./run does. */
public class RunnerCase {
    public final Runner runner = new Runner();
    public final List<String> lines;

    public RunnerCase(String script) {
        // Every single quote becomes a double quote, including any inside values, so a script
        // value cannot hold a literal apostrophe.
        lines = runner.run(JSON.parseObject(script.replace('\'', '"')), false);
    }

    public boolean saw(String line) {
        return lines.contains(line);
    }

    public Object value(String key) {
        return runner.getView().getModel().getValue(key);
    }

    public boolean dirty() {
        return runner.getView().getModel().getDataChanged();
    }
}
