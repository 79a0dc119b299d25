// Stand-in for the platform: how the push of one source bill went.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;
    private final String rowInfo;
    private final String summary;

    /** A report; a null summary means the bill was fully converted. */
    public SourceBillReport(Object billId, String rowInfo, String summary) {
        this.billId = billId;
        this.rowInfo = rowInfo;
        this.summary = summary;
    }

    public Object getBillId() {
        return billId;
    }

    public String getRowInfo() {
        return rowInfo;
    }

    public boolean isFullSuccess() {
        return summary == null;
    }

    public String buildSummary() {
        return summary == null ? "" : summary;
    }
}
