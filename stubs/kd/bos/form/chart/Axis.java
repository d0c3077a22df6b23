// Stand-in for the host platform: a chart axis, a bag of properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        props.put("name", name);
        props.put("type", type);
    }

    public void setInterval(long interval) {
        props.put("interval", interval);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setCategorys(List<String> categories) {
        props.put("categories", categories);
    }

    public void setPosition(Position position) {
        props.put("position", position);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
