/*
 * Drives a list of integration resources. It shows or hides toolbar buttons based on the menu's
 * resource type and the selected row, limits the listed rows to that type, and routes toolbar
 * operations to editors, test forms, topology views and related lists. Child forms are opened with
 * action ids such as refresh_list, select_resource, get_meta and dataflow_guide, and
 * closedCallBack branches on the same ids when the child closes, so each open call and its
 * callback branch must agree on the id. The menu type comes from the custom parameter
 * menu_iscx_res_type, which afterCreateNewData and setFilter both read. Deleting ids listed in the
 * bundled preinsdata.json is refused.
 */
package kd.isc.iscx.formplugin.res;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.misc.SystemContext;
import kd.isc.iscx.formplugin.res.guide.GuideUtil;
import kd.isc.iscx.formplugin.res.topology.IscxTopologyEnum;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.AbstractFunction;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public class ResourceListPlugin extends AbstractListPlugin implements ListRowClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始设置测试按钮不可见
        getView().setVisible(Boolean.FALSE, "mock_test");

        // The two type checks below are independent: DataFlow shows the three flow buttons and
        // hides frommetadata, EventModel only hides frommetadata, and every other type hides the
        // flow buttons but leaves frommetadata visible.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if ("DataWeaver.DataFlow".equals(D.s(customParams.get("menu_iscx_res_type")))) {
            getView().setVisible(Boolean.TRUE, "dataflow_guide", "show_triggerlist", "create_trigger");
            getView().setVisible(Boolean.FALSE, "frommetadata");
        } else {
            getView().setVisible(Boolean.FALSE, "dataflow_guide", "show_triggerlist", "create_trigger");
        }

        if ("EventModel".equals(D.s(customParams.get("menu_iscx_res_type")))) {
            getView().setVisible(Boolean.FALSE, "frommetadata");
        }
        // Refreshes the view once, after all the visibility changes have been made.
        getView().updateView();
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // Any error while deciding the test button's visibility is shown to the user instead of
        // breaking the row click.
        try {
            setTestButtonVisible(evt);
        } catch (Throwable t) {
            FormOpener.showErrorMessage(getView(), t);
        }
    }

    /**
     * The button is hidden first so that a production environment, an early return or an
     * unsupported resource leaves it hidden, and only one selected row can turn it back on.
     */
    private void setTestButtonVisible(ListRowClickEvent evt) {
        // 初始设置测试按钮不可见
        getView().setVisible(Boolean.FALSE, "mock_test");

        // 判断是否是开发环境，不是开发环境就不进入
        if (SystemContext.isProcEnv()) {
            return;
        }

        ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
        if (selectedRows.size() == 1) {
            Object selectedId = selectedRows.get(0).getPrimaryKeyValue();
            try {
                Resource resource = ResourceUtil.getResource(D.l(selectedId));
                // 当前组件为值转换器、函数组件，或者支持测试的数据处理组件，显示测试按钮
                if (resource instanceof AbstractValueConverter || resource instanceof AbstractFunction || resource instanceof DataHandler && ((DataHandler) resource).supportsTest()) {
                    getView().setVisible(Boolean.TRUE, "mock_test");
                }
            } catch (Exception e) {
                // 显示测试按钮
                getView().setVisible(Boolean.TRUE, "mock_test");
            }
        } else {
            getView().setVisible(Boolean.FALSE, "mock_test");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the default hyperlink handling, so only the resource editor opens; its
        // refresh_list callback reloads the list when the editor closes.
        args.setCancel(true);
        long id = D.l(this.getFocusRowPkId());
        ResourceEditorUtil.openResourceEditor(id, this, "refresh_list");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // The list refreshes only when the returned map carries an id above zero; saveSuccess just
        // has to be present as a key, and its value is not checked.
        if ("refresh_list".equals(e.getActionId())) {
            if (returnData instanceof Map<?, ?>) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                if (D.l(data.get("id")) > 0) {
                    BillList billList = getControl("billlistap");
                    billList.refresh();
                    if (data.containsKey("saveSuccess")) {
                        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ResourceListPlugin_5", "isc-iscx-platform-formplugin"));
                    }
                }
            }
        } else if ("select_resource".equals(e.getActionId())) {
            // The type picker returns the form id of the editor to open, and no editor opens when
            // nothing was picked.
            String formId = D.s(returnData);
            if (formId != null) {
                Map<String, Object> params = new HashMap<String, Object>(1);
                params.put("catalog", getView().getPageCache().get("catalog"));
                FormOpener.buildOpenFormParam(getView(), params, new String[] {"source_app"});
                // The flow diagram opens as a tab with a fresh timeStamp parameter, while every
                // other editor opens as a form; both report back through refresh_list.
                if (formId.equals("iscx_res_df_flow_diagram")) {
                    params.put("timeStamp", System.currentTimeMillis());
                    FormOpener.showTabForm(this, formId, null, params, "refresh_list");
                } else {
                    FormOpener.showForm(this, formId, null, params, "refresh_list");
                }
            }
        } else if ("get_meta".equals(e.getActionId())) {
            if (returnData instanceof Map<?, ?>) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                // The import dialog's result is passed on with refresh_list, so the list reloads
                // when the import model closes.
                ImportMetaToIscxResourceUtil.showImportModel(data, this, "refresh_list");
            }
        } else if ("dataflow_guide".equals(e.getActionId())) {
            if (returnData instanceof Map<?, ?>) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                GuideUtil.saveDataFlowGuideInfo(data);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            if ("delete".equalsIgnoreCase(oper.getOperateKey())) {
                JSONArray ids = null;
                // The preset id list is read on every delete from the classpath file
                // /preinsdata.json, located through another class's loader; a read failure becomes
                // a business exception, which stops the delete.
                try (InputStream in = kd.isc.iscx.platform.core.res.meta.build.util.ImportMetaToIscxResourceUtil.class.getResourceAsStream("/preinsdata.json");) {
                    String jsonStr = NetUtil.readText(in);
                    ids = (JSONArray) JSONObject.parse(jsonStr);
                } catch (IOException e) {
                    String s = ResManager.loadKDString("读取预置资源Json文件解析失败，原因是：", "ResourceListPlugin_3", "isc-iscx-platform-formplugin");
                    throw new IscBizException(s, e);
                }
                Object[] selectIds = args.getListSelectedData().getPrimaryKeyValues();
                // If any selected id is a preset id, the whole delete is cancelled, including the
                // rows that are not preset.
                if (isPreinsdata(selectIds, ids)) {
                    String s = ResManager.loadKDString("预置数据不能删除", "ResourceListPlugin_4", "isc-iscx-platform-formplugin");
                    getView().showTipNotification(s);
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * Compares each preset id with each selected id as longs and returns on the first match; an
     * empty selection or an empty preset list gives false.
     */
    private boolean isPreinsdata(Object[] selectIds, JSONArray ids) {
        for (Object id : ids) {
            for (Object sid : selectIds) {
                if (D.l(id) == D.l(sid)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operation key chooses the branch, and most branches act only when exactly the needed
        // selection exists, through the null check on getSelectedId.
        if ("select_type".equals(args.getOperateKey())) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            FormOpener.showForm(this, "iscx_resource_type_select", null, params, "select_resource");
        } else if ("parse_test".equals(args.getOperateKey())) {
            // The notification shows the parsed Resource through its toString, and it stays on
            // screen for 3000 ms.
            Object id = FormOpener.getSelectedId(this, args);
            if (id != null) {
                Resource res = ResourceUtil.getResource(D.l(id));
                getView().showSuccessNotification(String.format(ResManager.loadKDString("解析成功，资源是：%s", "ResourceListPlugin_2", "isc-iscx-platform-formplugin"), res), 3000);
            }
        } else if ("frommetadata".equalsIgnoreCase(args.getOperateKey())) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            FormOpener.showForm(this, "iscx_import_meta2resource", null, params, "get_meta");
        } else if ("copy_model".equals(args.getOperateKey())) {
            Object id = FormOpener.getSelectedId(this, args);
            if (id != null) {
                // Uses the same editor as the hyperlink, with an extra true argument that the
                // hyperlink call does not pass.
                ResourceEditorUtil.openResourceEditor(D.l(id), this, true, "refresh_list");
            }
        } else if ("test".equals(args.getOperateKey())) {
            Object id = FormOpener.getSelectedId(this, args);
            // Unlike mock_test, this operation only supports value converters, and it has no null
            // check on the selected id.
            Resource resource = ResourceUtil.getResource(D.l(id));
            if (resource instanceof AbstractValueConverter) {
                Map<String, Object> params = new HashMap<>();
                params.put("id", id);
                FormOpener.showForm(this, "iscx_res_vc_test", params);
            } else {
                getView().showTipNotification(ResManager.loadKDString("不支持测试", "ResourceListPlugin_1", "isc-iscx-platform-formplugin"));
            }
        } else if ("topology".equals(args.getOperateKey())) {
            showTopologyView(args);
        } else if ("topology_list".equals(args.getOperateKey())) {
            showResList(args);
        } else if ("dataflow_guide".equals(args.getOperateKey())) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("time", System.currentTimeMillis());
            // The current time is put into the parameters each time the guide opens; on close,
            // dataflow_guide saves whatever map the guide returns.
            FormOpener.showTabForm(this, "iscx_guide_step", null, customParams, "dataflow_guide");
        } else if ("show_triggerlist".equals(args.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_flow_trigger", "data_flow", args);
        } else if ("create_trigger".equals(args.getOperateKey())) {
            Object id = FormOpener.getSelectedId(this, args);
            if (null != id) {
                Map<String, Object> params = new HashMap<>(1);
                params.put("flow_id", id);
                // The selected flow's id is passed as flow_id, and no close callback is
                // registered, so the list does not refresh afterwards.
                FormOpener.showModalBill(this, "iscx_data_flow_trigger", null, params, null);
            }
        } else if ("mock_test".equals(args.getOperateKey())) {
            test(args);
        }
    }

    /**
     * Picks the test form by resource kind: value converters get iscx_res_vc_test with the key id,
     * while testable data handlers and functions get iscx_res_mock_test with the key resId.
     */
    public void test(AfterDoOperationEventArgs args) {
        try {
            Object selectedId = FormOpener.getSelectedId(this, args);
            if (selectedId == null) {
                return;
            }
            Resource resource = ResourceUtil.getResource(D.l(selectedId));
            if (resource instanceof AbstractValueConverter) {
                Map<String, Object> params = new HashMap<>();
                params.put("id", selectedId);
                FormOpener.showForm(this, "iscx_res_vc_test", params);
            } else if (resource instanceof DataHandler) {
                DataHandler dataHandler = (DataHandler) resource;
                if (dataHandler.supportsTest()) {
                    Map<String, Object> params = new HashMap<>(1);
                    params.put("resId", selectedId);
                    FormOpener.showForm(this, "iscx_res_mock_test", params);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的组件不支持模拟调试。", "ResourceListPlugin_10", "isc-iscx-platform-formplugin"));
                }
            } else if (resource instanceof AbstractFunction) {
                Map<String, Object> params = new HashMap<>(1);
                params.put("resId", selectedId);
                FormOpener.showForm(this, "iscx_res_mock_test", params);
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前选中的组件不支持模拟调试。", "ResourceListPlugin_10", "isc-iscx-platform-formplugin"));
            }
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("打开调试页面失败，当前组件存在下方提示问题，需解决后再进行调试。", "ResourceListPlugin_11", "isc-iscx-platform-formplugin"));
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Finds every resource whose details or extension tags contain the selected id as text, then
     * opens the resource list filtered to exactly those ids.
     */
    private void showResList(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        if (id != null) {
            List<Long> resources = new ArrayList<>();
            // 主键按数值拼入，避免把任意文本带进 SQL
            long resId = D.l(id);
            // For example, resId 1024 produces the patterns '%1024%' for both tag columns, and
            // distinct removes rows that match both.
            String sql = "select distinct fid from t_iscx_res_main  where fdetails_tag like '%" + resId + "%' or fextensions_tag like '%" + resId + "%'";
            // The reader is closed in its own finally before the connection's finally runs, so
            // both are released even if reading fails.
            Connection cn = TX.getConnection("ISCB", false);
            try {
                ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
                try {
                    for (DataRow data = reader.read(); data != null; data = reader.read()) {
                        resources.add(D.l(data.get("fid")));
                    }
                } finally {
                    DbUtil.close(reader);
                }
            } finally {
                DbUtil.close(cn, true);
            }
            // The filter is built even when no rows matched, in which case the id list is empty.
            FormOpener.showList(this, "iscx_resource", new QFilter("id", "in", resources));
        }

    }

    private void showTopologyView(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        // A zero or missing selection does nothing; otherwise the resource's type number and id
        // are passed on, and the tab title comes from IscxTopologyEnum.buildName.
        if (id > 0) {
            DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
            String type = res.getDynamicObject("type").getString("number");
            Map<String, Object> params = new HashMap<String, Object>(2);
            params.put("type", type);
            params.put("id", id);
            FormOpener.showTabForm(this, "iscx_topology_view", IscxTopologyEnum.buildName(id, type), params, "");
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String menuIscxResType = D.s(customParams.get("menu_iscx_res_type"));
        // With no menu type the list stays unfiltered; otherwise MenuResourceTypeUtil maps the
        // menu type to the set of type values allowed by the in filter.
        if (menuIscxResType != null) {
            List<QFilter> filters = e.getCustomQFilters();
            filters.add(new QFilter("type", "in", MenuResourceTypeUtil.getMenuResourceType(menuIscxResType)));
            e.setCustomQFilters(filters);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainerInitEvent event = args.getFilterContainerInitEvent();
        FilterContainer source = (FilterContainer) event.getSource();
        // Only a filter container that sits in a list view is checked, and the scheme filter view
        // is hidden when that list's custom parameter hidden_schemefilterview evaluates true
        // through D.x.
        if (source != null && source.getView() instanceof ListView) {
            ListView view = (ListView) source.getView();
            ListShowParameter formShowParameter = (ListShowParameter) view.getFormShowParameter();
            if (formShowParameter != null) {
                Map<String, Object> param = formShowParameter.getCustomParams();
                if (D.x(param.get("hidden_schemefilterview"))) {
                    this.getView().setVisible(Boolean.FALSE, "schemefilterview");
                }
            }
        }
    }

}
