// Replacement of the base library: value conversions.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class D {

    private D() {
    }

    /** The text of a value; null for null and for an empty text. */
    public static String s(Object o) {
        if (o == null || "".equals(o)) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).stripTrailingZeros().toPlainString();
        }
        return o.toString();
    }

    public static long l(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        String s = o.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).longValue();
    }

    public static int i(Object o) {
        return (int) l(o);
    }

    public static boolean x(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        String s = o.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Timestamp t(long millis) {
        return new Timestamp(millis);
    }

    public static Timestamp t(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Timestamp) {
            return (Timestamp) o;
        }
        if (o instanceof Date) {
            return new Timestamp(((Date) o).getTime());
        }
        if (o instanceof Number) {
            return new Timestamp(((Number) o).longValue());
        }
        return Timestamp.valueOf(o.toString().trim());
    }
}
