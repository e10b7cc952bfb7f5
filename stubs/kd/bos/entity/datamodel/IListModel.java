// Host platform stand-in: the model of a list: its data provider.
package kd.bos.entity.datamodel;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    IListDataProvider getProvider();
}
