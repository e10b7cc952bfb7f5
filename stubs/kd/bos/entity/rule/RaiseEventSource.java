// Host platform stand-in: the rows form rules are raised for.
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

public class RaiseEventSource {
    /**
     * This stub keeps no argument; the platform's class holds them.
     */
    public RaiseEventSource(RaiseEventType type, List<RowDataEntity> rows, EntityType entityType) {
    }
}
