// Stand-in for the platform: entity metadata read from the JSON resources metadata/<entity>.json.
// A field is "Class[:baseEntity][!]": the property class less its "Prop" suffix, the entity a base-data
// field refers to, and "!" for a field that must be filled before a save. "bill" makes a bill type,
// "table" names the table of its header fields, "entries" nest (an entry of an entry is a sub-entry),
// and a "link" entry holds link rows: <name>_sentity, _sentry, _sbillid, _sid.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = load(name);
            TYPES.put(name, type);
            if (type.getTable() != null) {
                DB.createTable(type);
            }
        }
        return type;
    }

    private static MainEntityType load(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + name);
            }
            JSONObject json = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            MainEntityType type = json.getBooleanValue("bill") ? new BillEntityType(name) : new MainEntityType(name);
            type.setTable(json.getString("table"));
            fill(type, json, type);
            return type;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(EntityType type, JSONObject json, MainEntityType main) {
        type.addProperty(field("id", "BigInt"));
        if (type instanceof EntryType) {
            type.addProperty(field("seq", "Integer"));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                DynamicProperty property = field(key, fields.getString(key));
                type.addProperty(property);
                main.getAllFields().putIfAbsent(key, property);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                EntryType entryType = entry.getBooleanValue("link") ? new LinkEntryType(key)
                        : type instanceof EntryType ? new SubEntryType(key) : new EntryType(key);
                entryType.setParent(type);
                if (entryType instanceof LinkEntryType) {
                    for (String suffix : new String[] {"_sentity:Text", "_sentry:Text", "_sbillid:BigInt", "_sid:BigInt"}) {
                        String[] parts = suffix.split(":");
                        entryType.addProperty(field(key + parts[0], parts[1]));
                    }
                }
                fill(entryType, entry, main);
                type.addProperty(new EntryProp(entryType));
                main.getAllEntities().put(key, entryType);
            }
        }
    }

    private static DynamicProperty field(String name, String spec) {
        boolean mustInput = spec.endsWith("!");
        String[] parts = (mustInput ? spec.substring(0, spec.length() - 1) : spec).split(":");
        try {
            FieldProp property = (FieldProp) Class.forName("kd.bos.entity.property." + parts[0] + "Prop")
                    .getDeclaredConstructor().newInstance();
            property.setName(name);
            property.setMustInput(mustInput);
            if (parts.length > 1) {
                ((BasedataProp) property).setBaseEntityId(parts[1]);
            }
            return property;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown field type " + spec, e);
        }
    }
}
