/*
 * Builds a line chart of task counts for the last seven days, ending today, when a new form is
 * created. afterCreateNewData sets up the axes and four series, then asks getNumsBefore7Day for
 * the counts. That method queries t_iscx_datax_stream rows created in the window. countDailyNums
 * buckets each row by its "MM.dd" day and by state: S, F, everything else as O, plus ALL. The
 * buckets become four seven-element lists fed to the series, and the largest total sets the y-axis
 * interval.
 */
package kd.isc.iscx.formplugin.home;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class BoardPlugin extends AbstractFormPlugin {

    /**
     * Sizes the x-axis categories, the pre-seeded day buckets and each result list.
     */
    private static final int DAYS = 7;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PointLineChart pointLineChart = getControl("pointlinechartap");
        Axis yAxis = pointLineChart.createYAxis(ResManager.loadKDString("任务数(个)", "BoardPlugin_0", "isc-iscx-platform-formplugin"), AxisType.value);
        Axis xAxis = pointLineChart.createXAxis("", AxisType.category);
        setXAxisCategoryByDay(xAxis);

        LineSeries totalSeries = pointLineChart.createSeries(ResManager.loadKDString("总任务数", "BoardPlugin_1", "isc-iscx-platform-formplugin"));
        LineSeries successSeries = pointLineChart.createSeries(ResManager.loadKDString("成功数", "BoardPlugin_2", "isc-iscx-platform-formplugin"));
        LineSeries failSeries = pointLineChart.createSeries(ResManager.loadKDString("失败数", "BoardPlugin_3", "isc-iscx-platform-formplugin"));
        LineSeries otherSeries = pointLineChart.createSeries(ResManager.loadKDString("其他", "BoardPlugin_4", "isc-iscx-platform-formplugin"));
        // Only the failure series gets an explicit colour; the other three keep whatever colours
        // the chart assigns.
        setSeriesColor(failSeries, "#fb2323");

        // Each list is ordered oldest day first, the same order as the x-axis categories.
        Map<String, List<Object>> before7Day = getNumsBefore7Day();
        List<Object> totalNums = before7Day.get("ALL");
        totalSeries.setPropValue("data", totalNums);

        List<Object> successNums = before7Day.get("S");
        successSeries.setPropValue("data", successNums);


        List<Object> failNums = before7Day.get("F");
        failSeries.setPropValue("data", failNums);

        List<Object> otherNums = before7Day.get("O");
        otherSeries.setPropValue("data", otherNums);

        // Aims at about four gridlines by integer division, for example max 10 gives interval 2.
        // Below 4, including 0 when there are no tasks, the interval is 1 so it never becomes
        // zero.
        long max = getMax(totalNums);
        if (max < 4) {
            yAxis.setInterval(1);
        } else {
            yAxis.setInterval(max / 4);
        }
        Map<String, Object> yaMap = new HashMap<>(1);
        int[] yPadding = {0, 0, 20, 20};
        yaMap.put("padding", yPadding);
        yAxis.setPropValue("nameTextStyle", yaMap);

        pointLineChart.setLegendAlign(XAlign.right, YAlign.top);
        pointLineChart.setShowTooltip(true);
        pointLineChart.setMargin(Position.left, "70px");
        pointLineChart.refresh();
    }

    /**
     * Largest value after D.l conversion; returns 0 for an empty list, which is safe because
     * counts are never negative.
     */
    private long getMax(List<Object> list) {
        long max = 0;
        for (Object value : list) {
            max = Long.max(max, D.l(value));
        }
        return max;
    }


    /**
     * Writes itemStyle.normal.color and passes the same key path to addFuncPath.
     */
    private void setSeriesColor(Series dataSeries, String color) {
        Map<String, Object> dataStyle = setColorStyle(color);
        dataSeries.setPropValue("itemStyle", dataStyle);
        List<Object> list = new ArrayList<>(3);
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        dataSeries.addFuncPath(list);
    }

    private Map<String, Object> setColorStyle(String color) {
        Map<String, Object> itemStyle = new HashMap<>(1);
        Map<String, Object> normal = new HashMap<>(1);
        normal.put("color", color);
        itemStyle.put("normal", normal);
        return itemStyle;
    }


    /**
     * Returns lists keyed S, F, O and ALL. Each list has one count per day, in x-axis order, with
     * 0 for days or states that had no rows.
     */
    private Map<String, List<Object>> getNumsBefore7Day() {
        String sql = "select fcreatetime,fstate from t_iscx_datax_stream\n" +
                "where fcreatetime >= ? and fcreatetime < ? order by fcreatetime";
        List<Integer> typesDay = new ArrayList<>(2);
        typesDay.add(Types.TIMESTAMP);
        typesDay.add(Types.TIMESTAMP);
        List<Object> valuesDay = new ArrayList<>(2);
        Date initTime = getInitTime();
        long initMillis = initTime.getTime();
        // With today's midnight T, rows match from T minus six days inclusive up to T plus 24h
        // minus 1ms exclusive, which covers the seven days ending today.
        Timestamp startDate = D.t(initMillis - 6 * 24 * 60 * 60 * 1000L);
        Timestamp endDate = D.t(initMillis + 24 * 60 * 60 * 1000L - 1);
        valuesDay.add(startDate);
        valuesDay.add(endDate);

        Map<String, Map<String, Integer>> dailyNums = new LinkedHashMap<>();
        // one entry per day so that days without tasks still line up with the x axis
        for (int i = DAYS; i > 0; i--) {
            dailyNums.put(toDay(new Timestamp(initMillis - (i - 1) * 24 * 60 * 60 * 1000L)), new HashMap<>());
        }
        // The connection is closed in finally, so it is released even if the query or the counting
        // throws.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, valuesDay, typesDay);
            // Rows are consumed inside the try because the reader needs the connection to stay
            // open.
            countDailyNums(reader, dailyNums);
        } finally {
            DbUtil.close(cn, false);
        }

        Map<String, List<Object>> result = new HashMap<>();
        result.put("S", new ArrayList<>(DAYS));
        result.put("F", new ArrayList<>(DAYS));
        result.put("O", new ArrayList<>(DAYS));
        result.put("ALL", new ArrayList<>(DAYS));

        // The LinkedHashMap keeps insertion order, so values come out from oldest to newest day.
        for (Map<String, Integer> dayMap : dailyNums.values()) {
            Integer allnum = dayMap.get("ALL");
            Integer snum = dayMap.get("S");
            Integer fnum = dayMap.get("F");
            Integer onum = dayMap.get("O");

            List<Object> successList = result.get("S");
            successList.add(snum == null ? 0 : snum);

            List<Object> failList = result.get("F");
            failList.add(fnum == null ? 0 : fnum);

            List<Object> otherList = result.get("O");
            otherList.add(onum == null ? 0 : onum);

            List<Object> allList = result.get("ALL");
            allList.add(allnum == null ? 0 : allnum);
        }

        return result;
    }

    /**
     * Reads rows until read returns null. Each row adds one to its state bucket and one to ALL, so
     * per day ALL equals S plus F plus O.
     */
    private void countDailyNums(ObjectReader<DataRow> reader, Map<String, Map<String, Integer>> dailyNums) {
        DataRow data = reader.read();
        while (data != null) {
            String fstate = D.s(data.get("fstate"));
            Timestamp fcreatetime = D.t(data.get("fcreatetime"));

            String day = toDay(fcreatetime);

            // A new key is added only when a row's day was not pre-seeded. Such a bucket would
            // follow the seven seeded days and give each list an eighth entry.
            Map<String, Integer> stateMap = dailyNums.computeIfAbsent(day, new Function<String, Map<String, Integer>>() {
                @Override
                public Map<String, Integer> apply(String s) {
                    return new HashMap<>();
                }
            });

            // A null state or any value other than S or F is counted under O.
            if (!"S".equals(fstate) && !"F".equals(fstate)) {
                Integer count = stateMap.get("O");
                stateMap.put("O", increase(count));
            } else {
                Integer count = stateMap.get(fstate);
                stateMap.put(fstate, increase(count));
            }

            Integer count = stateMap.get("ALL");
            stateMap.put("ALL", increase(count));

            data = reader.read();
        }
    }


    /**
     * The key has no year, for example "03.05". That is unambiguous within a seven-day window.
     */
    private static String toDay(Timestamp fcreatetime) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
        return D.s(sdf.format(new Date(fcreatetime.getTime())));
    }

    /**
     * A null count means the first occurrence, so it yields 1.
     */
    private int increase(Integer i) {
        if (i == null) {
            return 1;
        }
        return i + 1;
    }

    /**
     * Labels run oldest first: i = 7 gives six days before today, and i = 1 gives today. This uses
     * the same "MM.dd" pattern as toDay so labels match the bucket keys.
     */
    private void setXAxisCategoryByDay(Axis xAxis) {
        setXAxisStyle(xAxis);

        Date initTime = getInitTime();

        List<String> data = new ArrayList<>(DAYS);
        for (int i = DAYS; i > 0; i--) {
            Date date = new Date(initTime.getTime() - (i-1) * 24 * 60 * 60 * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
            data.add(D.s(sdf.format(date)));
        }

        xAxis.setCategorys(data);
    }

    /**
     * Today's local midnight in the default time zone; both the query window and the axis labels
     * are derived from it.
     */
    private Date getInitTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }


    /**
     * The shadow axis pointer shades the whole category band under the cursor, and the negative
     * padding shifts the empty axis name.
     */
    private void setXAxisStyle(Axis xAxis) {
        xAxis.setPosition(Position.bottom);
        Map<String, Object> xaMap = new HashMap<>(1);
        int[] xPadding = {0, 0, -25, -35};
        xaMap.put("padding", xPadding);
        xAxis.setPropValue("nameGap", "5");
        xAxis.setPropValue("nameTextStyle", xaMap);

        Map<String, Object> axisPointer = new HashMap<>();
        Map<String, Object> shadowStyle = new HashMap<>();
        axisPointer.put("show", Boolean.TRUE);
        axisPointer.put("type", "shadow");
        shadowStyle.put("color", "rgba(150,150,150,0.3)");
        axisPointer.put("shadowStyle", shadowStyle);

        xAxis.setPropValue("axisPointer", axisPointer);
    }

}
