/*
 * Replaces each reference field of a copy of the input record with the referenced record. It reads
 * from the connection of the combination's main model, looking each one up by the referenced
 * model's primary key.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Reads the records a main record's reference fields point at (DataExtract.ReferRead): each
 * reference field gets the referenced model's record whose primary key it holds (null for none).
 */
public class ReferReader extends AbstractDataReader {

    public ReferReader(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    @Override
    public Object test(Object input, Map<String, Connector> connectors) {
        // The copy keeps the caller's map unchanged and its field order, as each field is
        // overwritten in place.
        Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) input);
        try (ConnectionWrapper cn = connector(connectors).getConnection()) {
            for (Map<String, Object> refer : parts("refers")) {
                long modelId = D.l(((Map<?, ?>) refer.get("model")).get("id"));
                String field = D.s(refer.get("field"));
                // The field's current value is matched against the referenced model's primary-key
                // column. If two refers share a field, the second sees the record the first put
                // there.
                List<Map<String, Object>> rows = readRows(cn, modelId, ((AbstractDataModel) ResourceUtil.getResource(modelId)).getPrimaryKey(),
                        record.get(field));
                // Only the first matching row is kept; no match sets the field to null.
                record.put(field, rows.isEmpty() ? null : rows.get(0));
            }
        }
        return record;
    }
}
