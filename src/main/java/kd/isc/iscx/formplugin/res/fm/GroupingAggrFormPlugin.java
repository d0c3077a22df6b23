/*
 * Edits a "DataMapping.GroupingAggr" mapping. Each row also carries aggr_expr and is_group_by, and
 * four header settings are stored in the details beside the base keys. Before "save", every row is
 * checked against the grouping rules, and any failures cancel the save with one combined message.
 * The remaining hooks are left empty.
 */
package kd.isc.iscx.formplugin.res.fm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.EditorMode;

public class GroupingAggrFormPlugin extends AbstractTransferFieldFormPlugin implements CellClickListener {

	protected String getResourceType() {
		return "DataMapping.GroupingAggr";
	}

	/**
	 * Copies the grouping flag and aggregation expression that the base class does not handle.
	 */
	protected void setMoreOfMapping(DynamicObject entry, Map<String, Object> row) {
		entry.set("aggr_expr", row.get("aggr_expr"));
		entry.set("is_group_by", row.get("is_group_by"));
	}

	protected void registerListenerX() {
	}

	protected void clickX(String fieldKey) {
	}

	protected void closeCallBackX(String action, ClosedCallBackEvent closedCallBackEvent) {
	}

	/**
	 * A row whose source column is cleared loses its aggregation expression, but its grouping flag
	 * is kept.
	 */
	protected void resetMoreAfterSrcColumnCleared(DynamicObject row) {
		row.set("aggr_expr", "");
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		if ("save".equals(operationKey)) {
			IDataModel model = getModel();
			DynamicObjectCollection mapping_entries = model.getDataEntity(true)
					.getDynamicObjectCollection("mapping_entries");

			StringBuilder sb = new StringBuilder();
			// is_global is read once and applies to every row.
			boolean isGlobal = D.x(model.getValue("is_global"));
			for (DynamicObject obj : mapping_entries) {
				boolean isGroupBy = D.x(obj.get("is_group_by"));
				String aggrExpr = D.s(obj.get("aggr_expr"));
				String tar_column = D.s(obj.get("tar_column"));

				// A row cannot be both a grouping field and aggregated.
				if (isGroupBy && aggrExpr != null) {
					String format = ResManager.loadKDString("第%s行不能同时设置为“分组字段”和选择“聚合运算”",
							"DataGroupingAggrFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]);

					String message = String.format(format, new Object[] { obj.get("seq") });
					sb.append(message).append('\n');
				}

				// A target column without '.' must be grouped or aggregated. For example, a bare
				// "amount" with neither fails this check, while "lines.amount" passes it.
				if (tar_column != null && (tar_column.indexOf('.') < 0) && (!isGroupBy) && (aggrExpr == null)) {
					String format = ResManager.loadKDString("第%s行的目标数据字段必须是分录的字段或选择适当的“聚合运算”",
							"DataGroupingAggrFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]);

					String message = String.format(format, new Object[] { obj.get("seq") });
					sb.append(message).append('\n');
				}

				// In global mode, every row must be grouped or aggregated, whatever its target
				// column.
				if ((isGlobal) && (!isGroupBy) && (aggrExpr == null)) {
					String format = ResManager.loadKDString("第%s行必须设置为“分组字段”或选择“聚合运算”",
							"DataGroupingAggrFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]);

					String message = String.format(format, new Object[] { obj.get("seq") });
					sb.append(message).append('\n');
				}
			}
			// All row messages are joined with newlines, and a single failing row is enough to
			// cancel the save.
			if (sb.length() > 0) {
				args.setCancel(true);
				getView().showTipNotification(sb.toString());
			}
		}
	}

	protected void cellDoubleClickX(String fieldKey, int row) {
	}

	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		// The base fields and rows are bound first, then the four grouping settings.
		super.bindResourceDetails(details, mode);

		IDataModel model = getModel();
		model.setValue("batch_id_algo", details.get("batch_id_algo"));
		model.setValue("max_entries_size", details.get("max_entries_size"));
		model.setValue("empty_aggr_supported", details.get("empty_aggr_supported"));
		model.setValue("is_global", details.get("is_global"));
	}

	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = getModel();

		// The base keys are collected first, then the grouping settings are added under the same
		// names that bindResourceDetails reads.
		Map<String, Object> details = super.collectResourceDetails();

		details.put("batch_id_algo", model.getValue("batch_id_algo"));
		details.put("max_entries_size", model.getValue("max_entries_size"));
		details.put("empty_aggr_supported", model.getValue("empty_aggr_supported"));
		details.put("is_global", model.getValue("is_global"));

		return details;
	}
}
