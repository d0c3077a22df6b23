package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * Reads what belongs to a main record of a data combination (details.input): the combination's
 * details name its main model and its entries ({name, model, fk}) and references ({field, model}).
 */
public abstract class AbstractDataReader extends Resource implements DataHandler {

    protected AbstractDataReader(DynamicObject row, Map<String, Object> details) {
        super(row, details);
    }

    @Override
    public AbstractDataModel getInput() {
        return (DataComb) ResourceUtil.getResource(D.l(ResourceUtil.getValue(getDetails(), "input", "id")));
    }

    /** The system of the main model, where the whole combination is read. */
    @Override
    public List<SystemInfo> requiredConnectors() {
        SystemInfo system = ((DataComb) getInput()).getMainModel().getScope();
        return system == null ? Collections.emptyList() : Collections.singletonList(system);
    }

    @Override
    public boolean supportsTest() {
        return true;
    }

    /** The parts of the combination this reader reads: details "entries" or "refers" of the combination. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> parts(String key) {
        List<Map<String, Object>> parts = (List<Map<String, Object>>) getInput().getDetails().get(key);
        return parts == null ? Collections.emptyList() : parts;
    }

    protected Connector connector(Map<String, Connector> connectors) {
        return connectors.get(((DataComb) getInput()).getMainModel().getScope().getNumber());
    }

    /** The records of a model whose column equals the value. */
    protected static List<Map<String, Object>> readRows(ConnectionWrapper cn, long modelId, String column, Object value) {
        AbstractDataModel model = (AbstractDataModel) ResourceUtil.getResource(modelId);
        Schema table = cn.getTable(QueryUtil.getSourceName(model));
        Column c = table.getField(column);
        if (c == null) {
            throw new IscBizException("字段不存在：" + column);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        try (ObjectReader<DataRow> reader = cn.executeQuery("SELECT * FROM " + table.getQuotedName() + " WHERE " + c.getBinding() + " = ?",
                Collections.singletonList(QueryUtil.castSql(value, c.getDataType())), Collections.singletonList(c.getDataType()))) {
            for (DataRow r = reader.read(); r != null; r = reader.read()) {
                rows.add(r.toMap());
            }
        }
        return rows;
    }

}
