// Replacement of the base library: an error as the user reads it, causes and stack included.
package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ShowStackTraceUtil {

    private ShowStackTraceUtil() {
    }

    public static String getErrorMsg(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
