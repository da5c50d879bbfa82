/* Stand-in for the absent platform: a filter on ORM field paths; and/or append to this filter (mutating it) and return it. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter {
    final String property;
    final String cp;
    final Object value;
    final String expression;
    final Object[] params;
    /** appended terms: {"and"|"or", QFilter} in call order */
    final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null);
    }

    private QFilter(String property, String cp, Object value, String expression, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(null, null, null, expression, params == null ? new Object[0] : params);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nested.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nested.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression).append(params.length > 0 ? " " + Arrays.toString(params) : "");
        } else {
            Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
            sb.append(property).append(' ').append(cp).append(' ').append(v instanceof String ? "'" + v + "'" : v);
        }
        for (Object[] n : nested) {
            sb.insert(0, '(').append(") ").append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
