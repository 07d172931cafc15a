// Stand-in for the host platform: string helpers, handed on to commons-lang3.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }
}
