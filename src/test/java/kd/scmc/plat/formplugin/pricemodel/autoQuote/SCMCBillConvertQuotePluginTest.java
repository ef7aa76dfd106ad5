/*
 * Runs SCMCBillConvertQuotePlugin through the example helpers' convert on purchase and sales
 * orders and checks which prices it fills in and which it leaves as they were.
 */
package kd.scmc.plat.formplugin.pricemodel.autoQuote;

import static kd.scmc.plat.example.HostExample.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class SCMCBillConvertQuotePluginTest {

    @Test
    void pushDownQuotesZeroRowsAndRowsToCover() {
        DynamicObject pur = purOrder(ORG_ON, "0", "0", "7", "0", "7", "0");
        convert(new SCMCBillConvertQuotePlugin(), PUR_ORDER, pur);
        DynamicObjectCollection rows = pur.getDynamicObjectCollection("billentry");
        // In both quoted rows the tax price is 1.13 times the price: 10.00 gives 11.30, and 30.00
        // gives 33.90.
        assertEquals(new BigDecimal("10.00"), rows.get(0).get("price"));
        assertEquals(new BigDecimal("11.30"), rows.get(0).get("taxprice"));
        // BigDecimal equality also compares scale, so this expects an untouched 7 with scale 0,
        // not a quote with two decimals.
        assertEquals(new BigDecimal("7"), rows.get(1).get("price"));
        assertEquals(new BigDecimal("30.00"), rows.get(2).get("price"));
        assertEquals(new BigDecimal("33.90"), rows.get(2).get("taxprice"));

        DynamicObject sal = record(SAL_ORDER, "org", ORG_ON, "customer", CUSTOMER_1, "price", BigDecimal.ZERO);
        convert(new SCMCBillConvertQuotePlugin(), SAL_ORDER, sal);
        assertEquals(new BigDecimal("100.00"), sal.get("price"));
        assertEquals(CNY.getPkValue(), sal.getLong("currency_id"));
    }

    @Test
    void quotesRowOnlyWhenNoPriceFieldHoldsValueAndParameterIsOn() {
        DynamicObject pur = purOrder(ORG_ON, "0", "0", "0", "5");
        DynamicObject off = purOrder(ORG_OFF, "0", "0");
        convert(new SCMCBillConvertQuotePlugin(), PUR_ORDER, pur, off);
        DynamicObject taxPriced = pur.getDynamicObjectCollection("billentry").get(1);
        // BigDecimal.ZERO has scale 0, so a row rewritten as 0.00 would also fail here.
        assertEquals(BigDecimal.ZERO, taxPriced.get("price"));
        assertEquals(new BigDecimal("5"), taxPriced.get("taxprice"));
        // The bill under ORG_OFF is converted in the same call but keeps its zero price.
        assertEquals(BigDecimal.ZERO, off.getDynamicObjectCollection("billentry").get(0).get("price"));
    }
}
