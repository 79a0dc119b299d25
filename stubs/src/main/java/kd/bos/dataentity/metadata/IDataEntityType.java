// Stand-in for the platform: the type of a data entity (header, entry or query row).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();
}
