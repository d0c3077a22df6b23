package kd.isc.iscx.formplugin.res.topology;

/**
 * Topology of a data mapping: the base rule.
 */
public class DataMappingTopology extends AbstractIscxTopology {

    public DataMappingTopology(long id, String type) {
        super(id, type);
    }
}
