// Stand-in for the platform: whether a saved bill links to a source bill or source entry row.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    public static boolean isPush(String entityNumber, Long billId) {
        return linked(new QFilter("_sentity", "=", entityNumber), new QFilter("_sbillid", "=", billId));
    }

    public static boolean isPush(String entityNumber, String entryKey, Long entryId) {
        return linked(new QFilter("_sentity", "=", entityNumber).and("_sentry", "=", entryKey),
                new QFilter("_sid", "=", entryId));
    }

    /** Filters on link fields are given by suffix; they are tried on each link entry of each saved entity. */
    private static boolean linked(QFilter first, QFilter second) {
        for (String entity : DataStore.entities()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (EntityType link : type.getAllEntities().values()) {
                if (!(link instanceof LinkEntryType)) {
                    continue;
                }
                StringBuilder path = new StringBuilder(link.getName());
                for (IDataEntityType parent = link.getParent(); parent != type; parent = parent.getParent()) {
                    path.insert(0, parent.getName() + ".");
                }
                String prefix = path + "." + link.getName();
                if (!QueryServiceHelper.query(entity, prefix + "_sbillid",
                        new QFilter[] {first.withPrefix(prefix), second.withPrefix(prefix)}).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
