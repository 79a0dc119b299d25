// Stand-in for the platform: a long integer field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
        super(0L);
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof Long ? value : Long.valueOf(new java.math.BigDecimal(value.toString()).longValue());
    }
}
