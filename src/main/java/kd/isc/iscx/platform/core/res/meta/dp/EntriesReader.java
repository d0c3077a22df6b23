package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Reads the entries rows of a main record (DataExtract.EntriesRead): each entry's rows whose fk
 * column holds the record's primary key, under the entry's name.
 */
public class EntriesReader extends AbstractDataReader {

    public EntriesReader(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    @Override
    public Object test(Object input, Map<String, Connector> connectors) {
        Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) input);
        Object pk = record.get(((DataComb) getInput()).getMainModel().getPrimaryKey());
        try (ConnectionWrapper cn = connector(connectors).getConnection()) {
            for (Map<String, Object> entry : parts("entries")) {
                record.put(D.s(entry.get("name")), readRows(cn, D.l(((Map<?, ?>) entry.get("model")).get("id")), D.s(entry.get("fk")), pk));
            }
        }
        return record;
    }
}
