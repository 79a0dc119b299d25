// Stand-in for the platform: a bill that a conversion leads to.
package kd.bos.entity.botp;

public class ConvertBill {

    private final String entityNumber;

    public ConvertBill(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
