// Stand-in for the host platform: the forms open for one user, top last, and what the user has seen.
package kd.bos.mvc.form;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.Meta;
import kd.bos.mvc.list.ListView;

public final class Host {

    private static final List<FormView> FORMS = new ArrayList<>();
    private static final List<String> SEEN = new ArrayList<>();
    private static PrintStream echo;

    private Host() {
    }

    /** Closes every form and forgets what was seen; out, if not null, gets each record as it happens. */
    public static void reset(PrintStream out) {
        FORMS.clear();
        SEEN.clear();
        echo = out;
    }

    public static void record(String line) {
        SEEN.add(line);
        if (echo != null) {
            echo.println(line);
        }
    }

    /** What the user has seen since the last reset. */
    public static List<String> seen() {
        return SEEN;
    }

    /** Opens a form with no parent. */
    public static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter p = Meta.form(formId) != null && Meta.form(formId).containsKey("list") ? new ListShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        FormView v = create(p, null);
        v.open();
        return v;
    }

    static FormView create(FormShowParameter p, FormView parent) {
        return p instanceof ListShowParameter && !((ListShowParameter) p).isLookUp() && Meta.form(p.getFormId()) != null && Meta.form(p.getFormId()).containsKey("list")
                ? new ListView(p, parent) : new FormView(p, parent);
    }

    static void push(FormView v) {
        FORMS.add(v);
    }

    static void remove(FormView v) {
        FORMS.remove(v);
    }

    /** The form on top. */
    public static FormView top() {
        if (FORMS.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return FORMS.get(FORMS.size() - 1);
    }

    static String controlClass(String kind) {
        switch (kind) {
            case "PointLineChart":
                return "kd.bos.form.chart.PointLineChart";
            case "BillList":
                return "kd.bos.list.BillList";
            case "FilterContainer":
                return "kd.bos.filter.FilterContainer";
            case "TextEdit":
            case "ComboEdit":
                return "kd.bos.form.field." + kind;
            default:
                return "kd.bos.form.control." + kind;
        }
    }

    /** JSON of a value as the user would read it; data entities by their properties. */
    public static String json(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.SortField, SerializerFeature.MapSortField);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            if (o.getDataEntityType().getTableName() == null) {
                return o.toMap();
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : new String[] {"id", "number", "name"}) {
                row.put(k, o.get(k));
            }
            return row;
        }
        if (value instanceof kd.bos.entity.datamodel.ListSelectedRow) {
            return ((kd.bos.entity.datamodel.ListSelectedRow) value).getPrimaryKeyValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (value instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                l.add(plain(o));
            }
            return l;
        }
        return value;
    }
}
