/* Stand-in for the platform's string utilities. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static String substring(String text, int start, int end) {
        return text == null ? null : text.substring(Math.min(start, text.length()), Math.min(end, text.length()));
    }
}
