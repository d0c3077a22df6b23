// Stand-in for the host platform: a point-line chart; it records its axes and series.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legend", x + "," + y);
    }

    public void setShowTooltip(boolean show) {
        props.put("tooltip", show);
    }

    public void setMargin(Position position, String value) {
        props.put("margin." + position, value);
    }

    /**
     * Only records a refreshed flag for the print, whereas the platform's chart refresh sends the
     * axes and series to the client.
     */
    public void refresh() {
        props.put("refreshed", true);
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<Series> getSeries() {
        return series;
    }

    @Override
    public Object state() {
        Map<String, Object> s = new LinkedHashMap<>(props);
        for (Axis a : xAxes) {
            s.put("x." + a.getProps().get("name"), a.getProps().get("categories"));
        }
        for (Axis a : yAxes) {
            s.put("y." + a.getProps().get("name"), "interval " + a.getProps().get("interval"));
        }
        for (Series x : series) {
            s.put(x.getName(), x.getProps().get("data"));
        }
        return s;
    }
}
