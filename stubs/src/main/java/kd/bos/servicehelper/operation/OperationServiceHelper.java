// Stand-in for the platform: runs an operation on objects. Only "save" is known: an object with a
// mustinput field left empty is not saved and gets a message; the others are saved, and a bill with no
// bill number gets one made of its entity and id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    /**
     * option is ignored here, and nothing but the mustinput check runs before saving, unlike the
     * platform, which runs the operation's validations and plug-ins.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            result.setMessage("Unknown operation " + operationKey);
            return result;
        }
        for (DynamicObject object : objects) {
            String missing = missing(object);
            if (missing != null) {
                Object pk = object.getPkValue();
                String message = "\"" + missing + "\" must be filled in.";
                result.getAllErrorOrValidateInfo().add(new IOperateInfo() {
                    public Object getPkValue() {
                        return pk;
                    }

                    public String getMessage() {
                        return message;
                    }
                });
                continue;
            }
            if (object.getDataEntityType().getProperty("billno") != null && DataStore.isBlank(object.get("billno"))) {
                if (DataStore.isBlank(object.getPkValue())) {
                    object.set("id", DataStore.newId());
                }
                object.set("billno", entityNumber + "-" + object.getPkValue());
            }
            DataStore.save(object);
        }
        return result;
    }

    /** The first mustinput field that is empty, in the object or its entry rows. */
    private static String missing(DynamicObject object) {
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    String missing = missing(row);
                    if (missing != null) {
                        return missing;
                    }
                }
            } else if (property.isMustInput() && DataStore.isBlank(object.get(property.getName()))) {
                return property.getName();
            }
        }
        return null;
    }
}
