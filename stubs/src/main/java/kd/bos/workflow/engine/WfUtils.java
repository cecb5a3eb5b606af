/* Stand-in for the workflow engine's utilities. */
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WfUtils {

    public static Date now() {
        return new Date();
    }

    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNullObject(Object value) {
        return value == null;
    }

    public static boolean isEmptyForCollection(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> values) {
        return !isEmptyForCollection(values);
    }

    public static boolean isEmptyForMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmptyForMap(Map<?, ?> map) {
        return !isEmptyForMap(map);
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The platform's operation log: one printed line. */
    public static void addLog(String entity, String operation, String message) {
        System.out.println("log: " + entity + " " + operation + ": " + message);
    }

    public static String getQuestionMarkList(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }

    public static String listToString(Collection<?> values, String separator) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static List<Long> stringToCollection(String text, String separator) {
        List<Long> values = new ArrayList<>();
        for (String value : text.split(separator)) {
            if (!value.trim().isEmpty()) {
                values.add(Long.valueOf(value.trim()));
            }
        }
        return values;
    }
}
