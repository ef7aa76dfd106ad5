// Stand-in for the host platform (kd.bos): texts, formatted with their args.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
