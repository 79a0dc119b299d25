// Stand-in for the platform: objects as JSON text, entries included, references by id.
package kd.bos.servicehelper.util;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, IDataEntityType type) {
        JSONArray array = new JSONArray();
        for (Object object : objects) {
            array.add(toJson((DynamicObject) object));
        }
        return array.toJSONString();
    }

    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }

    public static Object[] deserialize(String text, IDataEntityType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = fromJson(array.getJSONObject(i), new DynamicObject((DynamicObjectType) type));
        }
        return objects;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObject object) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (entry.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getKey());
                for (Object row : (JSONArray) entry.getValue()) {
                    fromJson((JSONObject) row, rows.addNew());
                }
            } else {
                // Values are set as fastjson parsed them, so a date comes back as a number and a
                // reference as a bare id, where the platform's deserializer gives them their
                // property types.
                object.set(entry.getKey(), entry.getValue());
            }
        }
        return object;
    }
}
