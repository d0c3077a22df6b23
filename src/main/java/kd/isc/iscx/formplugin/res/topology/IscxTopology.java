package kd.isc.iscx.formplugin.res.topology;

import java.util.Set;

/**
 * What a resource (or a trigger) is linked with, as keys "type,id" that IscxTopologyEnum.get
 * resolves.
 */
public interface IscxTopology {

    /** What refers to this one. */
    Set<String> getUpStreamSet();

    /** What this one refers to. */
    Set<String> getDownStreamSet();
}
