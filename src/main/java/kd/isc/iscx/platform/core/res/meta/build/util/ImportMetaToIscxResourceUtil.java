package kd.isc.iscx.platform.core.res.meta.build.util;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * Builds resources from metadata imported from a system. Beside this class, /preinsdata.json
 * lists the ids of the built-in resources.
 */
public class ImportMetaToIscxResourceUtil {

    /**
     * Saves a new data model from imported metadata: type (e.g. DataModel.Entity), number, name
     * and fields (in the details format of data models); returns its id.
     */
    public static long importDataModel(Map<String, Object> meta) {
        Map<String, Object> details = new HashMap<>();
        details.put("fields", meta.get("fields"));
        return ResourceUtil.save(0, D.s(meta.get("number")), D.s(meta.get("name")), D.s(meta.get("type")), 0, details);
    }
}
