// Stand-in for the host platform: an operation is about to run; a plug-in may cancel it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {

    private final Object source;
    private final ListSelectedRowCollection selected;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection selected) {
        this.source = source;
        this.selected = selected;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return selected;
    }
}
