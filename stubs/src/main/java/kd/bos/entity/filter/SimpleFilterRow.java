// Stand-in for the platform: a filter row (field, compare code, values, logic to the next row: 0 and, 1 or).
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {

    private final String fieldName;
    private final String compareType;
    private final List<FilterValue> value;
    private final String logic;

    public SimpleFilterRow(String fieldName, String compareType, List<FilterValue> value, String logic) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
        this.logic = logic;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public String getLogic() {
        return logic;
    }
}
