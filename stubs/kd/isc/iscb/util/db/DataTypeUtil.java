// Replacement of the base library: SQL type names to java.sql.Types codes.
package kd.isc.iscb.util.db;

import java.sql.JDBCType;

public final class DataTypeUtil {

    private DataTypeUtil() {
    }

    /** The code of a type definition such as VARCHAR(50) or DECIMAL(18,2); VARCHAR for an unknown one. */
    public static int getSqlType(String typeName) {
        if (typeName == null) {
            return java.sql.Types.VARCHAR;
        }
        String name = typeName.replaceAll("\\(.*", "").trim().toUpperCase().replace(' ', '_');
        switch (name) {
            case "INT":
                return java.sql.Types.INTEGER;
            case "DATETIME":
                return java.sql.Types.TIMESTAMP;
            case "TEXT":
            case "STRING":
                return java.sql.Types.VARCHAR;
            default:
                try {
                    return JDBCType.valueOf(name).getVendorTypeNumber();
                } catch (IllegalArgumentException e) {
                    return java.sql.Types.VARCHAR;
                }
        }
    }
}
