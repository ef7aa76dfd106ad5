/*
 * Checks SCMCBillQuoteConvertPlugin against the HostExample fixtures, which the static import sets
 * up on first use. An ORG_ON sales order at zero price gets the header price and currency, and a
 * purchase order row gets price and tax price from the M001 price row. The second test pins the
 * cases the plug-in leaves alone: isautoquote off, a nonzero price, an entity with no price model,
 * and rows already priced, including the M003 row whose price carries iscover.
 */
package kd.scmc.plat.formplugin.botp;

import static kd.scmc.plat.example.HostExample.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class SCMCBillQuoteConvertPluginTest {

    @Test
    void pushDownQuotesHeaderAndEntryPrices() {
        DynamicObject sal = record(SAL_ORDER, "org", ORG_ON, "customer", CUSTOMER_1, "price", BigDecimal.ZERO);
        convert(new SCMCBillQuoteConvertPlugin(), SAL_ORDER, sal);
        // 100.00 and CNY come from ORG_ON's sales model row for CUSTOMER_1.
        assertEquals(new BigDecimal("100.00"), sal.get("price"));
        // The currency must be set both as its id and as a bd_currency record.
        assertEquals(CNY.getPkValue(), sal.getLong("currency_id"));
        assertEquals("bd_currency", ((DynamicObject) sal.get("currency")).getDataEntityType().getName());

        DynamicObject pur = purOrder(ORG_ON, "0", "0");
        convert(new SCMCBillQuoteConvertPlugin(), PUR_ORDER, pur);
        DynamicObject row = pur.getDynamicObjectCollection("billentry").get(0);
        assertEquals(new BigDecimal("10.00"), row.get("price"));
        assertEquals(new BigDecimal("11.30"), row.get("taxprice"));
    }

    @Test
    void leavesBillsWithoutParameterOrModelOrWithPriceUnchanged() {
        DynamicObject off = record(SAL_ORDER, "org", ORG_OFF, "customer", CUSTOMER_1, "price", BigDecimal.ZERO);
        // A nonzero price keeps the whole header unquoted, currency included.
        DynamicObject priced = record(SAL_ORDER, "org", ORG_ON, "customer", CUSTOMER_1, "price", new BigDecimal("5"));
        convert(new SCMCBillQuoteConvertPlugin(), SAL_ORDER, off, priced);
        assertEquals(BigDecimal.ZERO, off.get("price"));
        assertEquals(new BigDecimal("5"), priced.get("price"));
        assertNull(priced.get("currency"));

        // XSAL_ORDER has no price model, so the price stays zero even with the parameter on.
        DynamicObject noModel = record(XSAL_ORDER, "org", ORG_ON, "customer", CUSTOMER_1, "price", BigDecimal.ZERO);
        convert(new SCMCBillQuoteConvertPlugin(), XSAL_ORDER, noModel);
        assertEquals(BigDecimal.ZERO, noModel.get("price"));

        // Only rows two and three are checked; both start at 7 and keep it.
        DynamicObject pur = purOrder(ORG_ON, "0", "0", "7", "0", "7", "0");
        convert(new SCMCBillQuoteConvertPlugin(), PUR_ORDER, pur);
        DynamicObjectCollection rows = pur.getDynamicObjectCollection("billentry");
        assertEquals(new BigDecimal("7"), rows.get(1).get("price"));
        assertEquals(new BigDecimal("7"), rows.get(2).get("price"), "iscover is not read by this plug-in");
    }
}
