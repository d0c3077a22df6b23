package kd.isc.iscx.platform.core.res;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A kind of resource, known by its number (e.g. DataModel.Entity); it names the
 * form that edits its resources.
 */
public class ResourceType {

    private final String number;
    private final String name;
    private final String editor;

    private ResourceType(DynamicObject row) {
        number = row.getString("number");
        name = row.getString("name");
        editor = row.getString("editor");
    }

    public static ResourceType get(String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(number, "iscx_resource_type");
        if (row == null) {
            throw new IscBizException("未知的资源类型：" + number);
        }
        return new ResourceType(row);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The form id of the editor of this type's resources. */
    public String getEditor() {
        return editor;
    }
}
