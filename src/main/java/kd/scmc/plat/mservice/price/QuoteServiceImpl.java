/*
 * Answers quote requests from price models stored as plat_pricemodel records, one per organisation
 * and bill entity. queryMapKeyIgnoreExp turns each model's comma-separated key and result fields
 * into lists. quoteByMapIgnoreExpWithParam reloads the model per organisation and, for each row
 * map from FetchPriceHelper, writes the first matching price's results under keys built from the
 * row key. quoteByDynObj chains the two for one organisation's bills, and errors are logged per
 * organisation without stopping the others.
 */
package kd.scmc.plat.mservice.price;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.FetchPriceHelper;
import kd.scmc.plat.mservice.api.price.QuoteService;

public class QuoteServiceImpl implements QuoteService {

    private static final Log log = LogFactory.getLog(QuoteServiceImpl.class);

    @Override
    public Map<Long, Map<String, Object>> queryMapKeyIgnoreExp(Long[] orgIds, String billEntity) {
        // An organisation is missing from the map when it has no model or when loading or
        // splitting its fields throws, e.g. a null keyfields value throwing NullPointerException
        // in split.
        Map<Long, Map<String, Object>> mapKeys = new HashMap<>();
        for (Long orgId : orgIds) {
            try {
                DynamicObject model = loadModel(orgId, billEntity);
                if (model != null) {
                    Map<String, Object> mapKey = new HashMap<>();
                    mapKey.put("key", splitFields(model.getString("keyfields")));
                    mapKey.put("result", splitFields(model.getString("resultfields")));
                    mapKeys.put(orgId, mapKey);
                }
            } catch (RuntimeException e) {
                log.error("price model of org " + orgId + " for " + billEntity, e);
            }
        }
        return mapKeys;
    }

    @Override
    public Map<Long, Map<String, Object>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> properties, String billEntity, Map<String, Object> param) {
        Map<Long, Map<String, Object>> priceTotalMap = new HashMap<>();
        // Every organisation in properties gets an entry, with success set to Boolean.FALSE when
        // it has no model. On success no success key is written at all, only result values.
        properties.forEach((orgId, rows) -> {
            Map<String, Object> priceMap = new HashMap<>();
            try {
                DynamicObject model = loadModel(orgId, billEntity);
                if (model == null) {
                    priceMap.put("success", Boolean.FALSE);
                } else {
                    List<String> keyFields = splitFields(model.getString("keyfields"));
                    List<String> resultFields = splitFields(model.getString("resultfields"));
                    // A row with no matching price adds nothing, so its fields stay unquoted.
                    for (Map<String, Object> row : rows) {
                        quoteRow(model, keyFields, resultFields, row, priceMap);
                    }
                }
            } catch (RuntimeException e) {
                log.error("quote of org " + orgId + " for " + billEntity, e);
                // Results written for earlier rows before the exception are dropped, so a failed
                // organisation reports only the failure flag.
                priceMap.clear();
                priceMap.put("success", Boolean.FALSE);
            }
            priceTotalMap.put(orgId, priceMap);
        });
        return priceTotalMap;
    }

    @Override
    public Map<String, Object> quoteByDynObj(Long orgId, DynamicObject[] bills, String billEntity, boolean throwExp) {
        Map<Long, Map<String, Object>> mapKeys = queryMapKeyIgnoreExp(new Long[]{orgId}, billEntity);
        Map<String, Object> priceMap = null;
        // Without a model the quote step is skipped and priceMap stays null.
        if (mapKeys.containsKey(orgId)) {
            Map<Long, List<DynamicObject>> billMap = Collections.singletonMap(orgId, Arrays.asList(bills));
            priceMap = quoteByMapIgnoreExpWithParam(FetchPriceHelper.buildMap4Entry(mapKeys, billMap), billEntity, new HashMap<>()).get(orgId);
        }
        // Both a missing model and a failed quote come back as the String "false" under success,
        // unlike the Boolean.FALSE of quoteByMapIgnoreExpWithParam, so callers must check for the
        // string here.
        if (priceMap == null || Boolean.FALSE.equals(priceMap.get("success"))) {
            priceMap = new HashMap<>();
            priceMap.put("success", "false");
        }
        return priceMap;
    }

    /**
     * Writes the results of the first price whose key values all equal the row's; a basedata value
     * counts by its id.
     */
    private void quoteRow(DynamicObject model, List<String> keyFields, List<String> resultFields, Map<String, Object> row, Map<String, Object> priceMap) {
        for (DynamicObject price : model.getDynamicObjectCollection("entryentity")) {
            // A price row matches when every key field agrees. The price's value is read by the
            // last segment and the row's by the full path, and basedata values compare by id. With
            // keys supplier and billentry.material, the M002 price row matches a row of supplier
            // S001 and material M002, and an empty key list matches the first price row for every
            // row.
            if (keyFields.stream().allMatch(f -> Objects.equals(idOf(price.get(lastSegment(f))), idOf(row.get(f))))) {
                String rowKey = (String) row.get(FetchPriceHelper.ROW_KEY);
                for (String resultField : resultFields) {
                    // Results are keyed rowKey$$lastSegment, e.g.
                    // <billId>$$billentry$$1$$taxprice. A basedata result such as currency is
                    // stored as its id, the value the test finds in currency_id.
                    priceMap.put(rowKey + "$$" + lastSegment(resultField), idOf(price.get(lastSegment(resultField))));
                }
                // iscover is passed on only when the price row sets it.
                if (price.get("iscover") != null) {
                    priceMap.put(rowKey + "$$iscover", price.get("iscover"));
                }
                // The first matching price wins, so row order in entryentity decides between
                // overlapping prices.
                return;
            }
        }
    }

    private DynamicObject loadModel(Long orgId, String billEntity) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("billentity", "=", billEntity)};
        DynamicObject[] models = BusinessDataServiceHelper.load("plat_pricemodel", "org,billentity,keyfields,resultfields,entryentity", filters);
        // If several models match, the first loaded one is used.
        return models.length == 0 ? null : models[0];
    }

    private static List<String> splitFields(String fields) {
        // Splits on commas, trims each part and drops blanks: " price, currency," gives [price,
        // currency].
        return Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty()).collect(Collectors.toList());
    }

    private static String lastSegment(String field) {
        // A field with no dot comes back whole, since lastIndexOf gives -1 and the substring
        // starts at 0.
        return field.substring(field.lastIndexOf('.') + 1);
    }

    private static Object idOf(Object value) {
        // Basedata values compare and store by primary key; other values pass through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
