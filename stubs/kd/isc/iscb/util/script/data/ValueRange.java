// Replacement of the base library: a closed range of values.
package kd.isc.iscb.util.script.data;

public class ValueRange<T> {

    private final T lBound;
    private final T uBound;

    public ValueRange(T lBound, T uBound) {
        this.lBound = lBound;
        this.uBound = uBound;
    }

    public T getLBound() {
        return lBound;
    }

    public T getUBound() {
        return uBound;
    }
}
