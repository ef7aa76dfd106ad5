// Stand-in for the host platform (kd.bos): new distinct ids.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());

    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
