// Replacement of the base library: JSON input (fastjson) and scripts (Rhino JavaScript).
package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public final class Script {

    /** A compiled script, run on named variables. */
    public static final class Compiled {
        private final org.mozilla.javascript.Script script;

        private Compiled(org.mozilla.javascript.Script script) {
            this.script = script;
        }

        public Object eval(Map<?, ?> context) {
            Context cx = Context.enter();
            try {
                Scriptable scope = cx.initStandardObjects();
                if (context != null) {
                    for (Map.Entry<?, ?> e : context.entrySet()) {
                        scope.put(String.valueOf(e.getKey()), scope, Context.javaToJS(e.getValue(), scope));
                    }
                }
                return toJava(script.exec(cx, scope));
            } finally {
                Context.exit();
            }
        }
    }

    private Script() {
    }

    /** Maps and lists of JSON text, in the order written; bad JSON throws. */
    public static Object parseJson(String json) {
        return JSON.parse(json, Feature.OrderedField);
    }

    public static Compiled compile(String script) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            return new Compiled(cx.compileString(script, "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    private static Object toJava(Object v) {
        if (v == null || v instanceof Undefined) {
            return null;
        }
        if (v instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (NativeArray) v) {
                list.add(toJava(o));
            }
            return list;
        }
        if (v instanceof NativeObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> e : ((NativeObject) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), toJava(e.getValue()));
            }
            return map;
        }
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
            return ((Double) v).longValue();
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        return Context.jsToJava(v, Object.class);
    }
}
