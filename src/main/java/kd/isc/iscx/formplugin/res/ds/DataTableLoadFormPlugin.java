package kd.isc.iscx.formplugin.res.ds;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.isc.iscb.util.dt.D;

/**
 * The editor of table loads; here only the candidate-key check that the master-detail table
 * load shares.
 */
public class DataTableLoadFormPlugin {

    /**
     * A table load finds the main-table row it writes by the candidate keys without a dot (a
     * dotted one, entry.column, only matches rows of that entry's table), so a save with none of
     * them is cancelled with a tip.
     */
    public static void checkCandidateKeys(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        for (DynamicObject field : model.getEntryEntity("fields")) {
            String name = field.getString("field_name");
            if (D.x(field.get("is_candidate_key")) && name != null && !name.contains(".")) {
                return;
            }
        }
        args.setCancel(true);
        view.showTipNotification(ResManager.loadKDString("请至少将一个主表字段（字段名中没有“.”）设为候选键。", "DataTableLoadFormPlugin_0",
                "isc-iscx-platform-formplugin", new Object[0]));
    }
}
