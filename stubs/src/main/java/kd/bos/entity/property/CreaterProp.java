// Stand-in for the platform: a user reference field.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
