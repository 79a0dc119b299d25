// Stand-in for the platform: base data that an org may see is what it or an org above it created.
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BaseDataServiceHelper {

    /**
     * entityName is ignored here; the platform also applies the entity's base data control
     * strategy.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        Long current = orgId;
        while (current != null && current != 0L && orgIds.add(current)) {
            DynamicObject org = DataStore.get("bos_org", current);
            current = org == null ? null : org.getLong("parent_id");
        }
        return new QFilter("createorg", "in", orgIds);
    }
}
