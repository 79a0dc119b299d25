// Stand-in for the platform: a text-valued field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
