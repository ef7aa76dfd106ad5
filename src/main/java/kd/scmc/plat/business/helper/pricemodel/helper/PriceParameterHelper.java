package kd.scmc.plat.business.helper.pricemodel.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the price parameters of the sales (sm) and purchase (pm) apps for an organisation.
 */
public class PriceParameterHelper {

    public static Object getSmAppParameter(Long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache("sm", orgId, key);
    }

    public static Object getPmAppParameter(Long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache("pm", orgId, key);
    }
}
