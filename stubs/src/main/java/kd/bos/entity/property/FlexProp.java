// Stand-in for the platform: a base-data reference field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
