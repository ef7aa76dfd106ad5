// Stand-in for the host platform (kd.bos): this server instance.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {

    public static String getInstanceId() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
