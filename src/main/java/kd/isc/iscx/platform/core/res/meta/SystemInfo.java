package kd.isc.iscx.platform.core.res.meta;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A system that resources belong to and connectors connect to.
 */
public class SystemInfo {

    private final String number;
    private final String name;

    public SystemInfo(DynamicObject row) {
        number = row.getString("number");
        name = row.getString("name");
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
