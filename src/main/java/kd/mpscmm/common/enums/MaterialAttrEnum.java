/*
 * Maps each material attribute to the dropdown code stored in the materialattr field; getValue
 * returns that code, so PURCHASEDPART gives "1".
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性，值为物料属性（materialattr）字段的下拉值
 */
public enum MaterialAttrEnum {

    PHANTOMPART("3"),
    FABRICATEDPART("2"),
    PURCHASEDPART("1"),
    COLLABORATIVEPART("4");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
