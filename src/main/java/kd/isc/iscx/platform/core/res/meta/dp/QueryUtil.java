package kd.isc.iscx.platform.core.res.meta.dp;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataView;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * Fields and values of query filters.
 */
public class QueryUtil {

    private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like", "in", "not in");

    /** A field by its (dotted) name; unknown names are an error naming the entity. */
    public static Field getField(StructSchema schema, String fieldName, String entityNumber) {
        StructSchema s = schema;
        Field f = null;
        for (String part : String.valueOf(fieldName).split("\\.")) {
            f = s == null ? null : s.getField(part);
            if (f == null) {
                throw new IscBizException(String.format("实体（%s）没有字段（%s）。", entityNumber, fieldName));
            }
            DataType t = f.getType() instanceof ListType ? ((ListType) f.getType()).getElementType() : f.getType();
            s = t instanceof StructSchema ? (StructSchema) t : null;
        }
        return f;
    }

    /**
     * A filter value for a field: a compiled script is run on the context first; two values
     * become a range, a list stays a list of cast values, anything else is cast to the field's type.
     */
    public static Object cast(Field field, Object value, Map<?, ?> context) {
        Object v = value instanceof Script.Compiled ? ((Script.Compiled) value).eval(context) : value;
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) {
                list.add(cast(field.getType(), o));
            }
            return value instanceof Script.Compiled && list.size() == 2 ? new ValueRange<>(list.get(0), list.get(1)) : list;
        }
        return cast(field.getType(), v);
    }

    static Object cast(DataType type, Object v) {
        if (v == null) {
            return null;
        }
        switch (type.getName()) {
            case "INT":
                return D.i(v);
            case "LONG":
                return D.l(v);
            case "DECIMAL":
                return new BigDecimal(v.toString());
            case "BOOLEAN":
                return D.x(v);
            case "DATE":
            case "DATETIME":
                return D.t(v.toString().length() == 10 ? v + " 00:00:00" : v);
            default:
                return D.s(v);
        }
    }

    /** A value for a column of a java.sql.Types type. */
    static Object castSql(Object v, int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return cast(DataType.INT, v);
            case Types.BIGINT:
                return cast(DataType.LONG, v);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return cast(DataType.DECIMAL, v);
            case Types.BOOLEAN:
            case Types.BIT:
                return cast(DataType.BOOLEAN, v);
            case Types.DATE:
            case Types.TIMESTAMP:
                return cast(DataType.DATETIME, v);
            default:
                return cast(DataType.STRING, v);
        }
    }

    /** A fixed filter value: "[a, b]" as a list, "<% script %>" run on the context, other values as they are. */
    static Object evaluate(Object value, Map<?, ?> context) {
        if (value instanceof Script.Compiled) {
            return ((Script.Compiled) value).eval(context);
        }
        String s = value instanceof String ? ((String) value).trim() : null;
        if (s != null && s.startsWith("[") && s.endsWith("]")) {
            return Script.parseJson(s);
        }
        if (s != null && s.startsWith("<%") && s.endsWith("%>")) {
            return Script.compile(s.substring(2, s.length() - 2)).eval(context);
        }
        return value;
    }

    static String operator(Object compare) {
        String op = D.s(compare) == null ? "=" : D.s(compare).trim().toLowerCase();
        if (!OPERATORS.contains(op)) {
            throw new IscBizException("不支持的比较符：" + compare);
        }
        return op.equals("!=") ? "<>" : op;
    }

    static String brackets(Object value, char bracket) {
        String s = D.s(value) == null ? "" : D.s(value).trim();
        for (char c : s.toCharArray()) {
            if (c != bracket) {
                throw new IscBizException("括号有误：" + s);
            }
        }
        return s;
    }

    /** "SELECT " and the columns of the table that have the given names, comma separated. */
    public static StringBuilder select(Schema table, Iterable<String> names) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String name : names) {
            Column c = table.getField(name);
            if (c != null) {
                sql.append(c.getBinding()).append(", ");
            }
        }
        sql.setLength(sql.length() - 2);
        return sql;
    }

    /** The table or view a model's records are in: details.view of a view, else details.table, else its number. */
    static String getSourceName(AbstractDataModel model) {
        Object table = model.getDetails().get("table");
        return model instanceof DataView ? ((DataView) model).getViewName() : table == null ? model.getNumber() : D.s(table);
    }
}
