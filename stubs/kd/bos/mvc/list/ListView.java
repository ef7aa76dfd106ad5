// Stand-in for the host platform (kd.bos): a bill list's view; its operations run for the selected bills.
package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final EntityType billType;
    private final Object[] selectedPkIds;

    public ListView(AbstractFormPlugin plugin, EntityType billType, Object... selectedPkIds) {
        super(plugin, null);
        this.billType = billType;
        this.selectedPkIds = selectedPkIds;
    }

    @Override
    public IListModel getListModel() {
        return () -> billType;
    }

    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return new ListSelectedRowCollection(selectedPkIds);
    }

    @Override
    protected List<Object> getOperatedPkIds() {
        // Every selected key is reported as a success, whatever the data of that bill.
        return Arrays.asList(selectedPkIds);
    }
}
