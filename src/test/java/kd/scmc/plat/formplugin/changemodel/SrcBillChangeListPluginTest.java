/*
 * Drives SrcBillChangeListPlugin through a sales order list view. One selected bill with bizchange
 * gives a confirmation and opens the change bill form, whose change bill is kept in XBillDoHelper.
 * Two selected bills with bizchange end with a tip and open nothing, while bizchangelog accepts
 * both and opens the change log list filtered by their ids.
 */
package kd.scmc.plat.formplugin.changemodel;

import static kd.scmc.plat.example.HostExample.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;

class SrcBillChangeListPluginTest {

    /**
     * JUnit creates a new instance per test, so each test saves its own two bills; second has no
     * customer.
     */
    private final DynamicObject first = save(record(SAL_ORDER, "org", ORG_ON, "billtype", BILLTYPE_LAYOUT, "customer", CUSTOMER_1));
    private final DynamicObject second = save(record(SAL_ORDER, "org", ORG_ON, "billtype", BILLTYPE_LAYOUT));

    /**
     * Primary keys keep the selection order, which the log's id list follows.
     */
    private ListView listOf(DynamicObject... selected) {
        Object[] pkIds = new Object[selected.length];
        for (int i = 0; i < selected.length; i++) {
            pkIds[i] = selected[i].getPkValue();
        }
        return new ListView(new SrcBillChangeListPlugin(), SAL_ORDER, pkIds);
    }

    @Test
    void bizchangeOpensChangeBillOfSelectedBill() {
        ListView view = operate(listOf(first), "bizchange");
        // Answering Yes does not remove the confirmation from the view, so the count is still one.
        assertEquals(1, view.getConfirms().size());
        FormShowParameter form = view.getShownForms().get(0);
        // The form id comes from the layout bill type.
        assertEquals("sm_xsalorder_std", form.getFormId());
        assertEquals(first.getPkValue(), form.getCustomParam("srcBillID"));
        DynamicObject xBill = XBillDoHelper.getXBillDo((String) form.getCustomParam("cacheXPageId"), "sm_salorder");
        assertNotNull(xBill);
        assertEquals(CUSTOMER_1.getPkValue(), xBill.get("customer_id"));
    }

    @Test
    void bizchangelogOpensLogOfSelectedBills() {
        ListShowParameter log = (ListShowParameter) operate(listOf(first, second), "bizchangelog").getShownForms().get(0);
        assertEquals("plat_xbilllog", log.getBillFormId());
        // Ids are joined by commas with no spaces, in selection order.
        assertEquals(first.getPkValue() + "," + second.getPkValue(), log.getCustomParam("srcbillid"));
    }

    @Test
    void bizchangeOfTwoBillsIsCancelledWithTip() {
        ListView view = operate(listOf(first, second), "bizchange");
        assertEquals("仅支持单张单据变更，请选择1张单据。", view.getTips().get(0));
        // The tip comes before any confirmation, so operate has nothing to answer.
        assertTrue(view.getConfirms().isEmpty());
        assertTrue(view.getShownForms().isEmpty());
    }
}
