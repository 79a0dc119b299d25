// Stand-in for the platform: a conversion rule from a source bill to a target bill.
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final boolean enabled;
    private final CRCondition runCondition;
    private final FieldMapPolicy fieldMapPolicy;

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber, boolean enabled,
                              CRCondition runCondition, FieldMapPolicy fieldMapPolicy) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.enabled = enabled;
        this.runCondition = runCondition;
        this.fieldMapPolicy = fieldMapPolicy;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CRCondition getRunCondition() {
        return runCondition;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
