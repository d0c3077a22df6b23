package kd.isc.iscx.formplugin.res.topology;

/**
 * Topology of a resource with nothing special about its links: the base rule.
 */
public class NormalTopology extends AbstractIscxTopology {

    public NormalTopology(long id, String type) {
        super(id, type);
    }
}
