// Stand-in for the platform: an entry (rows under a header).
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
