package kd.isc.iscx.formplugin.res.dp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * Helpers of the forms that filter a data model's records.
 */
public class DataQueryUtil {

    /** Opens the field picker of a model for one filter row; the fields come back under the action id "filters". */
    public static void innerShowSelectFields(AbstractFormPlugin plugin, int row, String fieldKey, long resourceId) {
        Map<String, Object> customData = new HashMap<>();
        customData.put("row", row);
        customData.put("field", fieldKey);
        Map<String, Object> params = new HashMap<>();
        params.put("customData", customData);
        params.put("resourceId", resourceId);
        params.put("single", Boolean.TRUE);
        FormOpener.showForm(plugin, "iscx_res_field_select", ResManager.loadKDString("选择字段", "DataQueryUtil_0", "isc-iscx-platform-formplugin"),
                params, "filters");
    }

    /**
     * Writes the fields the field picker returned into the filter_column of an entry: the first
     * into the row the picker was opened for (customData.row), each further one into the next
     * row, appended where there is none.
     */
    @SuppressWarnings("unchecked")
    public static void setFields(IDataModel model, IFormView view, Object returnData, String entryKey) {
        if (!(returnData instanceof List) || ((List<?>) returnData).isEmpty()) {
            return;
        }
        List<Map<String, Object>> fields = (List<Map<String, Object>>) returnData;
        Object customData = fields.get(0).get("customData");
        int row = customData instanceof Map ? D.i(((Map<?, ?>) customData).get("row")) : 0;
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (Map<String, Object> field : fields) {
            DynamicObject target = row < rows.size() ? rows.get(row) : rows.addNew();
            target.set("filter_column", field.get("fullnumber"));
            row++;
        }
        view.updateView(entryKey);
    }
}
