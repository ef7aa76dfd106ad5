// Stand-in for the host platform (kd.bos): keeps saved data in memory by entity; a new object gets an id.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

public class SaveServiceHelper {

    private static final Map<String, List<DynamicObject>> DATA = new ConcurrentHashMap<>();

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            if (data.getPkValue() == null) {
                data.set("id", DBServiceHelper.genGlobalLongId());
            }
            saved(data.getDataEntityType().getName()).add(data);
        }
        return dataEntities;
    }

    public static List<DynamicObject> saved(String entityName) {
        return DATA.computeIfAbsent(entityName, key -> new CopyOnWriteArrayList<>());
    }
}
