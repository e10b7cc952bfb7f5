// Host platform stand-in: a filter grid: the user builds a condition over an entity's columns; its F7s ask their listeners first.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.Console;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition condition = new FilterCondition();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> column : columns) {
            names.add(column.get("fieldName"));
        }
        Console.say("filter " + key + " columns of " + entityNumber + ": " + names);
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
        Console.say("filter " + key + " value: " + JSON.toJSONString(this.condition));
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        addListener("filterf7", listener);
    }

    /** The user edits the grid's rows. */
    public void setRows(List<SimpleFilterRow> rows) {
        condition = new FilterCondition();
        condition.getFilterRow().addAll(rows);
    }

    /** The user opens the lookup of a column's value; the listeners set the lookup's parameters. */
    public void f7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, new HashMap<>());
        for (Object listener : getListeners("filterf7")) {
            ((BeforeFilterF7SelectListener) listener).beforeF7Select(event);
        }
        Console.say("show form: bos_listf7 of " + fieldName + " " + new java.util.TreeMap<>(event.getCustomParams()));
    }
}
