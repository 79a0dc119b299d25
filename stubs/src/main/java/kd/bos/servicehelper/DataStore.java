// Stand-in for the platform: the in-memory store behind the service helpers. Objects are kept per
// entity and id and handed out as copies; an entity whose metadata names a table also keeps its
// header's simple fields in that table of the H2 database, so what SQL changes there is what a load
// sees. Queries and filtered loads run over flat rows: one per row of the entry that the fields name.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> OBJECTS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final CloneUtils CLONE = new CloneUtils(false, false);
    private static final DynamicObjectType BARE = new DynamicObjectType("basedata");

    static {
        BARE.addProperty(new BigIntProp() {
            {
                setName("id");
            }
        });
    }

    private DataStore() {
    }

    public static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || id.toString().trim().isEmpty() ? 0L : Long.parseLong(id.toString().trim());
    }

    /** Null, blank text or zero. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty()
                || value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(OBJECTS.keySet());
    }

    public static synchronized void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        assignIds(object);
        OBJECTS.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>())
                .put(toLong(object.getPkValue()), (DynamicObject) CLONE.clone(object));
        if (type.getTable() != null) {
            DB.writeRow(type, object);
        }
    }

    private static void assignIds(DynamicObject object) {
        if (toLong(object.getPkValue()) == 0L) {
            object.set("id", newId());
        }
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of the saved object, with its table's values, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject saved = OBJECTS.getOrDefault(entity, Collections.emptyMap()).get(toLong(id));
        if (saved == null) {
            return null;
        }
        DynamicObject copy = (DynamicObject) CLONE.clone(saved);
        if (type.getTable() != null) {
            Map<String, Object> row = DB.readRow(type, copy.getPkValue());
            for (Map.Entry<String, Object> column : row.entrySet()) {
                copy.set(column.getKey(), column.getValue());
            }
        }
        return copy;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Long id : new ArrayList<>(OBJECTS.getOrDefault(entity, Collections.emptyMap()).keySet())) {
            objects.add(get(entity, id));
        }
        return objects;
    }

    /** The object that a base-data field set with an id refers to. */
    public static DynamicObject reference(String entity, Object id) {
        long pk = toLong(id);
        if (pk == 0L) {
            return null;
        }
        DynamicObject ref = entity == null ? null : get(entity, pk);
        if (ref == null) {
            ref = new DynamicObject(entity == null ? BARE : EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", pk);
        }
        return ref;
    }

    /** Saved objects of which a flat row passes every filter; rows of the entry the filters name that fail are dropped. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> fields = new ArrayList<>();
        for (QFilter filter : nonNull(filters)) {
            filter.collectFields(fields);
        }
        List<String> entryPath = entryPath(type, fields);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : all(entity)) {
            boolean passed = false;
            List<DynamicObject[]> failed = new ArrayList<>();
            for (DynamicObject[] row : flatten(object, entryPath)) {
                if (passes(row, entryPath, filters)) {
                    passed = true;
                } else if (row[row.length - 1] != null) {
                    failed.add(row);
                }
            }
            if (passed) {
                for (DynamicObject[] row : failed) {
                    row[row.length - 2].getDynamicObjectCollection(entryPath.get(entryPath.size() - 1))
                            .remove(row[row.length - 1]);
                }
                result.add(object);
            }
        }
        return result;
    }

    /** One flat row per query row: the header, then a row of each entry of the path (null when none). */
    public static List<DynamicObject[]> flatten(DynamicObject object, List<String> entryPath) {
        List<DynamicObject[]> rows = new ArrayList<>();
        DynamicObject[] first = new DynamicObject[entryPath.size() + 1];
        first[0] = object;
        expand(first, 0, entryPath, rows);
        return rows;
    }

    private static void expand(DynamicObject[] row, int level, List<String> entryPath, List<DynamicObject[]> rows) {
        if (level == entryPath.size()) {
            rows.add(row);
            return;
        }
        DynamicObjectCollection entries = row[level] == null ? null
                : row[level].getDynamicObjectCollection(entryPath.get(level));
        if (entries == null || entries.isEmpty()) {
            expand(row.clone(), level + 1, entryPath, rows);
            return;
        }
        for (DynamicObject entry : entries) {
            DynamicObject[] next = row.clone();
            next[level + 1] = entry;
            expand(next, level + 1, entryPath, rows);
        }
    }

    /** The longest chain of entries that a field path starts with. */
    public static List<String> entryPath(MainEntityType type, Collection<String> fields) {
        List<String> longest = new ArrayList<>();
        for (String field : fields) {
            List<String> path = new ArrayList<>();
            DynamicObjectType current = type;
            for (String segment : field.trim().split("\\.")) {
                DynamicProperty property = current.getProperty(segment);
                if (!(property instanceof EntryProp)) {
                    break;
                }
                path.add(property.getName());
                current = ((EntryProp) property).getItemType();
            }
            if (path.size() > longest.size()) {
                longest = path;
            }
        }
        return longest;
    }

    /** The value of a dotted path on a flat row; a path that ends on base data gives its id. */
    public static Object resolve(DynamicObject[] row, List<String> entryPath, String path) {
        String[] segments = path.trim().split("\\.");
        DynamicObject current = row[0];
        int level = 0;
        for (int i = 0; i < segments.length; i++) {
            if (current == null) {
                return null;
            }
            if (level < entryPath.size() && segments[i].equalsIgnoreCase(entryPath.get(level))) {
                current = row[++level];
                continue;
            }
            if (current.getDataEntityType() == BARE && BARE.getProperty(segments[i]) == null) {
                return null;
            }
            Object value = current.get(segments[i]);
            if (i == segments.length - 1) {
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getPkValue();
                }
                return value == null && current.getDataEntityType().getProperty(segments[i]) instanceof BasedataProp ? 0L : value;
            }
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            current = (DynamicObject) value;
        }
        return current == null ? null : current.getPkValue();
    }

    public static boolean passes(DynamicObject[] row, List<String> entryPath, QFilter[] filters) {
        for (QFilter filter : nonNull(filters)) {
            if (!filter.test(path -> resolve(row, entryPath, path))) {
                return false;
            }
        }
        return true;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    list.add(filter);
                }
            }
        }
        return list;
    }
}
