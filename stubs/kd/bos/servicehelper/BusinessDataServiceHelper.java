// Stand-in for the host platform (kd.bos): loads the data the host side saved.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    /**
     * selectProperties is ignored here; the host platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return SaveServiceHelper.saved(entityName).stream()
                .filter(data -> Arrays.stream(filters).allMatch(filter -> filter.matches(data)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(entityName, "", new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }
}
