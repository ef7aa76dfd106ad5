// Stand-in for the host platform (kd.bos): queries the data the host side saved.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }
}
