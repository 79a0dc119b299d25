// Stand-in for the platform: a decimal field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
