package kd.isc.iscx.formplugin.res;

/**
 * How a resource editor was opened.
 */
public enum EditorMode {
    /** a new resource */
    NEW,
    /** an existing resource */
    EDIT,
    /** a copy of an existing resource, saved as a new one */
    COPY,
    /** an existing resource, read only */
    VIEW,
    /** a resource that extends another, whose details it starts from */
    EXTENDS
}
