package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * The topology of a resource by its details: upstream are the resources whose details refer to
 * it, downstream the resources its details refer to (the ids kept in details_tag).
 */
public abstract class AbstractIscxTopology implements IscxTopology {

    protected final long id;
    protected final String type;

    protected AbstractIscxTopology(long id, String type) {
        this.id = id;
        this.type = type;
    }

    public Set<String> getUpStreamSet() {
        Set<String> upStream = new LinkedHashSet<>();
        QFilter q = new QFilter("details_tag", "like", "%," + id + ",%");
        for (DynamicObject res : QueryServiceHelper.query("iscx_resource", "id, type", new QFilter[] {q})) {
            upStream.add(res.getString("type_id") + "," + res.get("id"));
        }
        return upStream;
    }

    public Set<String> getDownStreamSet() {
        Set<String> downStream = new LinkedHashSet<>();
        String tag = BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag");
        if (!StringUtil.isEmpty(tag)) {
            for (String s : tag.split(",")) {
                if (!s.isEmpty()) {
                    addResource(downStream, Long.parseLong(s));
                }
            }
        }
        return downStream;
    }

    /** Adds the key of a resource; an id that is no resource (0, an entry row's id) adds nothing. */
    protected void addResource(Set<String> set, long resourceId) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resourceId, "iscx_resource");
        if (res != null) {
            set.add(res.getString("type_id") + "," + resourceId);
        }
    }
}
