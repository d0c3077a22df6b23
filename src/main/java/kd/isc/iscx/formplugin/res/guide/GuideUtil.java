package kd.isc.iscx.formplugin.res.guide;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * What the data flow guide produces.
 */
public class GuideUtil {

    /** Saves the data flow the guide returned (number, name and its define) as a new resource. */
    public static void saveDataFlowGuideInfo(Map<String, Object> data) {
        Map<String, Object> details = new HashMap<>();
        details.put("define", data.get("define"));
        ResourceUtil.save(0, D.s(data.get("number")), D.s(data.get("name")), "DataWeaver.DataFlow", 0, details);
    }
}
