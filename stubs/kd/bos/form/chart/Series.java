// Stand-in for the host platform: a chart series, a bag of properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {

    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
