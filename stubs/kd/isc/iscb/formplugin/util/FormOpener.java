// Replacement of the base library: opens forms, lists and pickers for a plug-in.
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.misc.StringUtil;

public final class FormOpener {

    private FormOpener() {
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCaption(caption);
        p.setCustomParams(params);
        p.setActionId(actionId);
        plugin.getView().showForm(p);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, Map<String, Object> params) {
        showForm(plugin, formId, null, params, null);
    }

    /** Opens a form in a tab of its own. */
    public static void showTabForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCaption(caption);
        p.setCustomParams(params);
        p.setActionId(actionId);
        p.setTab(true);
        plugin.getView().showForm(p);
    }

    /** Opens a bill (an entity's edit form) as a modal form. */
    public static void showModalBill(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        showForm(plugin, formId, caption, params, actionId);
    }

    /** Opens the list formId of the rows whose field is the selected row's primary key; nothing without a selection. */
    public static void showList(AbstractFormPlugin plugin, String formId, String field, AfterDoOperationEventArgs args) {
        Object id = getSelectedId(plugin, args);
        if (id != null) {
            showList(plugin, formId, new QFilter(field, "=", id));
        }
    }

    /** Opens the list formId under a filter. */
    public static void showList(AbstractFormPlugin plugin, String formId, QFilter filter) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.getListFilters().add(filter);
        plugin.getView().showForm(p);
    }

    /** The primary key of the (first) row selected for an operation of a list, null for none. */
    public static Object getSelectedId(AbstractFormPlugin plugin, AfterDoOperationEventArgs args) {
        ListSelectedRowCollection rows = args.getListSelectedData();
        return rows == null || rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
    }

    /** Passes on the given custom parameters of the view into params, where the view has them. */
    public static void buildOpenFormParam(IFormView view, Map<String, Object> params, String... keys) {
        for (String key : keys) {
            Object value = view.getFormShowParameter().getCustomParam(key);
            if (value != null) {
                params.put(key, value);
            }
        }
    }

    public static void showErrorMessage(IFormView view, Throwable error) {
        view.showErrorNotification(StringUtil.getCascadeMessage(error));
    }

    /** A list of an entity to pick rows from; the rows come back as a ListSelectedRowCollection. */
    public static void showF7(AbstractFormPlugin plugin, String entityName, QFilter[] filters, String actionId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entityName);
        p.setLookUp(true);
        p.setActionId(actionId);
        if (filters != null) {
            for (QFilter f : filters) {
                p.getListFilters().add(f);
            }
        }
        plugin.getView().showForm(p);
    }
}
