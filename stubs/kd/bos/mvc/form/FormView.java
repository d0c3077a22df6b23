// Stand-in for the host platform: a form as one user sees it; it records what the user would see.
package kd.bos.mvc.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.Meta;

public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final JSONObject meta;
    private final FormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    protected AbstractFormPlugin plugin;
    private FormDataModel model;
    private Object returnData;
    private String pendingConfirm;
    private boolean closed;
    /** Set by the host for its own pickers: takes what the form returns. */
    private Consumer<Object> hostCallback;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        // a picker list is the host's own form, and so is the bill of a list form: the metadata describes the list
        JSONObject form = Meta.form(parameter.getFormId());
        boolean list = parameter instanceof kd.bos.list.ListShowParameter;
        this.meta = list && ((kd.bos.list.ListShowParameter) parameter).isLookUp() || !list && form != null && form.containsKey("list") ? null : form;
    }

    /** Creates the plug-in and the data and runs the opening events. */
    public void open() {
        Host.push(this);
        if (meta == null) {
            return;
        }
        model = new FormDataModel(new DynamicObjectType(getFormId(), meta), e -> plugin.propertyChanged(e));
        try {
            plugin = (AbstractFormPlugin) Class.forName(meta.getString("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.setView(this);
        EventObject e = new EventObject(this);
        plugin.registerListener(e);
        plugin.afterCreateNewData(e);
        plugin.beforeBindData(e);
        plugin.afterBindData(e);
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String takePendingConfirm() {
        String id = pendingConfirm;
        pendingConfirm = null;
        return id;
    }

    public void setHostCallback(Consumer<Object> hostCallback) {
        this.hostCallback = hostCallback;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public void addClickKeys(String... keys) {
        for (String k : keys) {
            clickKeys.add(k);
        }
    }

    /** Whether the form's metadata lists the key among its "operations" (buttons that also run one). */
    public boolean isOperation(String key) {
        return meta != null && meta.getJSONArray("operations") != null && meta.getJSONArray("operations").contains(key);
    }

    public boolean hasClickListener(String key) {
        return clickKeys.contains(key);
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (meta == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            JSONObject kinds = meta.getJSONObject("controls");
            String kind = kinds == null ? null : kinds.getString(key);
            if (kind == null) {
                JSONObject entries = meta.getJSONObject("entries");
                kind = entries != null && entries.containsKey(key) ? "kd.bos.form.control.EntryGrid" : "kd.bos.form.field.TextEdit";
            }
            try {
                c = (Control) Class.forName(kind.contains(".") ? kind : Host.controlClass(kind)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * The body is empty here, so nothing is pushed anywhere, whereas in the platform updateView
     * sends the model's current values to the user's page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void showTipNotification(String msg) {
        Host.record("tip: " + msg);
    }

    /**
     * The millis argument is dropped in this stub, and the tip is only recorded, whereas the
     * platform keeps the tip on screen for that long.
     */
    @Override
    public void showTipNotification(String msg, int millis) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Host.record("success: " + msg);
    }

    /**
     * As with the tip above, millis is ignored here, while the platform shows the success message
     * for that time.
     */
    @Override
    public void showSuccessNotification(String msg, int millis) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Host.record("error: " + msg);
    }

    /**
     * No message box is shown and the options are ignored; the callback id is only kept until it
     * is taken. The platform instead shows the box to the user and calls confirmCallBack by itself
     * once the user answers.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener.getCallBackId();
        Host.record("confirm[" + pendingConfirm + "]: " + msg);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        Host.record("show " + p.getFormId() + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"") + " "
                + Host.json(p.getCustomParams()) + " -> " + p.getActionId());
        Host.create(p, this).open();
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.record("return-data: " + Host.json(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Host.remove(this);
        Host.record("closed " + getFormId());
        if (hostCallback != null && returnData != null) {
            hostCallback.accept(returnData);
        } else if (parent != null && parent.plugin != null && parameter.getActionId() != null && !parameter.getActionId().isEmpty()) {
            parent.plugin.closedCallBack(new ClosedCallBackEvent(this, parameter.getActionId(), returnData));
        }
    }

    @Override
    public void invokeOperation(String operationKey) {
        runOperation(new FormOperate(operationKey));
    }

    /** Runs an operation: the plug-in may cancel it before; the host does its own part; the plug-in hears of the result. */
    public void runOperation(AbstractOperate operate) {
        ListSelectedRowCollection selected = selectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            return;
        }
        doOperation(operate);
        // The result passed to the plug-in is always a success here. In the platform it carries
        // the real outcome of the operation's service, which can fail.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate.getOperateKey(), new OperationResult(true), selected));
    }

    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** The host's own part of an operation. */
    protected void doOperation(AbstractOperate operate) {
        if (operate instanceof kd.bos.form.operate.formop.NewEntry) {
            model.createNewEntryRow(((kd.bos.form.operate.formop.NewEntry) operate).getEntryKey());
        }
    }

    /** What a key shows: a control's state, or a field's value. */
    public Object print(String key) {
        JSONObject kinds = meta.getJSONObject("controls");
        JSONObject entries = meta.getJSONObject("entries");
        if (kinds != null && kinds.containsKey(key) || entries != null && entries.containsKey(key)) {
            Control c = getControl(key);
            if (!(c instanceof TextEdit) || c instanceof kd.bos.form.field.ComboEdit) {
                return c.state();
            }
        }
        if (visible.containsKey(key) || enabled.containsKey(key)) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("visible", visible.get(key));
            s.put("enabled", enabled.get(key));
            s.put("value", model.getValue(key));
            return s;
        }
        return model.getValue(key);
    }

    /** The keys of the controls of one kind in the form's metadata. */
    public Map<String, Object> getControlKinds(String kind) {
        Map<String, Object> keys = new LinkedHashMap<>();
        JSONObject kinds = meta.getJSONObject("controls");
        if (kinds != null) {
            for (Map.Entry<String, Object> e : kinds.entrySet()) {
                if (kind.equals(e.getValue())) {
                    keys.put(e.getKey(), e.getValue());
                }
            }
        }
        return keys;
    }
}
