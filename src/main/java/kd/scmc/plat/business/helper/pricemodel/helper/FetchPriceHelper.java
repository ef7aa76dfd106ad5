/*
 * Turns bills grouped by organisation into the row maps that
 * QuoteServiceImpl.quoteByMapIgnoreExpWithParam matches against price models. Each row map holds a
 * row key under ROW_KEY and, under each key field's full path, the value read from the bill or its
 * entry row.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FetchPriceHelper {

    /** Name under which a quoted row carries its result key prefix. */
    public static final String ROW_KEY = "rowkey";

    /**
     * Per organisation, one row per bill (header results) or per row of the results' entry (entry
     * results), with its row key and the values of the model's key fields.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<Map<String, Object>>> buildMap4Entry(Map<Long, Map<String, Object>> mapKeys, Map<Long, List<DynamicObject>> billMap) {
        Map<Long, List<Map<String, Object>>> properties = new HashMap<>();
        billMap.forEach((orgId, bills) -> {
            Map<String, Object> mapKey = mapKeys.get(orgId);
            // Organisations without a key map, such as those with no price model, are left out of
            // the result.
            if (mapKey == null) {
                return;
            }
            List<String> keyFields = (List<String>) mapKey.get("key");
            // Only the first result field decides the shape. Without a dot, e.g. price, each bill
            // gives one header row keyed by its id. With one, e.g. billentry.price, rows come from
            // the entry named by the segment before the last.
            String[] resultPath = ((List<String>) mapKey.get("result")).get(0).split("\\.");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (resultPath.length == 1) {
                    rows.add(buildRow(String.valueOf(bill.getPkValue()), keyFields, bill, bill));
                    continue;
                }
                String entry = resultPath[resultPath.length - 2];
                for (DynamicObject entryInfo : bill.getDynamicObjectCollection(entry)) {
                    // A bill with id 7 gives keys 7$$billentry$$1, 7$$billentry$$2 and so on, the
                    // prefix of the entry result keys QuoteService documents.
                    String rowKey = bill.getPkValue() + "$$" + entry + "$$" + entryInfo.getInt("seq");
                    rows.add(buildRow(rowKey, keyFields, bill, entryInfo));
                }
            }
            properties.put(orgId, rows);
        });
        return properties;
    }

    private static Map<String, Object> buildRow(String rowKey, List<String> keyFields, DynamicObject bill, DynamicObject entryInfo) {
        Map<String, Object> row = new HashMap<>();
        row.put(ROW_KEY, rowKey);
        for (String keyField : keyFields) {
            String[] path = keyField.split("\\.");
            // A key field without a dot is read from the bill, and one with a dot from the row by
            // its last segment, but both are stored under the full path. billentry.material is
            // read as the row's material and kept as billentry.material, which quoteRow looks up
            // again.
            row.put(keyField, (path.length == 1 ? bill : entryInfo).get(path[path.length - 1]));
        }
        return row;
    }
}
