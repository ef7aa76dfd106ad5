// Stand-in for the host platform (kd.bos): a basedata field; its complex type is the referenced type.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class BasedataProp extends FieldProp {

    private final EntityType complexType;

    public BasedataProp(String name, EntityType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public EntityType getComplexType() {
        return complexType;
    }
}
