// HR base library replacement: a form's page cache holding objects as JSON.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : JSON.toJSONString(value));
    }

    public <T> T get(String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
