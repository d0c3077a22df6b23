// Replacement of the base library: the environment the system runs in.
package kd.isc.iscb.util.script.misc;

public final class SystemContext {

    /** The setting that names the environment: "proc" for production; development by default. */
    public static final String ENV_PROPERTY = "iscx.env";

    private SystemContext() {
    }

    /** Whether this is a production environment. */
    public static boolean isProcEnv() {
        return "proc".equalsIgnoreCase(System.getProperty(ENV_PROPERTY, "dev"));
    }
}
