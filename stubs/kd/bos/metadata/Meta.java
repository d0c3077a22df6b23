// Stand-in for the host platform: reads the form and entity metadata under /metadata on the class path.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Meta {

    private static final JSONObject NONE = new JSONObject();
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** A form's metadata (plugin, controls, refs, entries, list entity), or null for a form not in this project. */
    public static JSONObject form(String formId) {
        return read("form/" + formId);
    }

    /** An entity's metadata (table, refs), or null. */
    public static JSONObject entity(String name) {
        return read("entity/" + name);
    }

    private static JSONObject read(String path) {
        JSONObject json = CACHE.computeIfAbsent(path, p -> {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + p + ".json")) {
                if (in == null) {
                    return NONE;
                }
                return JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return json == NONE ? null : json;
    }
}
