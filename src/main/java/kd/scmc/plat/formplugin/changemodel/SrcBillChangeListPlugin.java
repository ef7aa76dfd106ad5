/*
 * List-side handling of the "bizchange" and "bizchangelog" operations on source bills. For
 * "bizchange", beforeDoOperation allows only one selected bill and asks for confirmation, and
 * confirmCallBack re-runs the operation on Yes. afterDoOperation then builds a change bill from
 * each successful source bill, caches it under a random key, and opens it as a new bill in a tab.
 * For "bizchangelog", it opens the change-log list filtered by the successful bill ids.
 * loadXBillLayoutFormId picks the form to open from the change bill's bill-type layout.
 */
package kd.scmc.plat.formplugin.changemodel;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;

public class SrcBillChangeListPlugin extends AbstractListPlugin {

    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        // This early return runs before the operation key is checked, so with no rows selected
        // neither the single-bill check nor the confirmation runs for any operation.
        if (args.getListSelectedData() == null || args.getListSelectedData().size() == 0)
            return;
        FormOperate operate = (FormOperate) args.getSource();
        if (operate.getOperateKey().equals("bizchange")) {


            ListSelectedRowCollection selectRows = args.getListSelectedData();

            // A single selected bill is required. Two selected rows give a tip and cancel the
            // operation.
            if (selectRows.getPrimaryKeyValues().length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持单张单据变更，请选择1张单据。", "SrcBillChangePlugin_1", "scmc-plat-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }


            RefObject<String> afterConfirm = new RefObject<>();
            // On the first pass the "afterconfirm" variable is absent, so the user is asked and
            // this run is cancelled. On Yes, confirmCallBack reinvokes with the variable set, so
            // the second pass goes through. Only the variable's presence is tested, not its value.
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange", this);
                String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行变更?", "SrcBillChangePlugin_0", "scmc-plat-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals("bizchange")) {

            //确认要对当前单据进行业务变更
            if (evt.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                // The option carries "afterconfirm", so beforeDoOperation skips the prompt this
                // time.
                this.getView().invokeOperation("bizchange", operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Nothing runs unless the operation result exists and reports success.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            if (args.getOperateKey().equals("bizchange")) {

                JSONArray billIds = (JSONArray) args.getOperationResult().getSuccessPkIds();
                IListView listview = (IListView) this.getView();
                String srcBillEntity = listview.getListModel().getDataEntityType().getName();
                // One change bill is built and opened per successful id. If any one fails to
                // generate, a tip is shown and the remaining ids are not processed.
                for (int i = 0; i < billIds.size(); i++) {
                    Long billId = (Long) billIds.get(i);
                    DynamicObject xBill = ChangeModelHelper.generateXBill(srcBillEntity, billId);
                    if (xBill == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("变更单未生成，请检查源单据为：%s的变更模型是否定义正确。", "SrcBillChangePlugin_2", "scmc-plat-formplugin", new Object[]{srcBillEntity}));
                        return;
                    }
                    String xBillFormID = loadXBillLayoutFormId(xBill);

                    String cacheXPageId = UUID.randomUUID().toString();
                    // The change bill is cached under a fresh UUID, which is passed to the opened
                    // form as "cacheXPageId" so it can be read back there.
                    XBillDoHelper.putXBillDo(cacheXPageId, xBill, srcBillEntity);


                    BillShowParameter fsp = new BillShowParameter();
                    // The layout's form number is used when found; otherwise the change bill's own
                    // entity name is used.
                    fsp.setFormId(StringUtils.isNotBlank(xBillFormID) ? xBillFormID : xBill.getDataEntityType().getName());
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    fsp.setStatus(OperationStatus.ADDNEW);
                    fsp.setBillStatus(BillOperationStatus.ADDNEW);
                    // The new-bill form is opened with rights already granted.
                    fsp.setHasRight(true);

                    fsp.setCustomParam("cacheXPageId", cacheXPageId);
                    fsp.setCustomParam("srcBillEntiy", srcBillEntity);
                    fsp.setCustomParam("srcBillID", billId);

                    this.getView().showForm(fsp);

                }

            } else if (args.getOperateKey().equals("bizchangelog")) {
                StringBuilder billids = new StringBuilder();
                List<Object> successbillids = args.getOperationResult().getSuccessPkIds();
                // Builds a comma-separated id list with a trailing comma, which the substring
                // below trims. For example, ids 10 and 20 give "10,20," and then "10,20".
                for (Object bid : successbillids) {
                    billids.append(bid).append(',');
                }
                ListShowParameter fsp = new ListShowParameter();
                // Opens the change-log list in a new tab, with the source ids passed as
                // "srcbillid".
                fsp.setBillFormId("plat_xbilllog");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setCustomParam("srcbillid", billids.substring(0, billids.length() - 1));
                this.getView().showForm(fsp);
            }

        }
    }

    /**
     * Returns the layout number of the change bill's bill type, or null when there is no bill-type
     * field, the bill-type id is null or 0, no bill type is found, or its layout is blank or the
     * text "null".
     */
    private String loadXBillLayoutFormId(DynamicObject xBill) {

        String layoutNum = null;

        if (xBill != null) {

            String xBillNum = xBill.getDataEntityType().getName();
            BillEntityType xBillMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(xBillNum);

            if (StringUtils.isNotBlank(xBillMainType.getBillType())) {

                // The bill-type reference is read by its id field, formed as the field name plus
                // "_id".
                Long billTypeId = xBill.getLong(xBillMainType.getBillType() + "_id");    //单据类型ID

                if (billTypeId != null && Long.compare(0, billTypeId) != 0) {

                    // 获取单据类型，表单标识，单据类型的单据布局方案标识
                    QFilter[] filter = {new QFilter("id", "=", billTypeId)};
                    DynamicObject billtype = QueryServiceHelper.queryOne("bos_billtype",
                            "id, number, billformid, layoutsolution", filter);
                    if (billtype != null) {
                        String layoutId = billtype.getString("layoutsolution");
                        // The literal text "null" is treated like a blank layout.
                        if (StringUtils.isNotBlank(layoutId) && !StringUtils.equalsIgnoreCase("null", layoutId)) {

                            // The layout id is turned into its metadata number, which the caller
                            // uses as the form id.
                            layoutNum = MetadataDao.getNumberById(layoutId);
                        }
                    }
                }
            }
        }

        return layoutNum;
    }


}
