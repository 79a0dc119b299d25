// Stand-in for the platform: an integer column.
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    @Override
    public Object convert(Object value) {
        BigDecimal number = number(value);
        return number == null ? null : number.intValue();
    }
}
