/*
 * Edits a data-load resource of type DataLoad.XTableAction that writes a master table together
 * with its entry tables. bindResourceDetails fills the form from the stored details map. On save,
 * beforeDoOperation runs the candidate-key check, then collectResourceDetails rebuilds the map
 * from the model and works out, from the fields grid, which field links each entry table to the
 * master. Adding a grid row is replaced by a field picker opened on the input resource, whose
 * selection returns through closedCallBack under APPEND_RESULT_FIELDS and is merged into the same
 * grid. Switching a field to candidate key asks for confirmation, and a Cancel answer is handled
 * in confirmCallBack.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.Collections;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MessageBoxUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

/**
 * 面向主子表操作的数据加载操作资源编辑插件
 *
 */
public class XTableLoadFormPlugin extends DataLoaderFormPlugin {

    @Override
    protected String getResourceType() {
        // Resource type key that the base plugin uses for this editor.
        return "DataLoad.XTableAction";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets the output field open a viewer for the selected resource's details.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "output");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equalsIgnoreCase(operationKey)) {
            // Save reuses the candidate-key validation of the single-table loader with this form's
            // model and view.
            DataTableLoadFormPlugin.checkCandidateKeys(args, getModel(), getView());
        }

        // A new-entry operation is replaced by the field picker only when an input resource is
        // chosen; with no input the default new-row operation goes ahead.
        if (operate instanceof NewEntry) {
            DynamicObject res = (DynamicObject) getModel().getValue("input");
            if (res != null) {
                // Cancelling prevents a blank row; rows are added later from the picker's return
                // data.
                args.setCancel(true);
                Map<String, Object> param = new HashMap<>();
                param.put("resourceId", res.getLong("id"));
                // single=false lets the user pick several fields at once.
                param.put("single", Boolean.FALSE);
                FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]), param,
                        "APPEND_RESULT_FIELDS");
            }
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        super.bindResourceDetails(details, mode);

        IDataModel model = getModel();
        ScriptEditorUtil.bindDataModel2(details, model);
        // Applied on every bind, including for a new resource whose details map is empty.
        DataLoadUtil.setDefaultOutputModel(getModel());

        // An empty map means a new resource, so batch_size and data_action keep the form defaults.
        if (!details.isEmpty()) {
            model.setValue("batch_size", D.i(details.get("batch_size")));
            model.setValue("data_action", details.get("data_action"));
        }

        // 扩展编辑的时候也不让修改数据输入、输出和操作
        if (EditorMode.EXTENDS == mode) {
            getView().setEnable(Boolean.FALSE, new String[]{"input", "output", "data_action"});
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<>();
        // 脚本相关的内容
        ScriptEditorUtil.collectDataModel2(details, model);
        details.put("batch_size", model.getValue("batch_size"));
        details.put("data_action", model.getValue("data_action"));
        // Grid rows become plain maps so they can be stored and also scanned by
        // initEntryTableFkFields.
        List<Map<String, Object>> fields = ResourceEditorUtil.toList(model.getEntryEntity("fields"));
        details.put("fields", fields);
        // Throws KDBizException when the entry-to-master links are missing or duplicated, which
        // aborts collecting the details.
        details.put("entryTableFkFields", initEntryTableFkFields(fields));
        return details;
    }

    /**
     * 找出所有 is_entry_fk_field 为 true 的数据，并且字段名称中包含 . 的，
     * 其中 . 之前的数据为分录表标识，后面的为分录和主表关联的字段
     */
    private Map<String, String> initEntryTableFkFields(List<Map<String, Object>> fields) {
        Map<String, String> map = new HashMap<>();
        for (Map<String, Object> field : fields) {
            if (D.x(field.get("is_entry_fk_field"))) {
                String field_name = D.s(field.get("field_name"));
                // A link is taken only when the dot comes after position 0: "items.head_id" gives
                // alias "items" and field "head_id", while names with no dot or a leading dot are
                // skipped.
                int dotIndex = field_name.indexOf('.');
                if (dotIndex > 0) {
                    String entryAlias = field_name.substring(0, dotIndex);
                    String fkField = field_name.substring(dotIndex + 1);
                    // put returns the previous value, so a second flagged field for the same
                    // alias, such as items.a after items.b, is rejected.
                    if (map.put(entryAlias, fkField) != null) {
                        // 分录表重复设置和主表关联字段了
                        String message = String.format(ResManager.loadKDString(
                                "主从表操作（%1$s）的分录字段（%2$s）重复设置与主表的关联字段。",
                                "XTableLoadFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]), this, entryAlias);
                        throw new KDBizException(message);
                    }
                }
            }
        }
        // Returned as a read-only map; at least one link is required, otherwise collecting fails.
        if (!map.isEmpty()) {
            return Collections.unmodifiableMap(map);
        } else {
            String message = String.format(ResManager.loadKDString(
                    "主从表操作（%1$s）没有设置分录表与主表的关联字段。",
                    "XTableLoadFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]), this);
            throw new KDBizException(message);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        try {
            // Only the picker opened from beforeDoOperation is handled, and only when it returned
            // a list; closing it without a choice leaves the grid untouched.
            if ("APPEND_RESULT_FIELDS".equals(action) && e.getReturnData() instanceof List) {
                appendSelectedResultFields(e, getModel(), getView());
            }
        } catch (Throwable err) {
            // Any failure while appending is shown as a tip instead of propagating out of the
            // callback.
            getView().showTipNotification(StringUtil.getCascadeMessage(err));
        }
    }


    /**
     * 追加选择的字段内容
     *
     * @param e 关闭事件
     */
    static void appendSelectedResultFields(ClosedCallBackEvent e, IDataModel model, IFormView view) {
        // Names already in the grid are gathered first so those fields are not added a second
        // time.
        DynamicObjectCollection fields = model.getDataEntity(true).getDynamicObjectCollection("fields");
        Set<String> exists = new HashSet<>();
        for (DynamicObject field : fields) {
            exists.add(field.getString("field_name"));
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) e.getReturnData();
        for (Map<String, Object> item : list) {
            // The picker's fullnumber becomes the row's field_name, type its data_type and
            // fulllabel its field_label.
            Object field_name = item.get("fullnumber");
            if (!exists.contains(field_name)) {
                DynamicObject field = fields.addNew();
                field.set("field_name", field_name);
                field.set("data_type", item.get("type"));
                field.set("field_label", item.get("fulllabel"));
            }
        }
        // Writes the collection back and refreshes the grid so the new rows appear.
        model.setValue("fields", fields);
        view.updateView("fields");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
        super.confirmCallBack(args);
        MessageBoxResult result = args.getResult();
        String callback = args.getCallBackId();
        // Only a Cancel answer on the candidate-key confirmation is acted on; confirming keeps the
        // new value.
        if ("is_candidate_key".equals(callback) && result.equals(MessageBoxResult.Cancel)) {
            MessageBoxUtil.handleCandidateKeyCallback(getModel());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // Confirmation is asked only when is_candidate_key is switched on, not when it is switched
        // off.
        if ("is_candidate_key".equals(name) && changeSet[0].getNewValue().equals(Boolean.TRUE)) {
            MessageBoxUtil.showCandidateKeyConfirm(getView(), "is_candidate_key");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The labelap label gets the candidate-key warning before data is bound.
        Label control = getView().getControl("labelap");
        MessageBoxUtil.setCandidateKeyWarning(control);
    }
}
