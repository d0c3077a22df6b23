/*
 * Shows a per-node timing table for a data flow, using the node list passed in the form's custom
 * parameters under details, then define, then nodes. afterCreateNewData fills the entry grid,
 * colours the slowest rows and hides the "view" operation on rows that have no advice. The "view"
 * operation is handled in afterDoOperation, which shows three advice lines picked by the node's
 * resource type prefix. Clicking the resource number link opens that resource's viewer. The entry
 * row index is used throughout as the grid row index, and the seq field holds the same number.
 */
package kd.isc.iscx.formplugin.res.df;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class DataFlowTimeAnalysisFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("view_tip", ResManager.loadKDString("点击“查看”显示对应的优化建议。", "DataFlowTimeAnalysisFormPlugin_11", "isc-iscx-platform-formplugin"));
        // The advice label and panels stay hidden until one row is viewed.
        this.getView().setVisible(Boolean.FALSE, new String[]{"labelap","flexpanelap6","flexpanelap1"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Each cast assumes the caller put maps and lists of exactly these shapes into the custom
        // parameters.
        Map<String, Object> details = (Map<String, Object>) customParams.get("details");
        Map<String, Object> define = (Map<String, Object>) details.get("define");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");
        DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Clearing first means the table holds only the rows built from this call's node list.
        entryentity.clear();
        addEntryData(nodes, entryentity);
        this.getView().updateView("entryentity");
        // Styling and operation hiding run after updateView, so they target the rows now shown in
        // the grid.
        setStyle(entryentity);
        hideOperate(entryentity);
    }

    private void hideOperate(DynamicObjectCollection entryentity) {
        EntryGrid entryGrid = this.getControl("entryentity");
        List<String> opeIds = new ArrayList<>();
        opeIds.add("view");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject object = entryentity.get(i);
            // Rows with a null type fail the non-null check below, so they keep the "view" item.
            String node_type = D.s(object.get("node_type"));
            // only nodes with optimization advice keep the "view" operation
            if (node_type != null && !node_type.startsWith("EventModel") && !node_type.startsWith("DataExtract")
                    && !node_type.startsWith("DataMapping") && !node_type.startsWith("DataLoad")) {
                entryGrid.hideOperateItems("operationcolumnap", i, opeIds);
            }
        }
    }

    private void addEntryData(List<Map<String, Object>> nodes, DynamicObjectCollection entryentity) {
        // Counts only the rows actually added, so seq starts at 0 and equals the grid row index
        // that setStyle later uses.
        int i = 0;
        for (Map<String, Object> node : nodes) {
            String type = D.s(node.get("type"));
            // End nodes are left out of the table.
            if ("End".equals(type)) continue;
            Map<String, Object> nodeDetails = (Map<String, Object>) node.get("details");
            Map<String, Object> nodeResource = (Map<String, Object>) nodeDetails.get("resource");
            long id = D.l(nodeResource.get("id"));
            // Nodes whose resource id comes out as 0 are skipped, and they consume no seq number.
            if (id == 0) continue;
            DynamicObject object = entryentity.addNew();
            object.set("node_desc", node.get("name"));
            object.set("seq", i++);
            Resource resource = ResourceUtil.getResource(id);
            object.set("node_res_id", resource.getId());
            object.set("node_res_number", resource.getNumber());
            String resourceType = D.s(node.get("resourceType"));
            object.set("node_type", resourceType);
            // A missing resource type leaves the type name empty instead of looking it up.
            object.set("node_type_name", resourceType == null ? null : ResourceType.get(resourceType).getName());
            int completed = D.i(node.get("completed"));
            int failed = D.i(node.get("failed"));
            int ommited = D.i(node.get("ommited"));
            object.set("completed_count", completed);
            object.set("failed_count", failed);
            object.set("ommited_count", ommited);

            int elapsed = D.i(node.get("elapsed"));
            // The three counts are summed to get the number of runs that the elapsed total is
            // averaged over.
            int sum = completed + failed + ommited;
            if (sum != 0) {
                // Integer division truncates; for example, elapsed 1000 with counts 3, 1 and 0
                // gives 1000 / 4 = 250.
                object.set("avage_time", elapsed / sum);
            } else {
                // With no counted runs, the average falls back to the whole elapsed value.
                object.set("avage_time", elapsed);
            }
            object.set("total_time", elapsed);
        }
    }

    // highlights the slowest fifth of the nodes by average time
    private void setStyle(DynamicObjectCollection entryentity) {
        // Pairs each row's seq with its average time, so the row can still be found after sorting
        // by time.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (DynamicObject object : entryentity) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("index", object.get("seq"));
            map.put("time", D.i(object.get("avage_time")));
            list.add(map);
        }
        list.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Sorts by average time, largest first, so the slowest rows come first.
                return D.i(o2.get("time")) - D.i(o1.get("time"));
            }
        });
        // Rounds up, so any non-empty table has at least one highlighted candidate; 7 rows give
        // ceil(1.4) = 2, and 0 rows give 0.
        int num = D.i(Math.ceil(list.size() / 5.0));
        for (int i = 0; i < num; i++) {
            Map<String, Object> map = list.get(i);
            // A row whose average is 0 is not coloured, even if it falls in the top fifth.
            if (D.i(map.get("time")) != 0) setNodeDescColor(D.i(map.get("index")));
        }
    }

    /**
     * Colours only the node description cell of grid row i; setStyle calls it once for each
     * highlighted row.
     */
    private void setNodeDescColor(int i) {
        AbstractGrid grid = this.getView().getControl("entryentity");
        List<CellStyle> csList = new ArrayList<CellStyle>();
        CellStyle cs = new CellStyle();
        cs.setForeColor("#ff854d");
        cs.setFieldKey("node_desc");
        cs.setRow(i);
        csList.add(cs);
        grid.setCellStyle(csList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("view".equals(operateKey)) {
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // Advice is shown only when exactly one row is selected; with none or several
            // selected, nothing changes.
            if (selectRows.length == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel21"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"labelap", "flexpanelap6", "flexpanelap1"});
                DynamicObjectCollection dynamicObjects = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                DynamicObject object = dynamicObjects.get(selectRows[0]);
                // Clears all three tips first, so advice from a previously viewed row does not
                // remain when the new type sets fewer or none.
                this.getModel().setValue("tip1", null);
                this.getModel().setValue("tip2", null);
                this.getModel().setValue("tip3", null);
                String node_type = D.s(object.get("node_type"));
                // A row without a type keeps the "view" item in hideOperate, and has no advice.
                if (node_type == null) {
                    node_type = "";
                }
                // Source-side nodes (event model and data extract) share the same advice about
                // source flow control and indexes.
                if (node_type.startsWith("EventModel") || node_type.startsWith("DataExtract")) {
                    this.getModel().setValue("tip1", ResManager.loadKDString("检查源系统本身是否有流量控制", "DataFlowTimeAnalysisFormPlugin_0", "isc-iscx-platform-formplugin"));
                    this.getModel().setValue("tip2", ResManager.loadKDString("检查对应绑定的源系统连接配置上是否设置了流量控制", "DataFlowTimeAnalysisFormPlugin_1", "isc-iscx-platform-formplugin"));
                    this.getModel().setValue("tip3", ResManager.loadKDString("确保源对象候选键、过滤条件添加了必要的索引", "DataFlowTimeAnalysisFormPlugin_2", "isc-iscx-platform-formplugin"));
                } else if (node_type.startsWith("DataMapping")) {
                    this.getModel().setValue("tip1", ResManager.loadKDString("检查转换脚本中是否多次查询了外部系统数据，建议使用批量转换脚本一次性完成多条数据的转换", "DataFlowTimeAnalysisFormPlugin_3", "isc-iscx-platform-formplugin"));
                    this.getModel().setValue("tip2", ResManager.loadKDString("合理选择恰当的值转换类型，转换效率：常量转换 > 人工映射 > SQL 规则 = 脚本规则 > 候选键映射 > 组合映射", "DataFlowTimeAnalysisFormPlugin_4", "isc-iscx-platform-formplugin"));
                    this.getModel().setValue("tip3", ResManager.loadKDString("值转换规则是否必须，如源/目标基础资料映射，如两边编码等一致，直接可用【.属性】配置即可完成映射，如目标字段 creator.number <— 源字段 creator.number", "DataFlowTimeAnalysisFormPlugin_5", "isc-iscx-platform-formplugin"));
                } else if (node_type.startsWith("DataLoad")) {
                    this.getModel().setValue("tip1", ResManager.loadKDString("建议为目标对象候选键添加必要的索引。在执行数据集成时，可根据候选键快速找到目标对象的那条数据", "DataFlowTimeAnalysisFormPlugin_6", "isc-iscx-platform-formplugin"));
                    this.getModel().setValue("tip2", ResManager.loadKDString("数据表写入等操作建议批量进行写入，可以在数据加载组件上配置【批量大小】，批量大小的设置根据实际情况逐步增大调优，但不建议超过1000", "DataFlowTimeAnalysisFormPlugin_7", "isc-iscx-platform-formplugin"));
                    this.getModel().setValue("tip3", ResManager.loadKDString("写数快慢一般取决于业务操作本身的耗时。建议先通过测试代码确定目标操作逻辑耗时，或借助jprofiler工具分析业务操作是否为性能耗时点", "DataFlowTimeAnalysisFormPlugin_8", "isc-iscx-platform-formplugin"));
                } else {
                    // For any other type, the panels shown above are hidden again, so the user
                    // sees no advice area.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"labelap", "flexpanelap6", "flexpanelap1"});
                }
                // Pushes the updated tip values to the client, including the cleared ones.
                this.getView().updateView("tip1");
                this.getView().updateView("tip2");
                this.getView().updateView("tip3");

            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        // Only the resource number column acts as a link; clicks on other fields are ignored.
        if ("node_res_number".equals(fieldName)) {
            DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObject object = entryentity.get(rowIndex);
            // Opens the resource by the id stored when the row was built, not by the number shown
            // in the cell.
            long id = D.l(object.get("node_res_id"));
            ResourceEditorUtil.openResourceViewer(id, this);
        }
    }
}
