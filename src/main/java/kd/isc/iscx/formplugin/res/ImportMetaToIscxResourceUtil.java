package kd.isc.iscx.formplugin.res;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Import of metadata into resources, for the resource list.
 */
public class ImportMetaToIscxResourceUtil {

    /**
     * Builds a new data model from what the import form returned and opens its editor; the
     * editor's result comes back under actionId.
     */
    public static void showImportModel(Map<String, Object> data, AbstractFormPlugin plugin, String actionId) {
        long id = kd.isc.iscx.platform.core.res.meta.build.util.ImportMetaToIscxResourceUtil.importDataModel(data);
        ResourceEditorUtil.openResourceEditor(id, plugin, actionId);
    }
}
