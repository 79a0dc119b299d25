package kd.mpscmm.msplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds and saves test data through the platform's helpers.
 */
public final class TestData {

    private TestData() {
    }

    /** A new object of the entity with the given field / value pairs, not saved. */
    public static DynamicObject create(String entity, Object... fieldValues) {
        // The object is not saved.
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    /** A new row of an entry of the object with the given field / value pairs. */
    public static DynamicObject row(DynamicObject object, String entry, Object... fieldValues) {
        // The row is added to the object's entry, so saving the object saves the row.
        return fill(object.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    public static DynamicObject fill(DynamicObject object, Object... fieldValues) {
        // Values come in name/value pairs. An odd count throws on the last name, and names must be
        // Strings.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** A new saved object of the entity. */
    public static DynamicObject saved(String entity, Object... fieldValues) {
        return save(create(entity, fieldValues));
    }

    public static long id(DynamicObject object) {
        // Assumes a Long primary key; other key types fail the cast.
        return (Long) object.getPkValue();
    }

    public static DynamicObject org(DynamicObject parent) {
        // Each call saves a new org. A null parent makes a root.
        return saved("bos_org", "parent", parent);
    }
}
