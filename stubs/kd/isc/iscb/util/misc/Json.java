// Replacement of the base library: JSON text to maps and lists and back, handed on to fastjson.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Json {

    private Json() {
    }

    public static Object toObject(String json) {
        return json == null ? null : JSON.parse(json);
    }

    public static String toString(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }
}
