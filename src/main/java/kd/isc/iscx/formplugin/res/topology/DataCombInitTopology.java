package kd.isc.iscx.formplugin.res.topology;

/**
 * Topology of a data combination or filter step: the base rule.
 */
public class DataCombInitTopology extends AbstractIscxTopology {

    public DataCombInitTopology(long id, String type) {
        super(id, type);
    }
}
