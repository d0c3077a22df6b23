/*
 * Edits a DataWeaver.DataCompare resource, binding its stored details into the form and collecting
 * them back on save. A resource with no details gets a default result model as its output. The
 * first time that model is missing, it is imported from a bundled dts file. Save runs the entity
 * loader's candidate-key check, and lockModel disables only the input and output fields.
 */
package kd.isc.iscx.formplugin.res.dw;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.formplugin.res.ds.DataLoaderFormPlugin;
import kd.isc.iscx.formplugin.res.ds.EntityLoadFormPlugin;

/**
 * 比较数据的资源编辑插件
 */
public class DataCompareFormPlugin extends DataLoaderFormPlugin {
    @Override
    protected String getResourceType() {
        return "DataWeaver.DataCompare";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets the output field open a viewer for the chosen resource's details.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "output");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    @Override
    protected void lockModel() {
        // Replaces the base locking, so only input and output are disabled.
        getView().setEnable(Boolean.FALSE, new String[]{"input", "output"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate oper = (AbstractOperate) args.getSource();
        if (oper.getOperateKey().equals("save")) {
            // Candidate-key validation for save is borrowed from the entity loader.
            EntityLoadFormPlugin.checkCandidateKeys(this, getModel(), args);
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = this.getModel();
        // The base binding runs only for stored details; a new resource with an empty map skips it
        // and only gets the default output model.
        if (!details.isEmpty()) {
            ScriptEditorUtil.bindDataModel2(details, model);
            model.setValue("batch_size", details.get("batch_size"));
            model.setValue("empty_is_same_as_null", D.x(details.get("empty_is_same_as_null")));
            model.setValue("abort_fiber_when", details.get("abort_fiber_when"));
            super.bindResourceDetails(details, mode);
        } else {
            // getDefaultResultModel may import data before returning the id, so opening a new
            // editor can write to the database the first time.
            model.setValue("output", this.getDefaultResultModel());
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<>();
        ScriptEditorUtil.collectDataModel2(details, model);
        details.put("batch_size", model.getValue("batch_size"));
        details.put("empty_is_same_as_null", model.getValue("empty_is_same_as_null"));
        details.put("fields", ResourceEditorUtil.toList(model.getEntryEntity("fields")));
        details.put("abort_fiber_when", model.getValue("abort_fiber_when"));
        return details;
    }

    // 默认结果模型不存在时，从内置的 dts 文件导入
    private long getDefaultResultModel() {
        long id = 1829619738544741376L;
        // The import runs only when no iscx_resource row has this id, so later calls just return
        // it.
        if (!QueryServiceHelper.exists("iscx_resource", id)) {
            String file = "kd/isc/iscx/res/dts/RESULT_OF_DATA_COMPARE.dts";
            // The dts file is read from the classpath through this class's loader.
            InputStream in = this.getClass().getClassLoader().getResourceAsStream(file);

            try {
                ImportDynamicObject.innerImport(in);
            } finally {
                // The stream is closed even when the import throws.
                DbUtil.close(in);
            }
        }
        // The same id is returned whether the resource already existed or was just imported.
        return id;
    }
}
