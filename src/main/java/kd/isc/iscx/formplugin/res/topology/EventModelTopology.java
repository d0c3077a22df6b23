package kd.isc.iscx.formplugin.res.topology;

/**
 * Topology of an event model: the base rule.
 */
public class EventModelTopology extends AbstractIscxTopology {

    public EventModelTopology(long id, String type) {
        super(id, type);
    }
}
