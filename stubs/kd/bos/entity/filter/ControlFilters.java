// Host platform stand-in: the values the user typed in a list's fast filters, by field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> fastFilters = new LinkedHashMap<>();

    public List<Object> getFastFilter(String fieldName) {
        return fastFilters.get(fieldName);
    }

    public void setFastFilter(String fieldName, List<Object> values) {
        fastFilters.put(fieldName, new ArrayList<>(values));
    }

    public Map<String, List<Object>> getFastFilters() {
        return fastFilters;
    }
}
