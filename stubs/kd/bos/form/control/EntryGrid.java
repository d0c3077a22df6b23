// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryGrid extends AbstractGrid {

    private final Map<Integer, List<String>> hiddenItems = new LinkedHashMap<>();

    public void hideOperateItems(String operationColumnKey, int row, List<String> itemIds) {
        hiddenItems.computeIfAbsent(row, r -> new ArrayList<>()).addAll(itemIds);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object state() {
        Map<String, Object> s = (Map<String, Object>) super.state();
        s.put("hiddenItems", hiddenItems);
        return s;
    }
}
