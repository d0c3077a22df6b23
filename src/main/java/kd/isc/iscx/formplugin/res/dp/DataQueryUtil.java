package kd.isc.iscx.formplugin.res.dp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;

/**
 * Helpers of the forms that filter a data model's records.
 */
public class DataQueryUtil {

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
