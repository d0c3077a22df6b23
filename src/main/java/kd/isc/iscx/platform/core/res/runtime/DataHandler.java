package kd.isc.iscx.platform.core.res.runtime;

import java.util.List;
import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A component that handles data: it reads its input model's records through connectors to the
 * systems it needs.
 */
public interface DataHandler {

    AbstractDataModel getInput();

    /** The systems whose connectors a run needs. */
    List<SystemInfo> requiredConnectors();

    /** Runs the component once on a test input, with a connector for each required system (by system number). */
    Object test(Object input, Map<String, Connector> connectors) throws Exception;

    boolean supportsTest() throws Exception;
}
