// Replacement of the base library: the data types of fields.
package kd.isc.iscb.util.dt;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataType {

    private static final Map<String, DataType> BASIC = new LinkedHashMap<>();
    public static final DataType STRING = basic("STRING");
    public static final DataType INT = basic("INT");
    public static final DataType LONG = basic("LONG");
    public static final DataType DECIMAL = basic("DECIMAL");
    public static final DataType BOOLEAN = basic("BOOLEAN");
    public static final DataType DATE = basic("DATE");
    public static final DataType DATETIME = basic("DATETIME");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    private static DataType basic(String name) {
        DataType t = new DataType(name);
        BASIC.put(name, t);
        return t;
    }

    /** A basic type by its name, any case; an unknown name is a string. */
    public static DataType get(String name) {
        DataType t = name == null ? null : BASIC.get(name.toUpperCase());
        return t == null ? STRING : t;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
