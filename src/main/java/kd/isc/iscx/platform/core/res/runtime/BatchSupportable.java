package kd.isc.iscx.platform.core.res.runtime;

/**
 * A handler that can take several records at once.
 */
public interface BatchSupportable {

    /** Whether it takes a list of records (its batch size is over 1). */
    boolean isBatchMode();
}
