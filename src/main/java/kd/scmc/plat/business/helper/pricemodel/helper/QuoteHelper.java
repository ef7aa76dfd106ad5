package kd.scmc.plat.business.helper.pricemodel.helper;

import java.util.List;
import java.util.Map;

import kd.scmc.plat.mservice.price.QuoteServiceImpl;

public class QuoteHelper {

    /**
     * The result fields of the organisation's price model for the bill entity, null without a model.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getResultFiled(Long orgId, String billEntity) {
        Map<String, Object> mapKey = new QuoteServiceImpl().queryMapKeyIgnoreExp(new Long[]{orgId}, billEntity).get(orgId);
        return mapKey == null ? null : (List<String>) mapKey.get("result");
    }
}
