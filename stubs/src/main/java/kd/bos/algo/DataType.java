// Stand-in for the platform: the type of a DataSet column.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.algo.datatype.LongType;

public class DataType {

    public static final DataType LongType = new LongType();
    public static final DataType AnyType = new DataType();

    /** The value in this type; null stays null. */
    public Object convert(Object value) {
        return value;
    }

    public static Object convertValue(DataType type, Object value) {
        return type.convert(value);
    }

    /** The type of a value (any type for a value that is not a long). */
    public static DataType of(Object value) {
        return value instanceof Long ? LongType : AnyType;
    }

    protected static BigDecimal number(Object value) {
        return value == null || value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
    }
}
