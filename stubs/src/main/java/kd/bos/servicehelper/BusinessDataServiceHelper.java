// Stand-in for the platform: loads whole objects from the in-memory store (select lists are not
// needed, as whole objects are given).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * selectProperties is ignored, so each object comes back with all its fields, whereas the
     * platform fills only the listed ones.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, IDataEntityType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject object = DataStore.get(type.getName(), pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = DataStore.select(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    /**
     * selectFields is ignored and every call reads the store afresh, whereas the platform fills
     * only the listed fields.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return byPk(DataStore.select(entityName, filters).toArray(new DynamicObject[0]));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, IDataEntityType type) {
        return byPk(load(pkArray, type));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Refreshes every base-data reference of the objects from the store. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
        for (Object object : objects) {
            refresh((DynamicObject) object);
        }
    }

    private static void refresh(DynamicObject object) {
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp && object.get(property.getName()) != null) {
                object.set(property.getName(), ((DynamicObject) object.get(property.getName())).getPkValue());
            } else if (property instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(property.getName())) {
                    refresh(row);
                }
            }
        }
    }
}
