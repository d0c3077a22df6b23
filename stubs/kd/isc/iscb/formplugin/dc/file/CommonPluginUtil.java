// Replacement of the base library: checks of filter entries.
package kd.isc.iscb.formplugin.dc.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

public final class CommonPluginUtil {

    private CommonPluginUtil() {
    }

    /** True where the brackets of the filter rows do not match: a ")" before its "(", or one left open. */
    public static boolean validateFilterBracket(DynamicObjectCollection filters) {
        int open = 0;
        for (DynamicObject row : filters) {
            open += count(row.get("filter_left_bracket"), '(');
            open -= count(row.get("filter_right_bracket"), ')');
            if (open < 0) {
                return true;
            }
        }
        return open != 0;
    }

    private static int count(Object brackets, char c) {
        String s = D.s(brackets);
        return s == null ? 0 : (int) s.chars().filter(ch -> ch == c).count();
    }
}
