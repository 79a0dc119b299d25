// Stand-in for the platform: the main organisation of an object.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
