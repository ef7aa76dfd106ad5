package kd.scmc.plat.mservice.api.price;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Quotes bill prices from the organisations' price models. Result keys: {@code <billId>$$<field>} for
 * a header field, {@code <billId>$$<entry>$$<seq>$$<field>} for an entry row.
 */
public interface QuoteService {

    /** Per organisation with a model for the bill entity: "key" and "result", its bill field paths. */
    Map<Long, Map<String, Object>> queryMapKeyIgnoreExp(Long[] orgIds, String billEntity);

    /** Per organisation, the quoted values of its rows; "success" is Boolean.FALSE without a model. */
    Map<Long, Map<String, Object>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> properties, String billEntity, Map<String, Object> param);

    /** The quoted values of one organisation's bills; "success" is "false" on failure. */
    Map<String, Object> quoteByDynObj(Long orgId, DynamicObject[] bills, String billEntity, boolean throwExp);
}
