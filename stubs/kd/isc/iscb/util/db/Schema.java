// Replacement of the base library: the columns of a table or view.
package kd.isc.iscb.util.db;

public interface Schema {

    String getQuotedName();

    /** The column of that name, any case; null for none. */
    Column getField(String name);
}
