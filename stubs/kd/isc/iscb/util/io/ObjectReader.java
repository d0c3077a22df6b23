// Replacement of the base library: reads objects one at a time, null at the end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {

    T read();

    /** The number of objects the source holds in all, -1 where it is not known. */
    default int getTotalCount() {
        return -1;
    }

    @Override
    void close();
}
