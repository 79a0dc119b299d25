// Stand-in for the platform: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        super(0);
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof Integer ? value : Integer.valueOf(new java.math.BigDecimal(value.toString()).intValue());
    }
}
