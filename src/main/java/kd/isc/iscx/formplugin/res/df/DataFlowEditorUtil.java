package kd.isc.iscx.formplugin.res.df;

import java.util.Map;

import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * Helpers of the data flow editor.
 */
public class DataFlowEditorUtil {

    /** A data flow's details (define.nodes, ...). */
    public static Map<String, Object> getDetailsByResourceId(long id) {
        return ResourceUtil.getDetailsByResId(id);
    }
}
