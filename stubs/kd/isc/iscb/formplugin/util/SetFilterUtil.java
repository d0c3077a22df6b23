// Replacement of the base library: writes what a picker returned into an entry row.
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.util.dt.D;

public final class SetFilterUtil {

    private SetFilterUtil() {
    }

    /**
     * The picker returns a map: returnKey holds the value, $row the row it was opened for (the
     * grid's selected row where it is missing). Nothing returned changes nothing.
     */
    public static void setReturnVariable(ClosedCallBackEvent e, IFormView view, String entryKey, String fieldKey, String returnKey) {
        if (!(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) e.getReturnData();
        int row = data.containsKey("$row") ? D.i(data.get("$row")) : view.<EntryGrid>getControl(entryKey).getSelectRows()[0];
        view.getModel().getEntryRowEntity(entryKey, row).set(fieldKey, data.get(returnKey));
        view.updateView(entryKey);
    }
}
