// Replacement of the base library: opens forms, lists and pickers for a plug-in.
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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

    public static void showErrorMessage(IFormView view, Throwable error) {
        view.showErrorNotification(StringUtil.getCascadeMessage(error));
    }

    /** A list of an entity to pick rows from; the rows come back as a ListSelectedRowCollection. */
    public static void showF7(AbstractFormPlugin plugin, String entityName, QFilter[] filters, String actionId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entityName);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.setActionId(actionId);
        if (filters != null) {
            for (QFilter f : filters) {
                p.getListFilters().add(f);
            }
        }
        plugin.getView().showForm(p);
    }
}
