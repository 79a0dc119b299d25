// Stand-in for the platform: the expression of a field map (a field path of the source bill).
package kd.bos.entity.botp;

public class CRFormula {

    private final String expression;

    public CRFormula(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
