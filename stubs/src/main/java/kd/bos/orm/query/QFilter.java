/*
 * Stand-in for the platform's query filter: becomes SQL with ? parameters (=, >, >=, <, <=, in,
 * is not null, joined by and / or), a field naming its column as f + the name in lower case.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.ORM;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        nests.add(new Object[] {" and ", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {" or ", filter});
        return this;
    }

    public String toSql(List<Object> params) {
        String sql = condition(params);
        for (Object[] nest : nests) {
            sql = "(" + sql + nest[0] + ((QFilter) nest[1]).toSql(params) + ")";
        }
        return sql;
    }

    private String condition(List<Object> params) {
        String column = ORM.column(property);
        if ("is not null".equals(cp)) {
            return column + " is not null";
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            if (values.isEmpty()) {
                return "1 = 0";
            }
            params.addAll(values);
            return column + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        params.add(value);
        return column + " " + cp + " ?";
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSql(params) + " " + params;
    }
}
