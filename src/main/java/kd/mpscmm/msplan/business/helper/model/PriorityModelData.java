/*
 * Holds one entry of a priority model: its sequence, element name, type and object, a sort code,
 * the id of a priority define, a field flag and a run condition. It is a plain holder with no
 * checks or logic.
 */
package kd.mpscmm.msplan.business.helper.model;

/**
 * 优先级模型分录
 */
public class PriorityModelData {

    /**
     * A primitive int, so an entry whose sequence is never set reads as 0.
     */
    private int seq;

    private String elementName;

    private String elementtype;

    private String elementobject;

    private String sort;

    /**
     * A primitive long, so an entry without a define reads as 0 rather than null.
     */
    private long prioritydefine;

    private String fieldflag;

    private String fruncondition;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementtype() {
        return elementtype;
    }

    public void setElementtype(String elementtype) {
        this.elementtype = elementtype;
    }

    public void setElementobject(String elementobject) {
        this.elementobject = elementobject;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public long getPrioritydefine() {
        return prioritydefine;
    }

    public void setPrioritydefine(long prioritydefine) {
        this.prioritydefine = prioritydefine;
    }

    public String getFieldflag() {
        return fieldflag;
    }

    public void setFieldflag(String fieldflag) {
        this.fieldflag = fieldflag;
    }

    public void setFruncondition(String fruncondition) {
        this.fruncondition = fruncondition;
    }
}
