// Stand-in for the host platform: a query condition (=, like, in, joined with and) that becomes a parameterised WHERE.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class QFilter {

    private final List<Object[]> terms = new ArrayList<>();

    public QFilter(String property, String operator, Object value) {
        and(property, operator, value);
    }

    public QFilter and(String property, String operator, Object value) {
        terms.add(new Object[] {property, operator.trim().toLowerCase(), value});
        return this;
    }

    /** The column of a property: field x is fx, a reference field x is fx_id. */
    public static String column(DynamicObjectType type, String property) {
        return "f" + property + (type.getRefEntity(property) != null ? "_id" : "");
    }

    /** Appends this filter's SQL to where, its values to params. */
    public void toSql(DynamicObjectType type, StringBuilder where, List<Object> params) {
        for (Object[] t : terms) {
            where.append(where.length() == 0 ? "" : " and ").append(column(type, (String) t[0]));
            Object v = t[2];
            if ("in".equals(t[1])) {
                List<Object> items = new ArrayList<>();
                if (v instanceof Collection) {
                    items.addAll((Collection<?>) v);
                } else if (v != null && v.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(v); i++) {
                        items.add(Array.get(v, i));
                    }
                } else {
                    items.add(v);
                }
                if (items.isEmpty()) {
                    where.append(" is null and 1=0");
                    continue;
                }
                where.append(" in (");
                for (int i = 0; i < items.size(); i++) {
                    where.append(i == 0 ? "?" : ",?");
                    params.add(items.get(i));
                }
                where.append(')');
            } else {
                where.append(' ').append(t[1]).append(" ?");
                params.add(v);
            }
        }
    }
}
