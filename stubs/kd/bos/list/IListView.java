// Stand-in for the host platform (kd.bos): a bill list's view.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    IListModel getListModel();
}
