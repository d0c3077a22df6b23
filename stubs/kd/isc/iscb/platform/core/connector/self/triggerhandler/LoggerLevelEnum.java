// Replacement of the base library: log levels of a trigger's client-side filter.
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

public enum LoggerLevelEnum {
    DEBUG, INFO, WARN, ERROR
}
