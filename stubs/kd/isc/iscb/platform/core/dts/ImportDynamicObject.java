// Replacement of the base library: imports data entities shipped as a .dts file.
package kd.isc.iscb.platform.core.dts;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.except.IscBizException;

public final class ImportDynamicObject {

    private ImportDynamicObject() {
    }

    /**
     * Reads a .dts file, JSON {"entity": name, "rows": [{property: value}]}, and inserts each row
     * into the entity's table: property x as column fx, a reference as fx_id; a map or list value
     * as its JSON text.
     */
    public static void innerImport(InputStream in) {
        JSONObject dts = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        DynamicObjectType type = DynamicObjectType.of(dts.getString("entity"));
        try (Connection cn = TX.getConnection("ISCB", false)) {
            for (Object r : dts.getJSONArray("rows")) {
                List<Object> values = new ArrayList<>();
                StringBuilder columns = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (Map.Entry<String, Object> p : ((JSONObject) r).entrySet()) {
                    columns.append(columns.length() == 0 ? "" : ", ").append('f').append(p.getKey())
                            .append(type.getRefEntity(p.getKey()) != null ? "_id" : "");
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    values.add(p.getValue() instanceof Map || p.getValue() instanceof List ? JSON.toJSONString(p.getValue()) : p.getValue());
                }
                try (PreparedStatement ps = cn.prepareStatement("insert into " + type.getTableName() + " (" + columns + ") values (" + marks + ")")) {
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, values.get(i));
                    }
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }
}
