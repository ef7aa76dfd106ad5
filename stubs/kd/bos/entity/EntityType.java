// Stand-in for the host platform (kd.bos): an entity type with its properties by name; toString() is its name.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EntityType addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
        return this;
    }

    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
