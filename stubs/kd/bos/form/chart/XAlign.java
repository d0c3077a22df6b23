// Stand-in for the host platform: chart setting.
package kd.bos.form.chart;

public enum XAlign {
    right
}
