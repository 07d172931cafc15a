// Stand-in for the host platform: localized texts, here always the default text given.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Returns the text itself; placeholders are filled only when arguments are given.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
