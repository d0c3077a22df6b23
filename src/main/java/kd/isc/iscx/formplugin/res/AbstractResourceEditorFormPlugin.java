package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * The base of the resource editors. Custom parameters: id (the resource; none for a new one of
 * getResourceType()), copy (true: saves as a new resource), mode VIEW (read only) and extends
 * (a new resource extending the one of that id). It binds number, name and the details, locks
 * the models of a resource in use or extending another, and on save stores what
 * collectResourceDetails() gives, returning id and saveSuccess to the form that opened it.
 */
public abstract class AbstractResourceEditorFormPlugin extends AbstractFormPlugin {

    private EditorMode mode;
    private long resourceId;
    private long extendsId;

    protected abstract String getResourceType();

    protected abstract void bindResourceDetails(Map<String, Object> details, EditorMode mode);

    protected abstract Map<String, Object> collectResourceDetails();

    /** Keeps the models of the resource from changing; editors disable the fields that hold them. */
    protected void lockModel() {
    }

    /** Whether triggers use resources of this type, in the trigger field getUsedField(). */
    protected boolean isUsedInTrigger() {
        return false;
    }

    protected String getUsedField() {
        return null;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        long id = D.l(params.get("id"));
        extendsId = D.l(params.get("extends"));
        Map<String, Object> details = new HashMap<>();
        if (id != 0) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
            extendsId = row.getLong("extends_id");
            details = ResourceUtil.getMergedDetails(row);
            getModel().setValue("number", row.getString("number"));
            getModel().setValue("name", row.getString("name"));
        } else if (extendsId != 0) {
            details = ResourceUtil.getMergedDetails(BusinessDataServiceHelper.loadSingle(extendsId, "iscx_resource"));
        }
        if (D.x(params.get("copy"))) {
            mode = EditorMode.COPY;
            getModel().setValue("number", getModel().getValue("number") + "_copy");
        } else if (id != 0 && "VIEW".equals(params.get("mode"))) {
            mode = EditorMode.VIEW;
        } else {
            mode = extendsId != 0 ? EditorMode.EXTENDS : id != 0 ? EditorMode.EDIT : EditorMode.NEW;
        }
        resourceId = mode == EditorMode.COPY ? 0 : id;
        bindResourceDetails(details, mode);
        if (mode == EditorMode.EXTENDS || isInUse()) {
            lockModel();
        }
        if (mode == EditorMode.VIEW) {
            getView().setEnable(Boolean.FALSE, "save");
        }
    }

    /** In use: a trigger names it in getUsedField(), or, for other types, another resource's details refer to it. */
    private boolean isInUse() {
        if (resourceId == 0) {
            return false;
        }
        if (isUsedInTrigger()) {
            return !QueryServiceHelper.query("iscx_data_flow_trigger", "id", new QFilter[] {new QFilter(getUsedField(), "=", resourceId)}).isEmpty();
        }
        Connection cn = TX.getConnection("ISCB", true);
        try (ObjectReader<?> reader = DbUtil.executeQuery(cn, "select fid from t_iscx_res_main where fid <> ? and fdetails_tag like ?",
                Arrays.asList(resourceId, "%," + resourceId + ",%"), Arrays.asList(java.sql.Types.BIGINT, java.sql.Types.VARCHAR))) {
            return reader.read() != null;
        } finally {
            DbUtil.close(cn, false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (mode == EditorMode.VIEW && "save".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("只读状态不能保存。", "AbstractResourceEditorFormPlugin_0", "isc-iscx-platform-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey())) {
            Map<String, Object> details = collectResourceDetails();
            resourceId = ResourceUtil.save(resourceId, D.s(getModel().getValue("number")), D.s(getModel().getValue("name")), getResourceType(),
                    extendsId, details);
            Map<String, Object> result = new HashMap<>();
            result.put("id", resourceId);
            result.put("saveSuccess", Boolean.TRUE);
            getView().returnDataToParent(result);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractResourceEditorFormPlugin_1", "isc-iscx-platform-formplugin"));
        }
    }

    @Override
    public String toString() {
        return getModel().getValue("name") + "(" + getModel().getValue("number") + ")";
    }
}
