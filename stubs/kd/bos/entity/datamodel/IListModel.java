// Stand-in for the host platform (kd.bos): the data of a bill list.
package kd.bos.entity.datamodel;

import kd.bos.entity.EntityType;

public interface IListModel {

    EntityType getDataEntityType();
}
