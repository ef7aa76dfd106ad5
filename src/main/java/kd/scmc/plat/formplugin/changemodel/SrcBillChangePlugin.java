/*
 * Form-side handling of "bizchange" and "bizchangelog" for the source bill currently open.
 * "bizchange" first asks for confirmation: beforeDoOperation cancels the first run, and
 * confirmCallBack re-invokes it on Yes with the "afterconfirm" option. After success,
 * afterDoOperation builds the change bill from this form's id, caches it under a random key and
 * opens it as a new bill in a tab, logging timings. "bizchangelog" opens the change-log list
 * straight away in beforeDoOperation, for the current bill only.
 */
package kd.scmc.plat.formplugin.changemodel;

import java.util.Date;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;

public class SrcBillChangePlugin extends AbstractFormPlugin {

    /**
     * Used only for the timing and cache-key info lines in afterDoOperation.
     */
    public static Log logger = LogFactory.getLog(SrcBillChangePlugin.class);

    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();

        if (operate.getOperateKey().equals("bizchange")) {

            RefObject<String> afterConfirm = new RefObject<>();
            // The prompt shows only when "afterconfirm" is absent, which is the case on a
            // user-started run. After Yes, confirmCallBack re-runs the operation with it set, so
            // the second pass is not cancelled. Only its presence is tested.
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange", this);
                String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行变更?", "SrcBillChangePlugin_0", "scmc-plat-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

                args.setCancel(true);
            }

        } else if (operate.getOperateKey().equals("bizchangelog")) {
            ListShowParameter fsp = new ListShowParameter();
            fsp.setBillFormId("plat_xbilllog");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The current id is concatenated into text, so a null id would become the string
            // "null".
            fsp.setCustomParam("srcbillid", getModel().getValue("id") + "");
            this.getView().showForm(fsp);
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
                this.getView().invokeOperation("bizchange", operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        // Change-bill creation runs only when the operation result exists and reports success.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            if (operate.getOperateKey().equals("bizchange")) {

                // Timing around generateXBill is logged in milliseconds, with start and finish
                // times.
                long begintime = System.currentTimeMillis();
                logger.info("BizChangePerformance----xbillgenerate begin：" + new Date(begintime));

                String srcBillEntity = getModel().getDataEntityType().getName();
                // The source bill is the one loaded in this form, read by its "id" value.
                Long srcBillId = (Long) getModel().getValue("id");

                DynamicObject xBill = ChangeModelHelper.generateXBill(srcBillEntity, srcBillId);

                long generatefinishtime = System.currentTimeMillis();
                logger.info("BizChangePerformance----xbillgenerate finish：" + new Date(generatefinishtime));
                logger.info("BizChangePerformance----xbillgenerate use time :" + (generatefinishtime - begintime) + " ms");


                // The cache key is generated and logged before the null check, so a key is logged
                // even when no change bill results.
                String cacheXPageId = UUID.randomUUID().toString();
                logger.info("BizChangePerformance----PutParam_key: " + cacheXPageId);
                if (xBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("变更单未生成，请检查源单据为：%s的变更模型是否定义正确。", "SrcBillChangePlugin_2", "scmc-plat-formplugin", new Object[]{srcBillEntity}));
                    return;
                }

                String xBillFormID = loadXBillLayoutFormId(xBill);
                // The change bill is cached under this key, which is passed as "cacheXPageId" so
                // the opened form can read it. The instance id is logged alongside it.
                XBillDoHelper.putXBillDo(cacheXPageId, xBill, srcBillEntity);
                logger.info("BizChangePerformance----PutParamInstanceID: " + Instance.getInstanceId());
                BillShowParameter fsp = new BillShowParameter();
                // The bill-type layout's form number is used when found; otherwise the change
                // bill's entity name is used.
                fsp.setFormId(StringUtils.isNotBlank(xBillFormID) ? xBillFormID : xBill.getDataEntityType().getName());
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setStatus(OperationStatus.ADDNEW);
                fsp.setBillStatus(BillOperationStatus.ADDNEW);
                fsp.setHasRight(true);

                fsp.setCustomParam("cacheXPageId", cacheXPageId);
                fsp.setCustomParam("srcBillEntiy", srcBillEntity);
                fsp.setCustomParam("srcBillID", srcBillId);

                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * Resolves the change bill's bill-type layout to a form number. It returns null when there is
     * no bill-type field, the type id is null or 0, the type row is missing, or the layout is
     * blank or the text "null".
     */
    private String loadXBillLayoutFormId(DynamicObject xBill) {

        String layoutNum = null;

        if (xBill != null) {

            String xBillNum = xBill.getDataEntityType().getName();
            BillEntityType xBillMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(xBillNum);

            if (StringUtils.isNotBlank(xBillMainType.getBillType())) {

                // The bill-type field's id is read as the field name plus "_id".
                Long billTypeId = xBill.getLong(xBillMainType.getBillType() + "_id");    //单据类型ID

                if (billTypeId != null && Long.compare(0, billTypeId) != 0) {

                    // 获取单据类型，表单标识，单据类型的单据布局方案标识
                    QFilter[] filter = {new QFilter("id", "=", billTypeId)};
                    DynamicObject billtype = QueryServiceHelper.queryOne("bos_billtype",
                            "id, number, billformid, layoutsolution", filter);
                    if (billtype != null) {
                        String layoutId = billtype.getString("layoutsolution");
                        // A layout stored as the text "null" counts as no layout.
                        if (StringUtils.isNotBlank(layoutId) && !StringUtils.equalsIgnoreCase("null", layoutId)) {

                            // The layout id is mapped to its metadata number, which is then used
                            // as the form id.
                            layoutNum = MetadataDao.getNumberById(layoutId);
                        }
                    }
                }
            }
        }

        return layoutNum;
    }


}
