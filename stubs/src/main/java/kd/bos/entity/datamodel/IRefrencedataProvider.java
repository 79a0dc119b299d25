// Stand-in for the platform: fills the referenced data of loaded objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dynamicObjects, IDataEntityType type);
}
