// Stand-in for the host platform (kd.bos): the data of an open bill form.
package kd.bos.entity.datamodel;

import kd.bos.entity.EntityType;

public interface IDataModel {

    Object getValue(String name);

    EntityType getDataEntityType();
}
