// Stand-in for the platform: a user reference field.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
}
