/* Stand-in for the platform's data set row: names found without regard to case, dates as java.util.Date. */
package kd.bos.algo;

import java.util.Date;
import java.util.TreeMap;

public class Row extends TreeMap<String, Object> {

    public Row() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
