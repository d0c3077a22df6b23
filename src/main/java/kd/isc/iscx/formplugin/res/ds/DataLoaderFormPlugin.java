/*
 * Maintains the "fields" entry grid of a loader resource against the target data model picked in
 * "input_id". The grid is filled by several routes: copying every model field, matching a parsed
 * JSON sample, copying the target columns of a chosen field-mapping resource, or picking fields
 * for one grid row in a selector form. Each route starts in afterDoOperation or a click and
 * finishes in confirmCallBack or closedCallBack, which tell the routes apart by their callback or
 * action ids. Before "checkandsave", dotted candidate keys are checked against the model schema,
 * and "save" is then invoked directly or after a Yes/No confirm.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class DataLoaderFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {

    @Override
    protected String getResourceType() {
        throw new UnsupportedOperationException("todo-extends");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the "field_name" button click and the cell listener on the grid lead to the field
        // selector: a click goes through click, a double-click on the grid goes through
        // cellDoubleClick.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input");
        EntryGrid fields = getView().getControl("fields");
        addClickListeners("field_name");
        fields.addCellClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes every operation source here is an AbstractOperate, which supplies the key tested
        // below.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Any error from the candidate-key check, such as a failed cast of the target resource, is
        // shown in the view instead of being thrown.
        try {
            if ("checkandsave".equals(operationKey)) {
                checkCandidateKey(args);
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    private void checkCandidateKey(BeforeDoOperationEventArgs args) {
        //校验是否有字段被包含在子字段中
        Set<String> candidateKeys = getAllCandidateKeys();
        // Only dotted candidate keys are grouped; the recursion below reads every key whose value
        // is itself a Map as a field that has subfields.
        Map<String, Object> multiLevelCandiKey = groupByFieldName(candidateKeys);
        Set<String> errorFields = new HashSet<String>();
        long entityId = getModel().getDataEntity().getLong("input_id");
        // Without a target model nothing is checked and neither "save" nor a confirm is triggered,
        // so checkandsave stores nothing.
        if (entityId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择目标实体。", "DataLoaderFormPlugin_12", "isc-iscx-platform-formplugin", new Object[0]));
            return;
        }
        StructSchema structSchema = getEntitySchema(entityId);
        // Example: key "a.b" where "a" is an entries field recurses into the entries' element
        // schema with prefix "a."; if "a" is any other field type, "a" is put into errorFields.
        innerCheckCandidateKeyRecursively(structSchema, "", multiLevelCandiKey, errorFields);
        if (errorFields.size() > 0) {
            // The callback id "confirmSave" is matched in confirmCallBack, where only a Yes answer
            // invokes "save".
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmSave");
            getView().showConfirm(buildTipMsg(candidateKeys, errorFields), MessageBoxOptions.YesNo, confirmCallBackListener);
        } else {
            getView().invokeOperation("save");
        }
    }

    /**
     * Lists each candidate key that starts with an error field, compared as plain text. Example:
     * keys {"a.b","c.d"} and errors {"a"} list only "a.b"; a key that starts with two error fields
     * is listed twice.
     */
    private String buildTipMsg(Set<String> candidateKeys, Set<String> errorFields) {
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("以下候选键可能导致实体操作失败：", "DataLoaderFormPlugin_9", "isc-iscx-platform-formplugin", new Object[0]));
        for (String candidateKey : candidateKeys) {
            for (String errorField : errorFields) {
                if (candidateKey.startsWith(errorField)) {
                    sb.append("\r\n");
                    sb.append(candidateKey);
                }
            }
        }
        sb.append("\r\n")
                .append(ResManager.loadKDString("候选键除了分录字段，其他类型字段后缀均不能有“.”，请确认是否继续保存？", "DataLoaderFormPlugin_10", "isc-iscx-platform-formplugin", new Object[0]));
        return sb.toString();
    }

    private StructSchema getEntitySchema(long entityId) {
        Resource resource = ResourceUtil.getResource(entityId);
        // The cast requires the target resource to be a data model; any other resource type raises
        // a ClassCastException that the caller shows as an error.
        return ((AbstractDataModel) resource).getDataType();
    }

    /**
     * Walks the nested key map one level per call, carrying the dotted path so far in prefix.
     */
    private void innerCheckCandidateKeyRecursively(StructSchema structSchema, String prefix, Map<String, Object> multiLevelCandiKey, Set<String> errorFields) {
        for (Map.Entry<String, Object> entry : multiLevelCandiKey.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            // Example: for key "e.s.x", the first level gives "e"; inside e's element schema the
            // prefix is "e.", so "s" yields fullName "e.s".
            String fullName = prefix + fieldName;
            // A non-Map value marks the last segment of a key, which needs no schema check; only
            // segments followed by further segments must be entries fields.
            if (value instanceof Map) {
                Field field = structSchema.getField(fieldName);
                if (field.isEntriesType()) {
                    ListType listType = (ListType) field.getType();
                    // Assumes the element type of an entries field is a StructSchema, so the next
                    // level is looked up in the row schema.
                    innerCheckCandidateKeyRecursively((StructSchema) listType.getElementType(), fullName + ".", (Map<String, Object>) value, errorFields);
                } else {
                    errorFields.add(fullName);
                }
            }
        }
    }

    private Map<String, Object> groupByFieldName(Set<String> candidateKeys) {
        Map<String, Object> multiLevelCandiKey = new HashMap<String, Object>();
        for (String candidateKey : candidateKeys) {
            SQLUtil.addEntryProperty(multiLevelCandiKey, candidateKey.split("\\."));
        }
        return multiLevelCandiKey;
    }

    // 获取所有带“.”的候选键
    private Set<String> getAllCandidateKeys() {
        // Returns a set, so two rows with the same dotted name produce one key.
        Set<String> candidateKeys = new HashSet<String>();
        DynamicObjectCollection fields = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
        for (DynamicObject field : fields) {
            String fieldName = D.s(field.get("field_name"));
            // Rows without a name, without a dot, or not marked as candidate key are skipped;
            // plain keys are never checked.
            if (fieldName != null && fieldName.contains(".") && D.x(field.get("is_candidate_key"))) {
                candidateKeys.add(fieldName);
            }
        }
        return candidateKeys;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Errors during auto-fill are shown in the view; the two other branches only open a form
        // or a confirm and finish later in the callbacks.
        if ("auto_fill".equals(args.getOperateKey())) {
            try {
                autofill();
            } catch (Throwable e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        } else if ("json_import".equals(args.getOperateKey())) {
            long inputId = getModel().getDataEntity().getLong("input_id");
            if (inputId == 0L) {
                getView().showTipNotification(getTipMessage(), 5000);
            } else {
                // The child form returns with action id "json_import", which closedCallBack routes
                // to compareFieldAndSetFields.
                FormOpener.showForm(this, "iscx_json_import",
                        ResManager.loadKDString("从json示例数据解析字段", "DataLoaderFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]),
                        null,
                        "json_import");
            }
        } else if ("fill_from_mapping".equals(args.getOperateKey())) {
            long inputId = getModel().getDataEntity().getLong("input_id");
            if (inputId == 0l) {
                getView().showTipNotification(getTipMessage(), 5000);
            } else {
                // The confirm is needed because the mapping fill replaces the existing rows; its
                // callback id is handled in confirmCallBack.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("fill_from_mapping");
                getView().showConfirm(ResManager.loadKDString("选择字段映射组件，并根据映射结果自动填充字段信息。此操作将清空已有字段信息，是否继续？", "DataLoaderFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer continues; the list shows field-mapping resources whose output data
        // model is the current target, and the chosen row returns to closedCallBack under
        // "fill_from_mapping".
        if ("fill_from_mapping".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // 选择映射组件
            long inputId = getModel().getDataEntity().getLong("input_id");
            QFilter filter = new QFilter("type", "=", "DataMapping.FieldMapping");
            filter.and("output_data_model", "=", inputId);
            FormOpener.showF7(this, "iscx_resource",
                    new QFilter[]{filter},
                    "fill_from_mapping", false);
        } else if ("confirmSave".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Second half of the candidate-key check: the user accepted the listed keys, so "save"
            // runs despite the warning.
            getView().invokeOperation("save");
        }
    }

    private void autofill() {
        // Reads input_id through the model value rather than the data entity, unlike the other
        // routes, and a zero id only shows the tip.
        long entityId = D.l(getModel().getValue("input_id"));
        if (entityId != 0) {
            List<Map<String, Object>> fieldList = Util.getAllFields(entityId);
            DynamicObjectCollection fields = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
            // The whole "fields" value is set to a collection built from the current entries and
            // every field of the model, and the grid is then refreshed.
            getModel().setValue("fields", ResourceEditorUtil.toObjectCollection(fields, fieldList));
            getView().updateView("fields");
        } else {
            getView().showTipNotification(getTipMessage());
        }
    }

    protected String getTipMessage() {
        return ResManager.loadKDString("请先选择模型。", "DataLoaderFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]);
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        bindEntries(details);
    }

    /**
     * Loads the "fields" list from the resource details into the grid; the editor mode passed to
     * bindResourceDetails is not used.
     */
    protected void bindEntries(Map<String, Object> details) {
        IDataModel model = getModel();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection fieldEntries = dataEntity.getDynamicObjectCollection("fields");
        List<Map<String, Object>> fieldList = (List<Map<String, Object>>) details.get("fields");
        model.setValue("fields", ResourceEditorUtil.toObjectCollection(fieldEntries, fieldList));
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        throw new UnsupportedOperationException("todo-extends");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("field_name")) {
            EntryGrid grid = getControl("fields");
            // The click on field_name acts on the first selected grid row, or with none selected on
            // the entry's current row.
            int[] selectRows = grid.getSelectRows();
            int selectRow = selectRows.length > 0 ? selectRows[0] : getModel().getEntryCurrentRowIndex("fields");
            openSelectFieldForm(selectRow);
        }
    }

    /**
     * Single clicks on grid cells do nothing; only a double-click on the "field_name" column opens
     * the selector for that row.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("field_name".equals(fieldKey)) {
            openSelectFieldForm(cellClickEvent.getRow());
        }
    }

    /**
     * The row index travels to the selector in customData; updateJudgeFieldsByDataList reads it
     * back from the first returned record to know which row to fill.
     */
    private void openSelectFieldForm(int row) {
        long entityId = getModel().getDataEntity().getLong("input_id");
        if (entityId == 0) {
            getView().showTipNotification(getTipMessage(), 5000);
            return;
        }
        Resource resource = ResourceUtil.getResource(entityId);
        List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
        // With an empty model schema no form is opened, so no "setFields" callback follows.
        if (fields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("【目标资源模型】没有字段可选，请检查", "DataLoaderFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("row", row);
        param.put("customData", customData);
        param.put("resourceId", entityId);
        FormOpener.showForm(this, "iscx_res_field_select",
                ResManager.loadKDString("选择字段", "DataLoaderFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]),
                param,
                "setFields");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        // Any failure in the three routes is reduced to a tip showing the exception message.
        try {
            if (action.equals("setFields")) {
                Object returnData = closedCallBackEvent.getReturnData();
                setFields(returnData);
            } else if (action.equals("json_import")) {
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // A null return, such as closing the form without a result, leaves the grid as it
                // was.
                if (returnData != null) {
                    List<Map<String, Object>> fields = (List<Map<String, Object>>) returnData.get("jsonTag");
                    compareFieldAndSetFields(fields);
                }
            } else if (action.equals("fill_from_mapping")) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Only the first selected mapping resource is used, even if more rows were chosen.
                if (selectedRows != null && !selectedRows.isEmpty()) {
                    fillFieldsFromMapping(D.l(selectedRows.get(0).getPrimaryKeyValue()));
                }
            }
        } catch (Throwable e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Keeps the model fields whose field_name equals a mapping entry's tar_column, in
     * mapping-entry order. Example: model fields {id, name, age} with tar_columns [name, x, id]
     * give rows name then id; "x" is dropped.
     */
    private void fillFieldsFromMapping(long fieldMappingId) {
        long inputId = getModel().getDataEntity().getLong("input_id");
        List<Map<String, Object>> commonFields = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> allFields = Util.getAllFields(inputId);
        // map<tarColumn, field>
        Map<String, Map<String, Object>> fieldMap = new HashMap<String, Map<String, Object>>(allFields.size());
        for (Map<String, Object> f : allFields) {
            // If two model fields share a name, the later one wins in the lookup.
            fieldMap.put(D.s(f.get("field_name")), f);
        }

        Map<String, Object> details = ResourceUtil.getDetailsByResId(fieldMappingId);
        List<Map<String, Object>> mapping_entries = (List<Map<String, Object>>) details.get("mapping_entries");
        for (Map<String, Object> map : mapping_entries) {
            String tarColumn = D.s(map.get("tar_column"));
            Map<String, Object> field = fieldMap.get(tarColumn);
            // A tar_column listed twice adds the same field twice.
            if (field != null) {
                commonFields.add(field);
            }
        }

        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
        getModel().setValue("fields", ResourceEditorUtil.toObjectCollection(collection, commonFields));
        getView().updateView("fields");
    }

    private void setFields(Object returnData) {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            // Non-list or empty results are ignored, so closing the selector without a choice
            // changes nothing.
            if (dataList.size() > 0) {
                updateJudgeFieldsByDataList(entries, dataList);
                getView().updateView("fields");
            }
        }
    }

    /**
     * Matches the parsed JSON fields against the model's own fields, falling back to its reference
     * fields; the grid is replaced only when at least one field matched.
     */
    private void compareFieldAndSetFields(List<Map<String, Object>> fields) {
        long inputId = getModel().getDataEntity().getLong("input_id");
        List<Map<String, Object>> commonFields = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> allFields = Util.getAllFields(inputId);
        // map<full_field_name, input_field>
        Map<String, Map<String, Object>> fieldMap = new HashMap<String, Map<String, Object>>(allFields.size());
        for (Map<String, Object> f : allFields) {
            fieldMap.put(D.s(f.get("field_name")), f);
        }
        List<Map<String, Object>> refFields = Util.getAllRefFields(inputId);
        Map<String, Map<String, Object>> refMap = new HashMap<String, Map<String, Object>>(refFields.size());
        for (Map<String, Object> f : refFields) {
            refMap.put(D.s(f.get("field_name")), f);
        }

        compareFields(commonFields, fields, fieldMap, refMap, "");

        // With no match the existing grid is left as it was and only the warning tip is shown.
        if (commonFields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("目标数据模型中没有字段与导入的json相匹配，请检查导入是否来源于目标数据模型。", "DataLoaderFormPlugin_8", "isc-iscx-platform-formplugin", new Object[0]), 5000);
        } else {
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
            getModel().setValue("fields", ResourceEditorUtil.toObjectCollection(collection, commonFields));
            getView().updateView("fields");
            getView().showTipNotification(ResManager.loadKDString("请检查导入的字段", "DataLoaderFormPlugin_7", "isc-iscx-platform-formplugin", new Object[0]), 5000);
        }
    }

    /**
     * STRUCT nodes add no row of their own; their children are looked up under the dotted path.
     * Example: {field:"addr", data_type:"STRUCT", fields:[{field:"city"}]} looks up "addr.city".
     */
    private void compareFields(List<Map<String, Object>> commonFields, List<Map<String, Object>> fields, Map<String, Map<String, Object>> allFieldMap, Map<String, Map<String, Object>> refFieldMap, String parentName) {
        for (Map<String, Object> f : fields) {
            String name = D.s(f.get("field"));
            // An empty parentName marks the top level, so top-level names get no leading dot.
            String fullname = (StringUtil.isEmpty(parentName) ? "" : parentName + ".") + name;
            if ("STRUCT".equals(f.get("data_type"))) {
                // 子字段全名：父字段编号.子字段编号
                List<Map<String, Object>> fieldChildren = (List<Map<String, Object>>) f.get("fields");
                compareFields(commonFields, fieldChildren, allFieldMap, refFieldMap, fullname);
            } else {
                compareSingleField(commonFields, allFieldMap, refFieldMap, fullname);
            }
        }
    }

    private static void compareSingleField(List<Map<String, Object>> commonFields, Map<String, Map<String, Object>> allFieldMap,
                                           Map<String, Map<String, Object>> refFieldMap, String fullname) {
        // A direct model field takes precedence; the reference field map is searched only when no
        // direct field has that full name, and names found in neither are skipped.
        Map<String, Object> field = allFieldMap.get(fullname);
        if (field == null) {
            field = refFieldMap.get(fullname);
            if (field != null) {
                commonFields.add(field);
            }
        } else {
            commonFields.add(field);
        }
    }

    /**
     * Everything depends on the first record carrying customData with the clicked row; without it
     * the returned selection is ignored.
     */
    private void updateJudgeFieldsByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index = D.i(((Map<String, Object>) customData).get("row"));
            // The set of existing names is built once before any change, so every returned field
            // is tested against the rows as they were.
            Set<String> fieldSet = getExistedFieldSet(entries);
            // One selected field fills the clicked row itself; several selected fields are
            // appended as new rows.
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet);
            } else {
                DynamicObject entry = getModel().getEntryRowEntity("fields", index);
                // A blank clicked row is removed before appending, so multi-selection from an
                // empty row leaves no empty row behind; a named row is kept.
                if (StringUtil.isEmpty(entry.getString("field_name"))) {
                    entries.remove(index);
                }
                updateFields(entries, dataList, fieldSet);
            }
        }
    }

    private void updateFields(DynamicObjectCollection entries, List<Map<String, Object>> dataList, Set<String> fieldSet) {
        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get("fullnumber");
            // Fields already present in any row are skipped without a message, unlike the
            // single-record case.
            if (!fieldSet.contains(field)) {
                DynamicObject entry = entries.addNew();
                // Each appended row gets a fresh id; fullnumber, type and fulllabel from the
                // selector fill name, data type and label.
                entry.set("id", ID.genLongId());
                entry.set("field_name", field);
                entry.set("data_type", dataMap.get("type"));
                entry.set("field_label", dataMap.get("fulllabel"));
            }
        }
    }

    private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        // Example: double-clicking row 2 and returning "name" overwrites row 2 with a new id and
        // the returned values, unless some row, including row 2 itself, already has "name", which
        // shows the tip instead.
        if (!fieldSet.contains(field)) {
            DynamicObject entry = getModel().getEntryRowEntity("fields", index);
            entry.set("id", ID.genLongId());
            entry.set("field_name", field);
            entry.set("data_type", dataMap.get("type"));
            entry.set("field_label", dataMap.get("fulllabel"));
        } else {
            getView().showTipNotification(String.format(ResManager.loadKDString("字段【%s】已存在。", "DataLoaderFormPlugin_11", "isc-iscx-platform-formplugin", new Object[0]), field));
        }
    }

    private Set<String> getExistedFieldSet(DynamicObjectCollection entries) {
        Set<String> fieldSet = new HashSet<String>();
        for (DynamicObject selector : entries) {
            String field = D.s(selector.get("field_name"));
            // Rows with no name are left out, so blank rows never block a returned field.
            if (field != null) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }
}
