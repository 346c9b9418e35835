// Stand-in for the platform's resource lookup: gives the text itself, formatted with its arguments when it has any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
