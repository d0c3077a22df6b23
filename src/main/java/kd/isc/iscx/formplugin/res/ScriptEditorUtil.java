package kd.isc.iscx.formplugin.res;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers of the editors that take data from an input model and give an output model.
 */
public class ScriptEditorUtil {

    /** Binds the input and output models that collectDataModel2 stored. */
    @SuppressWarnings("unchecked")
    public static void bindDataModel2(Map<String, Object> details, IDataModel model) {
        model.setValue("input", ResourceEditorUtil.fromMap((Map<String, Object>) details.get("input")));
        model.setValue("output", ResourceEditorUtil.fromMap((Map<String, Object>) details.get("output")));
    }

    /** Stores the input and output models as the other editors store models: id, number and name. */
    public static void collectDataModel2(Map<String, Object> details, IDataModel model) {
        details.put("input", ResourceEditorUtil.toMap((DynamicObject) model.getValue("input")));
        details.put("output", ResourceEditorUtil.toMap((DynamicObject) model.getValue("output")));
    }
}
