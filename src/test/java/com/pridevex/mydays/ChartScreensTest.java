package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ChartScreensTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    private static ChartView chart(Activity screen) {
        return find(screen.getWindow().getDecorView(), ChartView.class, null);
    }

    /** The chart's points as "yyyy-MM-dd" -> value. */
    private static Map<String, Float> points(ChartView chart) {
        Map<Calendar, Float> values = ReflectionHelpers.getField(chart, "valuesMap");
        Map<String, Float> byDay = new TreeMap<>();
        for (Map.Entry<Calendar, Float> e : values.entrySet()) {
            byDay.put(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(e.getKey().getTime()), e.getValue());
        }
        return byDay;
    }

    @Test
    public void listOpensBothChartsWhichDrawAndReset() {
        addRows("Eva", day(-3) + " !ba! 36.500", day(-2) + " !ba! 36.900", day(-2) + " !we! 60.0", day(-1) + " !we! 61.0");
        showlist list = HistoryListTest.openList("Eva");

        basal bmt = clickAndOpen(list, R.id.showbasalchart);
        ChartView chart = chart(bmt);
        assertEquals(Map.of(day(-3), 97.7f, day(-2), 98.42f), points(chart));
        chart.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
        shadowOf(bmt).clickMenuItem(basal.ONE_ID);
        Intent again = started();
        assertEquals(basal.class.getName(), again.getComponent().getClassName());
        assertEquals("Eva", again.getStringExtra("db_table"));
        assertTrue(bmt.isFinishing());

        weight kg = clickAndOpen(list, R.id.showweightchart);
        chart = chart(kg);
        assertEquals(Map.of(day(-2), 132.3f, day(-1), 134.5f), points(chart));
        chart.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void chartsAndListShowCelsiusAndKgOrFahrenheitAndLbsAsSet() {
        for (String user : new String[]{"Metric", "Imperial"}) {
            addRows(user, day(-3) + " !ba! 36.500", day(-2) + " !we! 70.0", day(-1) + " !we! 73.0");
        }
        DBHelper db = db("Metric");
        db.SaveFahrenheit("0");
        db.SaveWeightLbs("0");
        db.close();

        showlist list = HistoryListTest.openList("Metric");
        assertTrue(text(list, R.id.output).contains(day(-3) + "  Basal temp. 36.50c\n"));
        assertTrue(text(list, R.id.output).contains(day(-1) + "  Weight 73.0kg\n"));
        ChartView bmt = chart(clickAndOpen(list, R.id.showbasalchart));
        assertEquals("c", bmt.unitsLabel);
        assertEquals(36f, bmt.basevalue, 0f);
        assertEquals(Map.of(day(-3), 36.5f), points(bmt));
        ChartView kg = chart(clickAndOpen(list, R.id.showweightchart));
        assertEquals("Kg", kg.unitsLabel);
        assertEquals(71f, kg.basevalue, 0f);
        assertEquals(Map.of(day(-2), 70f, day(-1), 73f), points(kg));

        list = HistoryListTest.openList("Imperial");
        assertTrue(text(list, R.id.output).contains(day(-1) + "  Weight 160.9lbs\n"));
        bmt = chart(clickAndOpen(list, R.id.showbasalchart));
        assertEquals("F", bmt.unitsLabel);
        assertEquals(97f, bmt.basevalue, 0f);
        ChartView lbs = chart(clickAndOpen(list, R.id.showweightchart));
        assertEquals("Lbs", lbs.unitsLabel);
        assertEquals(157f, lbs.basevalue, 0f);
        assertEquals(Map.of(day(-2), 154.3f, day(-1), 160.9f), points(lbs));
    }

    @Test
    public void weightChartLabelsEachGridLineWithItsOwnValue() {
        addRows("Gina", day(-2) + " !we! 60.0", day(-1) + " !we! 72.5");
        DBHelper db = db("Gina");
        db.SaveWeightLbs("0");
        db.close();
        ChartView chart = chart(clickAndOpen(HistoryListTest.openList("Gina"), R.id.showweightchart));

        // each value label as {value, y of its grid line}
        List<float[]> labels = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.endsWith("Kg")) labels.add(new float[]{Float.parseFloat(text.replace("Kg", "")), y + paint.getTextSize() / 3});
                super.drawText(text, x, y, paint);
            }
        });
        float max = ReflectionHelpers.getField(chart, "maxvalue");
        float min = ReflectionHelpers.getField(chart, "minvalue");
        assertFalse(labels.isEmpty());
        for (float[] label : labels) {
            assertEquals(label[0], max - label[1] * (max - min) / chart.getHeight(), 0.1f);
        }
    }
}
