// Stand-in for the platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        super(BigDecimal.ZERO);
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    }
}
