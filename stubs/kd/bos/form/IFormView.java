// Stand-in for the host platform (kd.bos): a form's view.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
