// Replacement of the base library: reads an entity's records through a connection.
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;

public interface QueryFactory {

    /**
     * The records of an entity under filters (rows of filter_left_bracket, filter_column,
     * filter_compare, filter_value, filter_right_bracket, filter_link), with the fields of
     * requires (a tree of field names) and the total count.
     */
    ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entityNumber, Map<String, Object> requires,
            List<Map<String, Object>> filters, List<?> orders);
}
