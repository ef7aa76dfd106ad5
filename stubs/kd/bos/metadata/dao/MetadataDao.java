// Stand-in for the host platform (kd.bos): layout numbers by id, registered by the host side.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataDao {

    private static final Map<String, String> NUMBERS = new ConcurrentHashMap<>();

    public static void saveNumber(String id, String number) {
        NUMBERS.put(id, number);
    }

    public static String getNumberById(String id) {
        return NUMBERS.get(id);
    }
}
