package kd.scmc.plat.business.helper.changemodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps change bills in this server instance's memory until their form takes them.
 */
public class XBillDoHelper {

    private static final Map<String, Object[]> XBILLS = new ConcurrentHashMap<>();

    public static void putXBillDo(String key, DynamicObject xBill, String srcBillEntity) {
        XBILLS.put(key, new Object[]{xBill, srcBillEntity});
    }

    /** The change bill kept under the key for that source entity, else null. */
    public static DynamicObject getXBillDo(String key, String srcBillEntity) {
        Object[] kept = XBILLS.get(key);
        return kept != null && kept[1].equals(srcBillEntity) ? (DynamicObject) kept[0] : null;
    }
}
