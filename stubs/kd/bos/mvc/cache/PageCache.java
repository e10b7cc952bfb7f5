// Host platform stand-in: the page cache, a map per page id that another page can open by that id.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this(pageId, true);
    }

    public PageCache(String pageId, boolean create) {
        values = PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    public static void clearAll() {
        PAGES.clear();
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
