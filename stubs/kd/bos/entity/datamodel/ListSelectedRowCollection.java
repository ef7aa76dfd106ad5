// Stand-in for the host platform (kd.bos): the bills selected in a list.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.List;

public class ListSelectedRowCollection {

    private final List<Object> primaryKeyValues;

    public ListSelectedRowCollection(Object... primaryKeyValues) {
        this.primaryKeyValues = Arrays.asList(primaryKeyValues);
    }

    public int size() {
        return primaryKeyValues.size();
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }
}
