/*
 * Edits a field-mapping resource that links an input data model to an output data model through
 * the rows of mapping_entries. bindResourceDetails loads saved details into the form, and
 * collectResourceDetails reads them back under the same keys. Clicking or double-clicking
 * src_column or tar_column opens a multi-select field picker for the matching model. The picked
 * fields come back through closedCallBack with action "get_fields" and are written into
 * consecutive rows. The "auto_mapping" operation replaces every row with computed mapping items.
 * Each final handler ends by calling a subclass hook, and setMoreOfMapping and
 * resetMoreAfterSrcColumnCleared let subclasses handle their extra columns.
 */
package kd.isc.iscx.formplugin.res.fm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingItem;

public abstract class AbstractTransferFieldFormPlugin extends AbstractResourceEditorFormPlugin
		implements CellClickListener {

	@SuppressWarnings("unchecked")
	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = getModel();

		// An empty map binds nothing. Otherwise "input" and "output" must hold maps, because only
		// their "id" is written into the reference fields.
		if (!details.isEmpty()) {
			model.setValue("input", ((Map<?, ?>) details.get("input")).get("id"));
			model.setValue("src_system", details.get("src_system"));
			model.setValue("output", ((Map<?, ?>) details.get("output")).get("id"));
			model.setValue("tar_system", details.get("tar_system"));

			// The collection given here is the form's own entry collection, already cleared and
			// refilled by toObjectCollection.
			model.setValue("mapping_entries",
					toObjectCollection((List<Map<String, Object>>) details.get("mapping_entries")));
		}

	}

	@Override
	protected final void lockModel() {
		super.lockModel();
		// Once the model is locked, the input and output references also stay disabled, so the
		// models behind the mapping rows cannot be swapped.
		getView().setEnable(Boolean.FALSE, new String[] { "input", "output" });
	}

	/**
	 * Reuses the data entity's collection and clears it first, so saved rows replace the current
	 * ones instead of being added to them. Each row keeps its saved "id".
	 */
	private DynamicObjectCollection toObjectCollection(List<Map<String, Object>> fields) {
		DynamicObjectCollection mapping_entries = getModel().getDataEntity(true)
				.getDynamicObjectCollection("mapping_entries");

		mapping_entries.clear();

		for (Map<String, Object> entry : fields) {
			DynamicObject new_entry = mapping_entries.addNew();
			new_entry.set("id", entry.get("id"));

			new_entry.set("tar_column", entry.get("tar_column"));
			new_entry.set("tar_desc", entry.get("tar_desc"));

			new_entry.set("src_column", entry.get("src_column"));
			new_entry.set("src_desc", entry.get("src_desc"));

			// Subclasses copy their own extra columns from the same saved map.
			setMoreOfMapping(new_entry, entry);
		}
		return mapping_entries;
	}

	protected abstract void setMoreOfMapping(DynamicObject newEntry, Map<String, Object> entry);

	@Override
	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = getModel();

		Map<String, Object> details = collectBasic(model);

		List<Map<String, Object>> mapping_entries = ResourceEditorUtil
				.toList((DynamicObjectCollection) model.getValue("mapping_entries"));

		details.put("mapping_entries", mapping_entries);

		return details;
	}

	/**
	 * Produces the same keys that bindResourceDetails reads: input and output as maps built by
	 * ResourceEditorUtil.toMap, and the two system values as stored.
	 */
	private Map<String, Object> collectBasic(IDataModel model) {
		Map<String, Object> details = new HashMap<String, Object>();

		DynamicObject output = (DynamicObject) model.getValue("output");
		details.put("output", ResourceEditorUtil.toMap(output));

		details.put("tar_system", model.getValue("tar_system"));

		DynamicObject input = (DynamicObject) model.getValue("input");
		details.put("input", ResourceEditorUtil.toMap(input));

		details.put("src_system", model.getValue("src_system"));

		return details;
	}

	@Override
	public final void registerListener(EventObject e) {
		super.registerListener(e);

		// Both reference fields get a details viewer and a resource selector. Selector results are
		// handled in closedCallBack through closedResourceSelector.
		ResourceEditorUtil.bindResourceDetailsViewer(this, new String[] { "input", "output" });
		ResourceEditorUtil.bindResourceSelector(this, new String[] { "input", "output" });

		// Clicks on the tar_column and src_column text fields arrive in click().
		addClickListeners(new String[] { "tar_column", "src_column" });

		registerListenerX();

		EntryGrid mapping_entries = getControl("mapping_entries");
		// Grid double-clicks arrive in cellDoubleClick, which passes the clicked row itself
		// instead of the selection.
		mapping_entries.addCellClickListener(this);
	}

	protected abstract void registerListenerX();

	@Override
	public final void click(EventObject evt) {
		super.click(evt);

		TextEdit source = (TextEdit) evt.getSource();

		String fieldKey = source.getFieldKey();
		// The field key travels to the selector as "#FLAG", so the callback knows which side of
		// the mapping to fill. The first selected row, or with none the current row, is where
		// filling starts.
		if ("src_column".equals(fieldKey)) {
			int[] entries = ((EntryGrid) getControl("mapping_entries")).getSelectRows();
			int row = entries.length > 0 ? entries[0] : getModel().getEntryCurrentRowIndex("mapping_entries");

			buildInputParams(row, fieldKey);
		} else if ("tar_column".equals(fieldKey)) {
			int[] entries = ((EntryGrid) getControl("mapping_entries")).getSelectRows();
			int row = entries.length > 0 ? entries[0] : getModel().getEntryCurrentRowIndex("mapping_entries");

			buildOutputParams(row, fieldKey);
		}

		// The subclass hook runs for every clicked control, not only for the two mapping columns.
		clickX(fieldKey);
	}

	protected abstract void clickX(String fieldKey);

	/**
	 * Needs an output model that has fields. It shows a tip and stops when output_id is 0 or the
	 * model's data type has no fields. Otherwise it opens the field picker for that model and
	 * records the row and field key in customData.
	 */
	private void buildOutputParams(int row, String fieldKey) {
		long output_id = getModel().getDataEntity().getLong("output_id");

		if (output_id == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择目标数据。", "TransferFieldFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]),

					2000);

			return;
		}
		Resource resource = ResourceUtil.getResource(output_id);
		List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
		if (fields.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("【目标数据】没有字段可选，请检查。", "TransferFieldFormPlugin_2", "isc-iscx-platform-formplugin",
					new Object[0]));

			return;
		}

		Map<String, Object> param = new HashMap<String, Object>();

		Map<String, Object> customData = new HashMap<String, Object>();
		customData.put("$row", row);
		customData.put("#FLAG", fieldKey);
		param.put("customData", customData);

		param.put("resourceId", output_id);
		// single is FALSE, so several fields can be picked at once, and they fill consecutive
		// rows.
		param.put("single", Boolean.FALSE);

		// "get_fields" is the action id that closedCallBack matches to route the result to
		// setFields.
		FormOpener.showForm(this, "iscx_res_field_select",
				ResManager.loadKDString("选择字段", "TransferFieldFormPlugin_3", "isc-iscx-platform-formplugin",
						new Object[0]),
				param, "get_fields");
	}

	/**
	 * The input-side counterpart of buildOutputParams: the same checks and picker, but for
	 * input_id.
	 */
	private void buildInputParams(int row, String fieldKey) {
		long input_id = getModel().getDataEntity().getLong("input_id");

		if (input_id == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请先选择源数据。", "TransferFieldFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]),

					2000);

			return;
		}
		Resource resource = ResourceUtil.getResource(input_id);
		List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
		if (fields.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("【源数据】没有字段可选，请检查。", "TransferFieldFormPlugin_5", "isc-iscx-platform-formplugin",
					new Object[0]));

			return;
		}

		Map<String, Object> param = new HashMap<String, Object>();

		Map<String, Object> customData = new HashMap<String, Object>();
		customData.put("$row", row);
		customData.put("#FLAG", fieldKey);
		param.put("customData", customData);

		param.put("resourceId", input_id);
		param.put("single", Boolean.FALSE);

		FormOpener.showForm(this, "iscx_res_field_select",
				ResManager.loadKDString("选择字段", "TransferFieldFormPlugin_3", "isc-iscx-platform-formplugin",
						new Object[0]),

				param, "get_fields");
	}

	@Override
	public final void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		// Only the "auto_mapping" operation rebuilds the rows. Other operations only reach the
		// superclass.
		if ("auto_mapping".equals(args.getOperateKey())) {
			autoMap();
		}
	}

	private void autoMap() {
		long input_id = getModel().getDataEntity().getLong("input_id");
		long output_id = getModel().getDataEntity().getLong("output_id");

		// Both models are needed, because the computed items pair input fields with output fields.
		if (input_id == 0L || output_id == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请先选择源数据和目标数据。", "TransferFieldFormPlugin_7", "isc-iscx-platform-formplugin", new Object[0]),

					2000);

			return;
		}

		List<PropModelMappingItem> mappingItems = FieldMappingUtil.getPropModelMappingItemList(input_id, output_id);

		updateViewEntry(mappingItems);
	}

	private void updateViewEntry(List<PropModelMappingItem> mappingItems) {
		DynamicObject dataEntity = getModel().getDataEntity(true);

		DynamicObjectCollection mapping_entries = dataEntity.getDynamicObjectCollection("mapping_entries");

		// Auto-mapping discards every existing row, including rows edited by hand.
		mapping_entries.clear();

		long output_id = getModel().getDataEntity().getLong("output_id");
		int index = 0;

		FieldMappingUtil.addEntry(mapping_entries, mappingItems, index, output_id);
		// The collection is set back on the entity and the grid is refreshed, so the view shows
		// the rebuilt rows.
		dataEntity.set("mapping_entries", mapping_entries);

		getView().updateView("mapping_entries");
	}

	/**
	 * Resource-selector results are handled first for every action. Any Throwable, including one
	 * from the subclass hook, is shown as a tip instead of escaping the callback.
	 */
	public final void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String action = closedCallBackEvent.getActionId();
		try {
			ResourceEditorUtil.closedResourceSelector(this, closedCallBackEvent);

			if (action.equals("get_fields")) {
				Object returnData = closedCallBackEvent.getReturnData();

				setFields(returnData);
			}

			closeCallBackX(action, closedCallBackEvent);
		} catch (Throwable e) {
			getView().showTipNotification(e.getMessage());
		}
	}

	protected abstract void closeCallBackX(String action, ClosedCallBackEvent closedCallBackEvent);

	@SuppressWarnings("unchecked")
	private void setFields(Object returnData) {
		// Anything that is not a non-empty list leaves the rows and the grid untouched.
		if (returnData instanceof List) {
			DynamicObjectCollection entries = getModel().getDataEntity(true)
					.getDynamicObjectCollection("mapping_entries");

			List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
			if (dataList.size() > 0) {
				updateSelectorEntryByDataList(entries, dataList);
				getView().updateView("mapping_entries");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void updateSelectorEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
		int index = 0;
		for (Map<String, Object> map : dataList) {
			Map<String, Object> customData = (Map<String, Object>) map.get("customData");

			// Any flag other than "src_column" is treated as the target side.
			if ("src_column".equals(customData.get("#FLAG"))) {
				int row = D.i(customData.get("$row")) + index;
				DynamicObject object = addNewEntry(entries, row);

				object.set("src_column", map.get("fullnumber"));
				object.set("src_desc", buildDesc(map));
			} else {
				int row = D.i(customData.get("$row")) + index;
				DynamicObject object = addNewEntry(entries, row);
				object.set("tar_column", map.get("fullnumber"));
				object.set("tar_desc", buildDesc(map));
			}

			index++;
		}
	}

	private DynamicObject addNewEntry(DynamicObjectCollection entries, int row) {
		// An existing row is reused. Otherwise a row is appended at the end, at index size, which
		// equals row only when row does not run past the end.
		if (entries.size() > row) {
			return entries.get(row);
		}
		DynamicObject object = entries.addNew();
		if (object == null) {
			object = entries.addNew();
			object.set("id", IDService.get().genLongId());
			object.set("seq", row);
		}
		return object;
	}

	private String buildDesc(Map<String, Object> map) {
		// Builds "label-type", then adds localized primary-key and required suffixes in that order
		// when the flags are set. For example, label "Order.No", type "string" and a primary-key
		// flag give "Order.No-string" followed by the primary-key suffix.
		String desc = D.s(map.get("fulllabel")) + '-' + D.s(map.get("type"));

		if (D.x(map.get("is_primary_key"))) {
			desc = desc + ResManager.loadKDString("-主键", "TransferFieldFormPlugin_10", "isc-iscx-platform-formplugin",
					new Object[0]);
		}
		if (D.x(map.get("is_required"))) {
			desc = desc + ResManager.loadKDString("-必填", "TransferFieldFormPlugin_11", "isc-iscx-platform-formplugin",
					new Object[0]);
		}

		return desc;
	}

	public final void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String field_name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is examined.
		Object newValue = changeSet[0].getNewValue();

		IDataModel model = getModel();
		// When the input is cleared, src_system is cleared. When the input equals the current
		// output, a tip is shown and the old input is restored. Otherwise src_system becomes the
		// chosen resource's scope name.
		if ("input".equals(field_name))
			if (newValue == null) {
				model.setValue("src_system", null);
			} else {
				long id = ((DynamicObject) newValue).getLong("id");
				DynamicObject output = (DynamicObject) model.getValue("output");
				if (output != null && id == output.getLong("id")) {
					getView().showTipNotification(
							ResManager.loadKDString("输入模型与输出模型不能相同。", "TransferFieldFormPlugin_12",
									"isc-iscx-platform-formplugin", new Object[0]));

					model.setValue("input", changeSet[0].getOldValue());
				} else {
					String scopeName = ResourceUtil.getResource(id).getScopeName();
					model.setValue("src_system", scopeName);
				}
			}
		else if ("output".equals(field_name))
			if (newValue == null) {
				model.setValue("tar_system", null);
			} else {
				long id = ((DynamicObject) newValue).getLong("id");
				DynamicObject input = (DynamicObject) model.getValue("input");
				if (input != null && input.getLong("id") == id) {
					getView().showTipNotification(
							ResManager.loadKDString("输入模型与输出模型不能相同。", "TransferFieldFormPlugin_12",
									"isc-iscx-platform-formplugin", new Object[0]));

					model.setValue("output", changeSet[0].getOldValue());
				} else {
					String scopeName = ResourceUtil.getResource(id).getScopeName();
					model.setValue("tar_system", scopeName);
				}
			}
		else if ("tar_column".equals(field_name)) {
			DynamicObject row = getModel().getEntryRowEntity("mapping_entries", changeSet[0].getRowIndex());
			// Clearing a target column also blanks its description.
			if (D.s(changeSet[0].getNewValue()) == null) {
				row.set("tar_desc", "");
			}
			getView().updateView("mapping_entries");
		} else if ("src_column".equals(field_name))
			refreshFieldMapping(changeSet);
	}

	/**
	 * Clearing a source column blanks its description and lets the subclass reset the columns that
	 * depend on the source.
	 */
	private void refreshFieldMapping(ChangeData[] changeSet) {
		DynamicObject row = getModel().getEntryRowEntity("mapping_entries", changeSet[0].getRowIndex());

		if (D.s(changeSet[0].getNewValue()) == null) {
			row.set("src_desc", "");
			resetMoreAfterSrcColumnCleared(row);
		}

		getView().updateView("mapping_entries");
	}

	protected abstract void resetMoreAfterSrcColumnCleared(DynamicObject row);

	/**
	 * Single clicks on grid cells are ignored. Only double-clicks open the picker.
	 */
	public final void cellClick(CellClickEvent evt) {
	}

	/**
	 * Double-clicks on other columns reach only the subclass hook.
	 */
	public final void cellDoubleClick(CellClickEvent evt) {
		String fieldKey = evt.getFieldKey();

		int row = evt.getRow();

		if ("src_column".equals(fieldKey)) {
			buildInputParams(row, fieldKey);
		} else if ("tar_column".equals(fieldKey)) {
			buildOutputParams(row, fieldKey);
		}

		cellDoubleClickX(fieldKey, row);
	}

	protected abstract void cellDoubleClickX(String fieldKey, int row);
}
