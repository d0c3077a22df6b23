/*
 * Runs a data-sampling dialog: the user builds filter rows and picks a connector, and on a
 * successful "exec" up to five matching rows are read from the resource named by the inputResId
 * custom parameter. Entity resources are queried through the connector factory with typed filter
 * values and a required-field map. Table and Query resources are turned into a parameterised
 * SELECT run over a JDBC connection. Either way the rows go to returnDataToParent, which sends
 * them to the parent form as JSON with a hasMore flag and closes the dialog. Clicking a filter
 * column opens a field selector, and closedCallBack writes the selected field back.
 */
package kd.isc.iscx.formplugin.mock;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.dc.file.CommonPluginUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.GeneralSchema;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscx.formplugin.res.dp.DataQueryUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dm.DataView;
import kd.isc.iscx.platform.core.res.meta.dp.DatabaseQuery;
import kd.isc.iscx.platform.core.res.meta.dp.QueryUtil;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.Connector;

public class DataSamplingFormPlugin extends AbstractFormPlugin implements MockTestConst{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Makes clicks on the filter_column text field reach click(), which opens the field
		// selector.
		this.addClickListeners("filter_column");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object evtSource = evt.getSource();
		// Only TextEdit sources are handled; clicks on any other control are ignored.
		if (evtSource instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) evtSource;
			String fieldKey = textEdit.getFieldKey();
			if ("filter_column".equals(fieldKey)) {
				EntryGrid filterEntryGrid = this.getControl("filters");
				int[] selectRows = filterEntryGrid.getSelectRows();
				// Only the first selected filter row, or with none the current row, receives the
				// chosen field.
				int rowIndex = selectRows.length > 0 ? selectRows[0] : this.getModel().getEntryCurrentRowIndex("filters");

				Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
				// The resource being sampled comes from the custom parameters set when this dialog
				// was opened.
				long inputResId = D.l(params.get("inputResId"));

		        Resource resource = ResourceUtil.getResource(inputResId);
		        // The cast assumes the resource is a data model; any other resource type fails
		        // here with a ClassCastException.
		        List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
		        if (fields.isEmpty()) {
		            this.getView().showTipNotification(ResManager.loadKDString("【实体 / 数据表 / 视图】没有字段可选，请检查。", "DataQueryFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
		            return;
		        }
		        DataQueryUtil.innerShowSelectFields(this, rowIndex, fieldKey, inputResId);
			}
		}

	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        // The three checks below do not return early, so several tips can appear together and the
        // operation is cancelled if any of them fails.
        if ("exec".equals(operationKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection filters = dataEntity.getDynamicObjectCollection("filters");
            if (filters.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("过滤条件不允许为空。", "DataSamplingFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]), 3000);
                args.setCancel(true);
            }

            // Going by the message, a true result means the brackets across the filter rows do not
            // pair up.
            if (CommonPluginUtil.validateFilterBracket(filters)) {
                this.getView().showTipNotification(ResManager.loadKDString("【过滤条件】分录中括号未正确匹配，请修改。", "DataSamplingFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]), 3000);
                args.setCancel(true);
            }

            // afterDoOperation reads the connector's primary key without its own null check, so
            // this check is what guards that call.
            DynamicObject qs = dataEntity.getDynamicObject("query_system");
            if (qs == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写连接器。", "DataSamplingFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]), 3000);
                args.setCancel(true);
            }
        }

    }
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Sampling runs only after a successful exec, so nothing is queried when beforeDoOperation
		// cancelled it.
		if ("exec".equals(operateKey) && args.getOperationResult().isSuccess()) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);

            final DynamicObject qs = dataEntity.getDynamicObject("query_system");
    		final Connector connector = Connector.get(D.l(qs.getPkValue()));
    		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    		long inputResId = D.l(params.get("inputResId"));

    		Resource resource = ResourceUtil.getResource(inputResId);
    		String resType = resource.getResourceType().getNumber();
    		try {
    			// Entity resources use the factory query path; Table and Query resources use the
    			// SQL path. Any other type throws, and the catch below reports it like any other
    			// failure.
    			if ("DataModel.Entity".equals(resType)) {
    				executeEntityQuery(dataEntity, connector, resource);
    			} else if ("DataModel.Table".equals(resType) || "DataModel.Query".equals(resType)) {
    				executeTableQuery(dataEntity, connector, (AbstractDataModel) resource);
    			} else {
    				throw new UnsupportedOperationException(ResManager.loadKDString("当前类型不支持采样。", "DataSamplingFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]));
    			}

    		} catch (Exception e) {
    			this.getView().showTipNotification(ResManager.loadKDString("采样失败，下方查看详情。", "DataSamplingFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]));
                FormOpener.showErrorMessage(this.getView(), e);

    		}

		}
	}

	private void executeTableQuery(DynamicObject dataEntity, Connector connector, AbstractDataModel resource) {
		// The rows are copied as entered, with fixed values left uncast and no range expansion;
		// the SQL builder receives them under filter_value_fixed.
		List<Map<String, Object>> originalFilters = getOriginalFilters(dataEntity);
		String resType = resource.getResourceType().getNumber();
		// The connection stays open until returnDataToParent has finished, because that call is
		// inside this block.
		try (ConnectionWrapper cn = connector.getConnection()) {
			List<Field> fields = resource.getDataType().getFields();
			Schema table;
			// Any non-Table resource reaching here, including DataModel.Query, is cast to
			// DataView, and its schema is built from the model fields.
			if ("DataModel.Table".equals(resType)) {
				table = cn.getTable(((DataTable) resource).getTableName());
			} else {
				table = newViewSchema(cn, (DataView) resource);
			}
			List<Integer> types = new ArrayList<Integer>();
			List<Object> values = new ArrayList<Object>();
			// prepareQuerySQL fills types and values in parameter order, so both lists must start
			// empty and be passed on unchanged.
			String sql = prepareQuerySQL(originalFilters, fields, table, types, values);
			// The cast limits this path to JDBC connections. A count of -1 means counting is
			// unsupported, and then hasMore is false.
			int total = executeTotalCount((JdbcConnectionWrapper) cn, sql, values, types);
			int maxCount = 5;
			boolean hasMore = total > maxCount;

			// The SQL itself has no row limit; reading stops after maxCount rows. For example, a
			// total of 12 gives five rows and hasMore true.
			ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
			List<Map<String, Object>> output = new ArrayList<>(maxCount);
			try {
				for (DataRow row = reader.read(); row != null; row = reader.read()) {
					output.add(row.toMap());
					if (output.size() >= maxCount) break;
				}
			} finally {
				// The reader is closed even if a row conversion throws.
				reader.close();
			}
			returnDataToParent(hasMore, output);
		}
	}

	private void returnDataToParent(boolean hasMore, List<Map<String, Object>> output) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// With no rows, the user is told to change the filters and the dialog stays open.
		if (!output.isEmpty()) {
			Map<String, Object> returnData = new HashMap<>(1);
            boolean isMultipleWithInput = D.x(params.get("isMultipleWithInput"));
            // Example: three rows with isMultipleWithInput true send a JSON array of all three.
            // With the flag false, only the first row is sent as a single JSON object.
            if (output.size() == 1 || !isMultipleWithInput) {
				returnData.put("query_data", Json2.toString(output.get(0)));
			} else {
				returnData.put("query_data", Json2.toString(output));
			}
			returnData.put("hasMore", hasMore);
			returnData.put("isMultipleWithInput", isMultipleWithInput);
			this.getView().returnDataToParent(returnData);
			// The data is handed to the parent before closing, so the parent's close handling can
			// read it.
			this.getView().close();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("根据过滤条件获取的数据条数为0，请重新配置合理的过滤条件进行数据采样。", "DataSamplingFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * Builds SELECT with the column bindings of every model field, FROM the quoted table name, and
	 * a WHERE clause only when filters exist. The WHERE builder appends bind values and their
	 * types to the caller's lists.
	 */
	private String prepareQuerySQL(List<Map<String, Object>> originalFilters, List<Field> fields, Schema table,
			List<Integer> types, List<Object> values) {
		StringBuilder sql = new StringBuilder(1024);
		sql.append("SELECT ");
		appendSelect(sql, fields, table);
		sql.append(" FROM ").append(table.getQuotedName());

		if (!originalFilters.isEmpty()) {
			sql.append(" WHERE ");
	    	// A fresh map is passed on each call, so nothing is shared between queries.
	    	DatabaseQuery.innerAppendWhere(sql, table, values, types, new HashMap<>(), originalFilters);
		}
		return sql.toString();
	}

	private List<Map<String, Object>> getOriginalFilters(DynamicObject dataEntity) {
    	DynamicObjectCollection filters = dataEntity.getDynamicObjectCollection("filters");
        List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
        // One map per row, copying the six filter keys unchanged and in row order.
        for (DynamicObject obj : filters) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("filter_left_bracket", obj.get("filter_left_bracket"));
            item.put("filter_column", obj.get("filter_column"));
            item.put("filter_compare", obj.get("filter_compare"));
            item.put("filter_value_fixed", obj.get("filter_value_fixed"));
            item.put("filter_right_bracket", obj.get("filter_right_bracket"));
            item.put("filter_link", obj.get("filter_link"));
            filter.add(item);
        }
		return filter;
	}

	/**
	 * Unlike the SQL path, filter values are first cast to the field types, and the connection is
	 * closed before the result is returned to the parent.
	 */
	private void executeEntityQuery(DynamicObject dataEntity, Connector connector, Resource resource) {
		List<Map<String, Object>> filters = prepareFilters(dataEntity, resource);
		List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
		Map<String, Object> requires = new HashMap<>();
		getRequires(fields, requires, "");

		int maxCount = 5;
		List<Map<String, Object>> output = new ArrayList<>(maxCount);
		boolean hasMore;
		try (ConnectionWrapper cn = connector.getConnection()) {
			// The reader is closed before the connection, because the try blocks are nested.
			try (ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn,
					resource.getNumber(), requires, filters, new ArrayList<>())) {
				// hasMore comes from the reader's reported total, not from the rows read.
				int totalCount = reader.getTotalCount();
				hasMore = totalCount > maxCount;
				for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
					output.add(row);
					if (output.size() >= maxCount) break;
				}
			}
		}
		returnDataToParent(hasMore, output);
	}

	@SuppressWarnings("unchecked")
	private void getRequires(List<Field> fields, Map<String, Object> requires, String parentName) {
		for (Field field : fields) {
			DataType type = field.getType();
			if (field.isEntriesType()) {
				String name = this.getFullName(parentName, field);
				ListType schema = (ListType) type;
				DataType elementType = schema.getElementType();
				if (elementType instanceof StructSchema) {
					List<Field> fieldList = ((StructSchema) elementType).getFields();
					getRequires(fieldList, requires, name);
				}
				// entry fields themselves are not required, only their children
				continue;
			} else if (type instanceof RefSchema) {
				RefSchema schema = (RefSchema) type;
				String name = this.getFullName(parentName, field);
				StructSchema entity = schema.getEntity();
				List<Field> fieldList = entity.getFields();
				getRequires(fieldList, requires, name);
			}
			String name = this.getFullName(parentName, field);
			SQLUtil.setRequires(requires, name);
		}
	}

	/**
	 * Example: parent "items" and field "qty" give "items.qty". Without a parent path, the bare
	 * field name is used.
	 */
	private String getFullName(String parentName, Field field) {
		String name;
		if (D.s(parentName) != null) {
			name = parentName + "." + field.getName();
		} else {
			name = field.getName();
		}
		return name;
	}

	/**
	 * Each filter row's column is resolved to a model field, and its fixed value is cast to that
	 * field's type. A cast result that is a ValueRange becomes two bounded items; anything else
	 * becomes one item under filter_value.
	 */
	private List<Map<String, Object>> prepareFilters(DynamicObject dataEntity, Resource resource) {
		DynamicObjectCollection filters = dataEntity.getDynamicObjectCollection("filters");
		StructSchema schema = ((AbstractDataModel) resource).getDataType();
        List<Map<String, Object>> filter = new ArrayList<>();

        for (DynamicObject obj : filters) {
        	Object filter_column = obj.get("filter_column");
			Object compare = obj.get("filter_compare");
			Object filterValueFixed = getFilterFixedValue(obj);

			Field f = QueryUtil.getField(schema, D.s(filter_column), resource.getNumber());
			Object value = QueryUtil.cast(f, filterValueFixed, new HashMap<>());

        	if (value instanceof ValueRange) {
        		handleValueRange(filter, obj, (ValueRange<?>) value);
        		continue;
        	}

        	Map<String, Object> item = new HashMap<>();
        	item.put("filter_left_bracket", obj.get("filter_left_bracket"));
        	item.put("filter_column", filter_column);
        	item.put("filter_compare", compare);
        	item.put("filter_value", value);
        	item.put("filter_right_bracket", obj.get("filter_right_bracket"));
        	item.put("filter_link", obj.get("filter_link"));
        	filter.add(item);
        }
		return filter;
	}

	private Object getFilterFixedValue(DynamicObject obj) {
		// Text in square brackets is parsed as JSON. Text wrapped in <% and %> is compiled as a
		// script with the delimiters removed, so "<%a+1%>" compiles "a+1". Anything else,
		// including null, is passed on as is.
		String s = D.s(obj.get("filter_value_fixed"));
		Object filterValueFixed = s;
		if (s != null) {
			if (s.startsWith("[") && s.endsWith("]")) {
				filterValueFixed = Script.parseJson(s);
			} else if (s.startsWith("<%") && s.endsWith("%>")) {
				filterValueFixed = Script.compile(s.substring(2, s.length() -2));
			}
		}
		return filterValueFixed;
	}

	private List<Map<String, Object>> removeIgnoredItems(List<Map<String, Object>> filter) {
		// Removes in place through the iterator, so the returned list is the same list that was
		// passed in.
		Iterator<Map<String, Object>> it = filter.iterator();
		while (it.hasNext()) {
			Map<String, Object> item = it.next();
			Object value = item.get("filter_value");
			if (Filter.isIgnoredFilterItem(value)) {
				it.remove();
			}
		}
		return filter;
	}

	/**
	 * EL表达式返回数组时，则用字段>=最小值 and 字段 <=最大值，来替换
	 */
	private static void handleValueRange(List<Map<String, Object>> filter, DynamicObject obj, ValueRange<?> range) {
		// Example: a row with left bracket "(", link OR and range 1 to 9 gives two items. The
		// first has left "((", >= 1 and link AND; the second has <= 9, right ")" and link OR. The
		// original link goes on the second item so the pair joins the next row as the row did.
		Map<String, Object> item = new HashMap<>(5);
		String leftBracket = D.s(obj.get("filter_left_bracket"));
		String rightBracket = D.s(obj.get("filter_right_bracket"));

		item.put("filter_left_bracket", leftBracket == null ? "(" : "(" + leftBracket);
		item.put("filter_column", obj.get("filter_column"));
		item.put("filter_compare", ">=");
		item.put("filter_value", range.getLBound());
		item.put("filter_link", "AND");
		filter.add(item);

		item = new HashMap<>(5);
		item.put("filter_column", obj.get("filter_column"));
		item.put("filter_compare", "<=");
		item.put("filter_value", range.getUBound());
		item.put("filter_right_bracket", rightBracket == null ? ")" : rightBracket + ")");
		item.put("filter_link", obj.get("filter_link"));
		filter.add(item);
	}

    /**
     * Each model field is looked up by name in the table schema, and that column's binding is
     * written. Three fields a, b, c give "a, b, c".
     */
    private static void appendSelect(StringBuilder sql, List<Field> fields, Schema table) {
		boolean first = true;
		for (Field field : fields) {
			String key = field.getName();
			first = appendFieldSeperator(sql, first);
			Column f = table.getField(key);
			sql.append(f.getBinding());
		}
	}

    /**
     * Returns the updated flag: the first call only clears it, and every later call writes a comma
     * before the next column.
     */
    private static boolean appendFieldSeperator(StringBuilder sql, boolean first) {
        if (first) first = false;
        else sql.append(", ");
        return first;
    }

    private static int executeTotalCount(final JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
        if (cn.supportsExecuteCount()) {
            // The long count is narrowed to int.
            return (int) DbUtil.executeCount(cn, sql, values, types);
        } else {
            return -1;
        }
    }

    /**
     * Builds an in-memory schema for a view from its model fields, named by the view name and
     * quoted with the connection's quote character.
     */
    private static Schema newViewSchema(ConnectionWrapper src, DataView model) {
        StructSchema ss = model.getDataType();
        ArrayList<Column> fields = new ArrayList<>();
        String pk = null;
        for (int i = 0; i < ss.fieldCount(); i++) {
            Field f = ss.getField(i);
            String name = f.getName();
            // The first primary-key field gives pk its name; any further key field sets pk to an
            // empty string.
            if (f.isPrimaryKey()) pk = (pk == null) ? name : "";
            Map<String, Object> data = new HashMap<>();
            data.put("COLUMN_NAME", name);
            data.put("IS_NULLABLE", !f.isRequired());

			String data_type = f.getTypeDef();
			// Type parameters are dropped before mapping, so "varchar(50)" becomes "varchar". Size
			// and digits are then set to -1.
			int index = data_type.indexOf('(');
			if (index > 0) {
				data_type = data_type.substring(0, index);
			}
			data.put("DATA_TYPE", DataTypeUtil.getSqlType(data_type));

            data.put("COLUMN_SIZE", -1);
            data.put("DECIMAL_DIGITS", -1);
            data.put("TYPE_NAME", data_type);
            // The column's position is its zero-based index, taken before it is added.
            fields.add(new Column(data, fields.size(), src.getQuot()));
        }
        return new GeneralSchema(fields, pk, model.getViewName());
    }


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// Only the "filters" callback is handled; DataQueryUtil.setFields writes the returned
		// field selection into the model.
		if ("filters".equals(action)) {
			DataQueryUtil.setFields(this.getModel(), this.getView(), evt.getReturnData(), action);
		}
	}

}
