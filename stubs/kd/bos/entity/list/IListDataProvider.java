// Host platform stand-in: what gives a list its rows.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);
}
