// Stand-in for the host platform (kd.bos): an entry; its item type holds the row fields.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {

    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
