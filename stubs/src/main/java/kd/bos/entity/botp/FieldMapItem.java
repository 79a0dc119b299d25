// Stand-in for the platform: one field map of a conversion rule.
package kd.bos.entity.botp;

public class FieldMapItem {

    private final String targetFieldKey;
    private final CRFormula formula;

    public FieldMapItem(String targetFieldKey, CRFormula formula) {
        this.targetFieldKey = targetFieldKey;
        this.formula = formula;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public CRFormula getFormula() {
        return formula;
    }
}
