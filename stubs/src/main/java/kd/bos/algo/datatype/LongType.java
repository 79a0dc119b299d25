// Stand-in for the platform: a long column.
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    @Override
    public Object convert(Object value) {
        BigDecimal number = number(value);
        return number == null ? null : number.longValue();
    }
}
