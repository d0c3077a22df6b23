/*
 * Checks the home board's line chart of stream counts over the seven days ending today. Each test
 * clears the stream table and inserts rows timed as hour offsets from a day some days before
 * today's midnight, with a state or null. The chart's categories, its series data and its y-axis
 * interval are then compared.
 */
package kd.isc.iscx.formplugin.home;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.chart.PointLineChart;
import kd.bos.mvc.form.Host;
import kd.bos.runner.Runner;

public class BoardPluginTest {

    /**
     * An SQL expression for today at midnight, so that days and hours are counted from it.
     */
    private static final String MIDNIGHT = "cast(current_date as timestamp)";

    @Before
    public void setUp() {
        Host.reset(null);
        Runner.run("sql delete from t_iscx_datax_stream");
    }

    private static void stream(int id, int daysAgo, int hour, String state) {
        // A null state is inserted as SQL null, not as a string.
        Runner.run("sql insert into t_iscx_datax_stream values (" + id + ", dateadd(HOUR, " + hour + ", dateadd(DAY, -" + daysAgo + ", "
                + MIDNIGHT + ")), " + (state == null ? "null" : "'" + state + "'") + ")");
    }

    private static PointLineChart open() {
        Runner.run("open iscx_home_board");
        return Host.top().getControl("pointlinechartap");
    }

    private static Object series(PointLineChart chart, int i) {
        return chart.getSeries().get(i).getProps().get("data");
    }

    @Test
    public void countsEachDayByStateOverTheWeekEndingToday() {
        stream(1, 0, 9, "S");
        stream(2, 0, 10, "F");
        stream(3, 0, 11, "R");
        stream(4, 2, 1, null);
        stream(5, 6, 1, "S");
        // Hour -1 on the day six days back lands on the seventh day back, outside the window, so
        // the first column counts only stream 5.
        stream(6, 6, -1, "S");
        PointLineChart chart = open();

        List<String> days = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -6);
        for (int i = 0; i < 7; i++) {
            // Labels run from six days ago to today, in month.day form.
            days.add(new SimpleDateFormat("MM.dd").format(cal.getTime()));
            cal.add(Calendar.DATE, 1);
        }
        assertEquals(days, chart.getXAxes().get(0).getProps().get("categories"));
        // Series 0 counts every stream: 1 six days ago, 1 two days ago (the null state) and 3
        // today.
        assertEquals(Arrays.asList(1, 0, 0, 0, 1, 0, 3), series(chart, 0));
        assertEquals(Arrays.asList(1, 0, 0, 0, 0, 0, 1), series(chart, 1));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 1), series(chart, 2));
        // Series 3 gets stream 4 (null state) two days ago and stream 3 (R) today.
        assertEquals(Arrays.asList(0, 0, 0, 0, 1, 0, 1), series(chart, 3));
        // With a busiest day of 3, the interval is still 1.
        assertEquals(1L, chart.getYAxes().get(0).getProps().get("interval"));
    }

    @Test
    public void intervalIsAQuarterOfTheBusiestDay() {
        // Eleven streams fall on yesterday, at hours 1 through 11.
        for (int i = 0; i < 11; i++) {
            stream(100 + i, 1, 1 + i, "S");
        }
        // A quarter of 11 is 2 under integer division.
        assertEquals(2L, open().getYAxes().get(0).getProps().get("interval"));
    }
}
