package kd.mpscmm.common.enums;

/**
 * 物料属性，值为物料属性（materialattr）字段的下拉值
 */
public enum MaterialAttrEnum {

    PHANTOMPART("10020"),
    FABRICATEDPART("10030"),
    PURCHASEDPART("10040"),
    COLLABORATIVEPART("10050");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
