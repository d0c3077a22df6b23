// Stand-in for the host platform: an operation has run.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.OperationResult;

public class AfterDoOperationEventArgs {

    private final String operateKey;
    private final OperationResult result;
    private final ListSelectedRowCollection selected;

    public AfterDoOperationEventArgs(String operateKey, OperationResult result, ListSelectedRowCollection selected) {
        this.operateKey = operateKey;
        this.result = result;
        this.selected = selected;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return result;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return selected;
    }
}
