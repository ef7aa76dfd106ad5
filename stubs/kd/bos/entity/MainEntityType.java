// Stand-in for the host platform (kd.bos): a main entity type; its fields are the header's and the entries'.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new HashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                ((EntryProp) property).getItemType().getProperties().forEach(p -> fields.put(p.getName(), p));
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }
}
