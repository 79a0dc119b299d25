// Stand-in for the platform: a date-time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return value instanceof Number ? new Date(((Number) value).longValue()) : value;
    }
}
