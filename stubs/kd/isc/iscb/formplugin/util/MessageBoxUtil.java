// Replacement of the base library: the candidate-key confirm and warning that the load editors share.
package kd.isc.iscb.formplugin.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;

public final class MessageBoxUtil {

    private MessageBoxUtil() {
    }

    /** Asks whether a field really is to be a candidate key; the answer comes back under callBackId. */
    public static void showCandidateKeyConfirm(IFormView view, String callBackId) {
        view.showConfirm("候选键用于匹配已有数据，匹配到的数据将被更新。请确认候选键能唯一确定一条数据，是否继续？", MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(callBackId));
    }

    /** A cancelled confirm: the row of the fields entry being edited is no candidate key after all. */
    public static void handleCandidateKeyCallback(IDataModel model) {
        model.setValue("is_candidate_key", Boolean.FALSE, model.getEntryCurrentRowIndex("fields"));
    }

    public static void setCandidateKeyWarning(Label label) {
        label.setText("候选键用于匹配已有数据：匹配到的更新，匹配不到的新增。除分录字段外，候选键的字段名中不能有“.”。");
    }
}
