// Stand-in for the platform: the link rows that tie a bill to its source bills.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
