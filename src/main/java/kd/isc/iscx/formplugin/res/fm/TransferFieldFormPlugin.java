/*
 * Backs a form for editing field mappings row by row in the mapping_entries grid, under the
 * resource type "DataMapping.FieldMapping". For each row it copies an aggregate function, a fixed
 * value and a value-conversion rule from a map into the entry, and it can clear the aggregate
 * function and rule again. The user picks an aggregate function in the isc_aggr_fn_selecor form,
 * by click or double-click, and the choice comes back through the "get_aggr_fn" close action.
 * Saving is blocked while any row sets both a source column and a fixed value.
 */
package kd.isc.iscx.formplugin.res.fm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.SetFilterUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

/**
 * 直接编辑字段映射的表单类
 * 
 */
public class TransferFieldFormPlugin extends AbstractTransferFieldFormPlugin implements CellClickListener {
    @Override
    protected String getResourceType() {
        return "DataMapping.FieldMapping";
    }

    /**
     * Copies aggr_fn and fixed_value as they are, null included; vc_rule is converted from its
     * nested map by ResourceEditorUtil.fromMap, or set to null when the row has none.
     */
    protected void setMoreOfMapping(DynamicObject entry, Map<String, Object> row) {
        entry.set("aggr_fn", row.get("aggr_fn"));
        entry.set("fixed_value", row.get("fixed_value"));
        if (row.get("vc_rule") == null)
            entry.set("vc_rule", null);
        else
            entry.set("vc_rule", ResourceEditorUtil.fromMap((Map<String, Object>) row.get("vc_rule")));
    }

    protected void registerListenerX() {
        // Registers clicks on aggr_fn, the one key clickX acts on, while vc_rule gets a details
        // viewer instead.
        addClickListeners(new String[] {"aggr_fn"});
        ResourceEditorUtil.bindResourceDetailsViewer(this, "vc_rule");
    }

    /**
     * Uses the first selected grid row, or with none selected the entry's current row.
     */
    protected void clickX(String fieldKey) {
        if ("aggr_fn".equals(fieldKey)) {
            EntryGrid grid = getControl("mapping_entries");
            int[] rows = grid.getSelectRows();
            int row = rows.length > 0 ? rows[0] : getModel().getEntryCurrentRowIndex("mapping_entries");
            Map<String, Object> params = new HashMap<>();
            params.put("$row", row);
            // The action key must stay "get_aggr_fn", the value closeCallBackX tests for, and
            // "$row" carries the index of the row the choice is meant for.
            FormOpener.showForm(this, "isc_aggr_fn_selecor",
                ResManager.loadKDString("选择聚合函数", "TransferFieldFormPlugin_0", "isc-iscx-platform-formplugin"),
                params, "get_aggr_fn");
        }

    }

    protected void closeCallBackX(String action, ClosedCallBackEvent closedCallBackEvent) {
        if ("get_aggr_fn".equals(action)) {
            // Passes the closed selector's result to SetFilterUtil together with the entry name
            // and aggr_fn as both field and key.
            SetFilterUtil.setReturnVariable(closedCallBackEvent, this.getView(), "mapping_entries", "aggr_fn", "aggr_fn");
        }
    }


    protected void resetMoreAfterSrcColumnCleared(DynamicObject row) {
        // aggr_fn is reset to an empty string while vc_rule becomes null; fixed_value is left as
        // it is.
        row.set("aggr_fn", "");
        row.set("vc_rule", null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        // Only save is checked; any other operation goes on after the superclass handling.
        if ("save".equals(operationKey)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection mapping_entries =
                model.getDataEntity(true).getDynamicObjectCollection("mapping_entries");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject obj : mapping_entries) {
                // Collects one line per conflicting row, so if the rows with seq 2 and 5 both set
                // a source column and a fixed value, the tip lists two lines.
                if (!StringUtil.isEmpty(obj.getString("fixed_value"))
                    && !StringUtil.isEmpty(obj.getString("src_column"))) {
                    String format = ResManager.loadKDString("第%s行不能同时配置源字段和直接赋值",
                        "TransferFieldFormPlugin_15", "isc-iscx-platform-formplugin");
                    String message = String.format(format, obj.get("seq"));
                    sb.append(message).append('\n');
                }
            }
            if (sb.length() > 0) {
                // The save is cancelled only after the whole collection is scanned, so the user
                // sees every conflict at once.
                args.setCancel(true);
                this.getView().showTipNotification(sb.toString());
            }
        }

    }

    @Override
    protected void cellDoubleClickX(String key, int row) {
        if ("aggr_fn".equals(key)) {
            Map<String, Object> params = new HashMap<>();
            params.put("$row", row);
            FormOpener.showForm(this, "isc_aggr_fn_selecor",
                ResManager.loadKDString("选择聚合函数", "TransferFieldFormPlugin_0", "isc-iscx-platform-formplugin"),
                params, "get_aggr_fn");
        }
    }


}
