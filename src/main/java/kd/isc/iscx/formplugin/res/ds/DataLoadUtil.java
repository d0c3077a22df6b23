package kd.isc.iscx.formplugin.res.ds;

import java.io.InputStream;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.db.DbUtil;

/**
 * Helpers of the data-load editors.
 */
public class DataLoadUtil {

    private static final long RESULT_OF_DATA_LOAD = 1829619738544741377L;

    /** An empty output gets the built-in load result model, imported from its .dts file when it is not there yet. */
    public static void setDefaultOutputModel(IDataModel model) {
        if (model.getValue("output") == null) {
            if (!QueryServiceHelper.exists("iscx_resource", RESULT_OF_DATA_LOAD)) {
                InputStream in = DataLoadUtil.class.getClassLoader().getResourceAsStream("kd/isc/iscx/res/dts/RESULT_OF_DATA_LOAD.dts");
                try {
                    ImportDynamicObject.innerImport(in);
                } finally {
                    DbUtil.close(in);
                }
            }
            model.setValue("output", RESULT_OF_DATA_LOAD);
        }
    }
}
