/*
 * Edits a business event resource tied to an entity model. Stored details are loaded into the
 * form's fields and its select_fields and filters entries, and are collected back into a map.
 * Choosing an entity fills the event combo from that entity resource's merged "events" list. The
 * select_fields and filters entries each have a field picker that opens a field-select form and
 * passes the target row in customData. The entry key is the action id, and closedCallBack uses it
 * to send the returned fields to the right entry. The "auto_fill" operation replaces select_fields
 * with every field of the chosen entity.
 */
package kd.isc.iscx.formplugin.res.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.dp.DataQueryUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * 业务事件表单插件
 *
 */
public class BizEventFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {

    @Override
    protected String getResourceType() {
        return "EventModel.BizEvent";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "entity");
        EntryGrid selectors = getView().getControl("select_fields");
        selectors.addCellClickListener(this);

        EntryGrid filters = this.getControl("filters");
        filters.addCellClickListener(this);
        // These button clicks are handled in click(); a double-click on a select_fields cell is
        // handled separately in cellDoubleClick.
        this.addClickListeners(new String[] { "field_name", "filter_column" });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Reads entity_id before binding so the event combo already lists the entity's events when
        // the form opens; a 0 id leaves the combo untouched, since initEventCombo acts only on
        // positive ids.
        long entityId = this.getModel().getDataEntity().getLong("entity_id");

        this.initEventCombo(entityId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if ("auto_fill".equals(args.getOperateKey())) {
            // 字段自动填充
            try {
                // Any failure while loading fields is shown in an error dialog instead of escaping
                // the operation.
                this.autofill();
            } catch (Throwable e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    private void autofill() {
        long entityId = D.l(this.getModel().getValue("entity_id"));
        // D.l turns an empty entity value into 0, which is the "no entity chosen" case, and that
        // case gets a tip instead of a fill.
        if (entityId != 0) {
            List<Map<String, Object>> fields = Util.getAllFields(entityId);
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("select_fields");
            // The whole entry is rebuilt from the entity's full field list, so rows the user added
            // by hand are replaced.
            this.getModel().setValue("select_fields", ResourceEditorUtil.toObjectCollection(entries, fields));
            this.getView().updateView("select_fields");
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择单据实体模型。", "BizEventFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if (name.equals("entity")) {
            this.resetEventCombo(e);
        }
    }

    private void resetEventCombo(PropertyChangedArgs e) {
        // With an empty change set there are no old or new values to compare, so the combo is left
        // as it is.
        if(e.getChangeSet().length == 0){
            return;
        }
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // The chosen event is cleared only when an existing entity is replaced or removed; picking
        // an entity for the first time (old value null) keeps the event value.
        if (oldValue != null && !oldValue.equals(newValue)) {
            this.getModel().setValue("event", null);
        }
        // When the entity is cleared, the combo items are not rebuilt, so the previous entity's
        // events stay listed.
        if (newValue != null) {
            this.initEventCombo(newValue.getLong("id"));
        }
    }

    private void initEventCombo(long resId) {
        if (resId > 0) {
            // 加载实体资源，取其事件列表
            DynamicObject res = BusinessDataServiceHelper.loadSingle(resId, "iscx_resource_rtm");
            // Loads the runtime resource record of type iscx_resource_rtm by id and reads its
            // merged details, which hold the "events" list.
            Map<String, Object> details = ResourceUtil.getMergedDetails(res);
            ComboEdit eventCombo = this.getView().getControl("event");
            eventCombo.setComboItems(this.makeEventComboItems(details));
        }
    }

    private List<ComboItem> makeEventComboItems(Map<String, Object> details) {
        List<ComboItem> items = new ArrayList<>(10);
        // Each event map gives event_number as the combo value and a caption built from
        // event_label and event_number; if "events" is missing, an empty list is returned and the
        // combo gets no items.
        List<Map<String, Object>> events = (List<Map<String, Object>>) details.get("events");
        if (events != null) {
            for (Map<String, Object> event : events) {
                ComboItem item = new ComboItem();
                String eventNumber = D.s(event.get("event_number"));
                String eventLabel = D.s(event.get("event_label"));
                item.setCaption(new LocaleString(Util.getResourceLabel(eventLabel, eventNumber)));
                item.setValue(eventNumber);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void lockModel() {
        super.lockModel();
        // Keeps the entity field disabled whenever the base class locks the model.
        this.getView().setEnable(Boolean.FALSE, new String[] { "entity" });
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = this.getModel();
        if (!details.isEmpty()) {
            // A non-empty details map must contain an "entity" map, and its "id" is set as the
            // entity reference.
            model.setValue("entity", ((Map<?, ?>) details.get("entity")).get("id"));

            model.setValue("event", details.get("event"));

            model.setValue("batch_size", details.get("batch_size"));
            // Older details without a log level fall back to WARN.
            model.setValue("client_filter_log_level", details.getOrDefault("client_filter_log_level", LoggerLevelEnum.WARN));

            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("select_fields");
            // The stored select_fields and filters lists are converted into rows of the form's
            // existing entry collections.
            model.setValue("select_fields", ResourceEditorUtil.toObjectCollection(entries, (List<Map<String, Object>>) details.get("select_fields")));

            DynamicObjectCollection filters = this.getModel().getDataEntity(true).getDynamicObjectCollection("filters");
            model.setValue("filters", ResourceEditorUtil.toObjectCollection(filters, (List<Map<String, Object>>) details.get("filters")));

        }

        // In EXTENDS mode, entity and event can't be changed and the advconbaritemap3 item is
        // hidden; this runs even when details is empty.
        if (EditorMode.EXTENDS == mode)
        {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entity", "event"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap3"});
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<String, Object>();

        DynamicObject data_provider = (DynamicObject) model.getValue("entity");
        // The same entity map is stored under both "entity" and "data_model".
        details.put("entity", ResourceEditorUtil.toMap(data_provider));
        details.put("data_model", ResourceEditorUtil.toMap(data_provider));
        details.put("event", model.getValue("event"));

        details.put("batch_size", model.getValue("batch_size"));
        details.put("client_filter_log_level", model.getValue("client_filter_log_level"));

        // Entry rows are turned back into plain lists of maps, mirroring toObjectCollection in
        // bindResourceDetails.
        DynamicObjectCollection select_fields = (DynamicObjectCollection) model.getValue("select_fields");
        details.put("select_fields", ResourceEditorUtil.toList(select_fields));

        DynamicObjectCollection filters = (DynamicObjectCollection) model.getValue("filters");
        details.put("filters", ResourceEditorUtil.toList(filters));

        return details;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("field_name".equals(key)) {
            EntryGrid grid = this.getControl("select_fields");
            // Uses the first selected row as the target row for the picker, or with none selected
            // the entry's current row, where the button was clicked.
            int[] selectRows = grid.getSelectRows();
            // The first selected row wins: with rows 2 and 5 selected, row 2 is the target.
            int selectRow = selectRows.length > 0 ? selectRows[0] : this.getModel().getEntryCurrentRowIndex("select_fields");
            long entityId = this.getModel().getDataEntity().getLong("entity_id");
            // The entry key goes to FormOpener.showForm as its last argument, and closedCallBack
            // compares the action id against the same two keys.
            openSelectFieldForm(selectRow, entityId, "select_fields");
        }else if("filter_column".equals(key)){
            EntryGrid grid = this.getControl("filters");
            int[] selectRows = grid.getSelectRows();
            int selectRow = selectRows.length > 0 ? selectRows[0] : this.getModel().getEntryCurrentRowIndex("filters");
            long entityId = this.getModel().getDataEntity().getLong("entity_id");
            openSelectFieldForm(selectRow, entityId, "filters");
        }
    }

    /**
     * Single clicks need no handling here.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 字段选择
     *
     * @param cellClickEvent
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only field_name cells open the picker, and they always target select_fields.
        if ("field_name".equals(fieldKey)) {
            int selectRow = cellClickEvent.getRow();
            long entityId = this.getModel().getDataEntity().getLong("entity_id");
            openSelectFieldForm(selectRow, entityId, "select_fields");
        }
    }

    /**
     * 弹出字段选择页面
     * @param selectRow
     * @param entityId
     * @param entryKey
     */
    private void openSelectFieldForm(int selectRow, long entityId, String entryKey) {
        if (entityId == 0) {
            // The tip stays for 5000 ms.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择单据实体模型。", "BizEventFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), 5000);
        } else {
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> customData = new HashMap<>();
            // The target row travels in customData so the returned records carry it back;
            // updateSelectorEntryByDataList reads it from the first record.
            customData.put("row", selectRow);
            param.put("customData", customData);
            param.put("resourceId", entityId);
            FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "BizEventFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]), param, entryKey);
        }
    }

    /**
     * 窗体关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        try {
            Object returnData = closedCallBackEvent.getReturnData();

            if (action.equals("select_fields")) {
                this.setFields(returnData);
            } else if (action.equals("filters")) {
                DataQueryUtil.setFields(getModel(), getView(), returnData, action);
            }

        } catch (Throwable e) {
            // Any failure while applying the returned fields is shown as a tip with the exception
            // message.
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private void setFields(Object returnData) {
        // A result that is not a list, or is an empty list, changes nothing.
        if (returnData instanceof List) {
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("select_fields");
            List<Map<String, Object>> dataList = (List) returnData;
            if (dataList.size() > 0) {
                this.updateSelectorEntryByDataList(entries, dataList);
                this.getView().updateView("select_fields");
            }
        }
    }

    private void updateSelectorEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        // 获取行号
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index = D.i(((Map) customData).get("row"));
            // 获取当前Entry列表中的所有字段编码
            Set<String> fieldSet = this.getExistedFieldSet(entries);
            // Example: one returned field is written into the clicked row; three returned fields
            // instead append up to three new rows.
            if (dataList.size() == 1) {
                // 字段不存在时写入当前行，已存在时给出提示
                this.updateOneRecord(dataList, index, fieldSet);
            } else {
                DynamicObject entry = this.getModel().getEntryRowEntity("select_fields", index);
                if (StringUtil.isEmpty(entry.getString("field_name"))) {
                    // A blank clicked row is removed before the new rows are appended, so no empty
                    // placeholder stays behind.
                    entries.remove(index);
                }
                // 更新数据
                this.updateSelectors(entries, dataList, fieldSet);
            }
        }
    }

    /**
     * 更新选择器
     * @param entries
     * @param dataList
     * @param fieldSet
     */
    private void updateSelectors(DynamicObjectCollection entries, List<Map<String, Object>> dataList, Set<String> fieldSet) {
        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get("fullnumber");
            // Fields already in the entry are skipped without a message, unlike the single-record
            // path, which warns.
            if (!fieldSet.contains(field)) {
                DynamicObject entry = entries.addNew();
                // Each appended row gets a newly generated long id.
                entry.set("id", ID.genLongId());
                entry.set("field_name", field);
                entry.set("data_type", dataMap.get("type"));
                entry.set("field_label", dataMap.get("fulllabel"));
            }
        }
    }

    /**
     * 获取entries中已存在的字段编码集合
     * @param selectors
     * @return
     */
    private Set<String> getExistedFieldSet(DynamicObjectCollection selectors) {
        Set<String> fieldSet = new HashSet<>();
        for (DynamicObject selector : selectors) {
            String field = D.s(selector.get("field_name"));
            // Rows without a field name add nothing to the set.
            if(field != null){
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }

    /**
     * 更新一条数据
     * @param dataList
     * @param index
     * @param fieldSet
     */
    private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        // The clicked row is overwritten in place, including a new id, only when the field is not
        // already in the entry.
        if (!fieldSet.contains(field)) {
            DynamicObject entry = this.getModel().getEntryRowEntity("select_fields", index);
            entry.set("id", ID.genLongId());
            entry.set("field_name", field);
            entry.set("data_type", dataMap.get("type"));
            entry.set("field_label", dataMap.get("fulllabel"));
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("字段【%s】已存在。",
                    "BizEventFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), field));
        }
    }

    @Override
    protected boolean isUsedInTrigger() {
        // Returns true for every business event resource.
        return true;
    }

    @Override
    protected String getUsedField() {
        // Names event_model_id as this resource's used-field column for the base class.
        return "event_model_id";
    }

}
