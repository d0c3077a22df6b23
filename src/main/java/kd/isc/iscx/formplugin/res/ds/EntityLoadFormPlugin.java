package kd.isc.iscx.formplugin.res.ds;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

/**
 * The editor of entity loads; here only the candidate-key check that the data compare shares.
 */
public class EntityLoadFormPlugin {

    /**
     * The existing data an entity is matched with are found by its candidate keys, so a save with
     * none is cancelled with a tip naming the resource.
     */
    public static void checkCandidateKeys(AbstractFormPlugin plugin, IDataModel model, BeforeDoOperationEventArgs args) {
        for (DynamicObject field : model.getEntryEntity("fields")) {
            if (D.x(field.get("is_candidate_key"))) {
                return;
            }
        }
        args.setCancel(true);
        plugin.getView().showTipNotification(String.format(ResManager.loadKDString("资源（%1$s）没有设置候选键，无法匹配已有数据。", "EntityLoadFormPlugin_0",
                "isc-iscx-platform-formplugin", new Object[0]), plugin));
    }
}
