package kd.isc.iscx.formplugin.res.topology;

/**
 * Topology of a data model: the base rule.
 */
public class DataModelTopology extends AbstractIscxTopology {

    public DataModelTopology(long id, String type) {
        super(id, type);
    }
}
