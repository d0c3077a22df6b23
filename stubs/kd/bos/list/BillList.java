// Stand-in for the host platform: the grid of a list: its rows, selection and focused row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public static final String KEY = "billlistap";
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;

    /** Reads the rows again, under the list's filters and its plug-in's. */
    public void refresh() {
        rows = ((ListView) getView()).queryRows();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object pk) {
        this.focusRowPkId = pk;
    }

    @Override
    public Object state() {
        List<Object> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[] {"id", "number", "name", "type_id"}) {
                m.put(k, row.get(k));
            }
            list.add(m);
        }
        return list;
    }
}
