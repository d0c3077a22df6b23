// Stand-in for the host platform: how a list is opened: its entity, filters, and whether it picks rows (F7).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

    private final List<QFilter> filters = new ArrayList<>();
    private boolean lookUp;

    public List<QFilter> getListFilters() {
        return filters;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
