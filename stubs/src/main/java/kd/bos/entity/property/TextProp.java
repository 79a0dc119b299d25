// Stand-in for the platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        super("");
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
