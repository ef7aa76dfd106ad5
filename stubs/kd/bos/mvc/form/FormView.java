// Stand-in for the host platform (kd.bos): a bill form's view running its plug-in's operations as the host does,
// keeping what it showed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private final AbstractFormPlugin plugin;
    private final DynamicObject bill;
    private final List<String> tips = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirmCallBack;

    public FormView(AbstractFormPlugin plugin, DynamicObject bill) {
        this.plugin = plugin;
        this.bill = bill;
        plugin.setView(this);
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public Object getValue(String name) {
                return bill.get(name);
            }

            @Override
            public EntityType getDataEntityType() {
                return bill.getDataEntityType();
            }
        };
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
        // Confirmations are only recorded here, not shown as a dialog as on the platform; the
        // plug-in's confirmCallBack runs only when answerConfirm is called.
        confirms.add(message);
        confirmCallBack = callBack;
    }

    /** The user answers the open confirmation. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener callBack = confirmCallBack;
        confirmCallBack = null;
        callBack.getPlugin().confirmCallBack(new MessageBoxClosedEvent(callBack.getCallBackId(), result));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getListSelectedData());
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            return new OperationResult(false, new JSONArray());
        }
        // Any operation that the plug-in does not cancel succeeds here for every operated key,
        // with no save or validation, whereas the platform runs the operation and may fail it.
        JSONArray successPkIds = new JSONArray();
        successPkIds.addAll(getOperatedPkIds());
        OperationResult result = new OperationResult(true, successPkIds);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }

    protected ListSelectedRowCollection getListSelectedData() {
        return null;
    }

    protected List<Object> getOperatedPkIds() {
        return Collections.singletonList(bill.getPkValue());
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
