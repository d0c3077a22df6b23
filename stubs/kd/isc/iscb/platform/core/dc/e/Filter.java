// Replacement of the base library: filter items.
package kd.isc.iscb.platform.core.dc.e;

public final class Filter {

    private Filter() {
    }

    /** A filter item without a value (null or blank) is left out of a query. */
    public static boolean isIgnoredFilterItem(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
