// Stand-in for the platform: the field maps of a conversion rule.
package kd.bos.entity.botp;

import java.util.List;

public class FieldMapPolicy {

    private final List<FieldMapItem> fieldMaps;

    public FieldMapPolicy(List<FieldMapItem> fieldMaps) {
        this.fieldMaps = fieldMaps;
    }

    public List<FieldMapItem> getFieldMaps() {
        return fieldMaps;
    }
}
