/*
 * Stores a default text, a resource id and a system type. loadKDString hands all three to the
 * platform's ResManager.loadKDString on every call to get the text for the current language.
 */
package kd.mpscmm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：默认文本、资源标识及其所属工程
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
