// Host platform stand-in: who is told when the form's data changes.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }
}
