// Stand-in for the host platform (kd.bos): app parameters per app, organisation and key, set by the host side.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    public static void saveAppParameter(String appId, Long orgId, String key, Object value) {
        PARAMETERS.put(appId + "/" + orgId + "/" + key, value);
    }

    public static Object loadAppParameterFromCache(String appId, Long orgId, String key) {
        return PARAMETERS.get(appId + "/" + orgId + "/" + key);
    }
}
