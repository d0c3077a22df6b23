// Replacement of the base library: a list of values of one type.
package kd.isc.iscb.util.dt;

public class ListType extends DataType {

    private final DataType elementType;

    public ListType(DataType elementType) {
        super("ENTRIES");
        this.elementType = elementType;
    }

    public DataType getElementType() {
        return elementType;
    }
}
