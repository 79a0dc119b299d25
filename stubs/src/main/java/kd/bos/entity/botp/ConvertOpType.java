// Stand-in for the platform: the kinds of conversion.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
