/*
 * Drives SrcBillChangePlugin on a single sales order form. bizchange asks for confirmation, builds
 * the change bill and keeps it in XBillDoHelper under the opened form's cacheXPageId, then opens
 * the form named by the bill type's layout. The change bill is a new, unsaved sm_xsalorder with
 * the source's header values and fresh copies of its rows. bizchangelog opens the change log list
 * for this bill, and the last test covers a declined confirmation, a source entity without a
 * change model and a bill type without a layout.
 */
package kd.scmc.plat.formplugin.changemodel;

import static kd.scmc.plat.example.HostExample.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;

class SrcBillChangePluginTest {

    /**
     * Each test saves a fresh bill with the layout bill type, price 100 and one M001 row.
     */
    private final DynamicObject bill = save(addRow(record(SAL_ORDER, "org", ORG_ON, "billtype", BILLTYPE_LAYOUT,
            "customer", CUSTOMER_1, "price", new BigDecimal("100")), "billentry", SAL_ENTRY, "material", MATERIAL_1));

    private FormView formOf(DynamicObject srcBill) {
        return new FormView(new SrcBillChangePlugin(), srcBill);
    }

    @Test
    void bizchangeOpensCachedChangeBillAfterConfirmation() {
        FormView view = operate(formOf(bill), "bizchange");
        assertEquals("是否确认要对当前单据进行变更?", view.getConfirms().get(0));
        FormShowParameter form = view.getShownForms().get(0);
        assertEquals("sm_xsalorder_std", form.getFormId());
        assertEquals(bill.getPkValue(), form.getCustomParam("srcBillID"));
        // The lookup needs the source entity too; the same key with another entity gives null.
        DynamicObject xBill = XBillDoHelper.getXBillDo((String) form.getCustomParam("cacheXPageId"), "sm_salorder");
        assertEquals("sm_xsalorder", xBill.getDataEntityType().getName());
        assertNull(xBill.getPkValue());
        assertEquals(new BigDecimal("100"), xBill.get("price"));
        DynamicObject xRow = xBill.getDynamicObjectCollection("billentry").get(0);
        // The row is a new object carrying the same material id.
        assertNotSame(bill.getDynamicObjectCollection("billentry").get(0), xRow);
        assertEquals(MATERIAL_1.getPkValue(), xRow.get("material_id"));
    }

    @Test
    void bizchangelogOpensLogOfThisBill() {
        FormView view = operate(formOf(bill), "bizchangelog");
        ListShowParameter log = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("plat_xbilllog", log.getBillFormId());
        // The source id is passed as a String, even for a single bill.
        assertEquals(String.valueOf(bill.getPkValue()), log.getCustomParam("srcbillid"));
    }

    @Test
    void bizchangeWithoutYesModelOrLayout() {
        FormView declined = formOf(bill);
        // Called directly rather than through operate, so the confirmation can be answered No.
        declined.invokeOperation("bizchange", OperateOption.create());
        declined.answerConfirm(MessageBoxResult.No);
        assertTrue(declined.getShownForms().isEmpty());

        // pm_purorder has no change model, so a tip naming the entity is shown instead of a form.
        FormView noModel = operate(formOf(save(purOrder(ORG_ON, "1", "1"))), "bizchange");
        assertEquals("变更单未生成，请检查源单据为：pm_purorder的变更模型是否定义正确。", noModel.getTips().get(0));
        assertTrue(noModel.getShownForms().isEmpty());

        DynamicObject plain = save(record(SAL_ORDER, "org", ORG_ON, "billtype", BILLTYPE_PLAIN));
        // Without a layout solution the form falls back to the change bill entity name.
        assertEquals("sm_xsalorder", operate(formOf(plain), "bizchange").getShownForms().get(0).getFormId());
    }
}
