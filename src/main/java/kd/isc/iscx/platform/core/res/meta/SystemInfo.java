package kd.isc.iscx.platform.core.res.meta;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A system that resources belong to and connectors connect to.
 */
public class SystemInfo {

    private final long id;
    private final String number;
    private final String name;

    public SystemInfo(DynamicObject row) {
        id = row.getLong("id");
        number = row.getString("number");
        name = row.getString("name");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
