/*
 * Wraps one resource row as plain values: id, number, name, its type loaded from
 * iscx_resource_type, the raw scope row and the merged details map it is given. Subclasses read
 * their type-specific settings from getDetails.
 */
package kd.isc.iscx.platform.core.res.meta;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * A resource as its type's class sees it: its header and its (merged) details.
 */
public class Resource {

    private final long id;
    private final String number;
    private final String name;
    private final ResourceType resourceType;
    /**
     * Kept as the raw row; getScope builds a new SystemInfo on every call.
     */
    private final DynamicObject scope;
    private final Map<String, Object> details;

    public Resource(DynamicObject row, Map<String, Object> details) {
        id = row.getLong("id");
        number = row.getString("number");
        name = row.getString("name");
        // Loads the type row, which throws for an unknown type_id, so no Resource can be built for
        // an unregistered type.
        resourceType = ResourceType.get(row.getString("type_id"));
        scope = row.getDynamicObject("scope");
        this.details = details;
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

    public ResourceType getResourceType() {
        return resourceType;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    /** The system the resource belongs to, null for none. */
    public SystemInfo getScope() {
        return scope == null ? null : new SystemInfo(scope);
    }

    public String getScopeName() {
        return scope == null ? null : scope.getString("name");
    }

    @Override
    public String toString() {
        // Used in error messages, e.g. AbstractDataModel's missing-primary-key error.
        return name + "(" + number + ")";
    }
}
