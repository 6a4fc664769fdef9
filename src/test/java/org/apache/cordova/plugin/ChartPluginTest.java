/*
 * Drives the chart plugin through AppHost as the page would, and checks the chart view laid over
 * the web page. setUp launches a host, lays the chart over the lower half of the page and loads
 * three daily rows, so every test starts from that state. Calls go through exec, and everything
 * the app answers or sends to the page builds up in fromApp for received to search. drawn()
 * replays the chart's draw onto a recording Canvas, so tests can assert on the kind of drawing,
 * its text and its colour.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenvotro.mtsplus.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartPluginTest {
    /**
     * Three rows, oldest first. The last close, 70500, is below the 71000 before it, and the tests
     * expect that last close in ff1976d2.
     */
    private static final String ROWS = "[[{\"date\":\"20240102\",\"close\":70000,\"volume\":10},"
            + "{\"date\":\"20240103\",\"close\":71000,\"volume\":30},{\"date\":\"20240104\",\"close\":70500,\"volume\":20}]]";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    /**
     * Counts exec calls in this test to build the callback id of each call.
     */
    private int calls;
    /**
     * Holds everything the app has answered or sent to the page so far. Both exec and received
     * append to it, so a later search still finds earlier text.
     */
    private final StringBuilder fromApp = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        // Each test launches its own host on a new folder from the temporary folder rule.
        host = AppHost.launch(folder.newFolder("update-root"));
        // The arguments act as x, y, width and height as fractions of the page. The first test
        // checks that the width equals the page width and that the height and top margin are each
        // half the page height.
        exec("loadChartLayout", "[0, 0.5, 1, 0.5]");
        exec("updateOutputData", ROWS);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** one call from the page; returns its callback id */
    private String exec(String action, String args) {
        fromApp.append(host.exec("ChartPlugin", action, args));
        // Pre-increment, so the first call of a test is named ChartPlugin1, the second
        // ChartPlugin2, and so on.
        return "ChartPlugin" + ++calls;
    }

    /** whether what the app sent the page so far holds text */
    private boolean received(String text) {
        // Polls before searching, so each check also picks up what the app sent since the last
        // one. The match is a plain substring search over all text gathered so far.
        return fromApp.append(host.poll()).indexOf(text) >= 0;
    }

    private void waitForAnswer(String id) {
        // Waits for an S01 answer for that id. The trailing space keeps ChartPlugin1 from matching
        // ChartPlugin12.
        AppHost.waitFor(() -> received("S01 " + id + " "));
    }

    private RelativeLayout layer() {
        ViewGroup content = host.app.findViewById(android.R.id.content);
        // The chart layer must be the topmost child of the content view and hold only the chart
        // view. Anything else returns null, which tests use to see that the layer was removed or
        // sent behind.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof RelativeLayout && ((RelativeLayout) last).getChildCount() == 1
                && ((RelativeLayout) last).getChildAt(0).getClass().getName().endsWith("ChartView") ? (RelativeLayout) last : null;
    }

    /** what the chart draws, one entry a call: kind, its text if any, its colour */
    private List<String> drawn() {
        List<String> calls = new ArrayList<>();
        // Only paths, lines, rects and text are recorded, each with the paint colour in hex, alpha
        // first. Other Canvas calls leave no entry.
        Canvas canvas = new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                calls.add("path " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                calls.add("line " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                calls.add("rect " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                calls.add("text " + text + " " + Integer.toHexString(paint.getColor()));
            }
        };
        // Throws NullPointerException when no chart layer is on top.
        layer().getChildAt(0).draw(canvas);
        return calls;
    }

    @Test
    public void loadsAndShowsTheChartOverThePageWithItsData() {
        View chart = layer().getChildAt(0);
        View page = (View) host.webView().getParent();
        assertTrue(page.getWidth() > 0);
        assertEquals(page.getWidth(), chart.getWidth());
        // For example, on a page 800 high the chart is 400 high and starts 400 down.
        assertEquals(page.getHeight() / 2, chart.getHeight());
        assertEquals(page.getHeight() / 2, ((RelativeLayout.LayoutParams) chart.getLayoutParams()).topMargin);
        List<String> drawn = drawn();
        // ff1e5aa8 is the path colour before any setLineColor call.
        assertTrue(drawn.contains("path ff1e5aa8"));
        assertTrue(drawn.contains("text 70500 ff1976d2"));
    }

    @Test
    public void realDataUpdatesTheLastRowOrAddsOneAndIsAnswered() {
        // Same date as the last row, so 72000 replaces 70500. Being above the previous 71000, it
        // is drawn in ffd32f2f.
        waitForAnswer(exec("updateRealData", "[{\"date\":\"20240104\",\"close\":72000}]"));
        assertTrue(drawn().contains("text 72000 ffd32f2f"));
        // A new date adds a fourth row. 71900 is below 72000, so it is back to ff1976d2.
        waitForAnswer(exec("updateRealData", "[{\"date\":\"20240105\",\"close\":71900}]"));
        assertTrue(drawn().contains("text 71900 ff1976d2"));
        // A row without a date. Its missing answer is only checked after a later call has been
        // answered, so the app has had time to send one.
        String bad = exec("updateRealData", "[{\"close\":1}]");
        waitForAnswer(exec("updateRealData", "[{\"date\":\"20240105\",\"close\":71800}]"));
        assertFalse(received(bad + " "));
        // 71800 replaces 71900 on the same date, which shows the dateless row did not become the
        // last row.
        assertTrue(drawn().contains("text 71800 ff1976d2"));
    }

    @Test
    public void coloursAndSettingsChangeWhatIsDrawn() {
        exec("setLineColor", "[\"#00ff00\"]");
        exec("setChartColorInfos", "[{\"base\":\"#123456\",\"down\":\"#654321\"}]");
        exec("setStandardValue", "[69000]");
        exec("setIsBaseLine", "[\"1\"]");
        exec("setAddIndicaBlock", "[\"volume\"]");
        exec("setPeriod", "[\"D\"]");
        exec("setSyncPeriodValueToChart", "[\"1\"]");
        List<String> drawn = drawn();
        assertTrue(drawn.contains("path ff00ff00"));
        assertTrue(drawn.contains("line ff123456"));
        // With a standard value of 69000, 70500 is drawn in ffd32f2f even though it is still below
        // the previous 71000.
        assertTrue(drawn.contains("text 70500 ffd32f2f"));
        assertTrue(drawn.contains("text volume ff424242"));
        // One volume rect per row: three rows give three rects in ff78909c.
        assertEquals(3, drawn.stream().filter(call -> call.equals("rect ff78909c")).count());
        assertTrue(drawn.contains("text 1D ff424242"));
        exec("setViewDataCount", "[2]");
        exec("setShowCrossLine", "[true]");
        View chart = layer().getChildAt(0);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // With two rows in view, 20240103 and 20240104, the touch at x 0 lands on 20240103, and
        // only two rects are drawn.
        assertEquals(2, drawn().stream().filter(call -> call.startsWith("rect ")).count());
        assertTrue(drawn().contains("text 20240103 71000 ff616161"));

        // The save happens before the volume block is removed and the line turned blue. Loading it
        // brings both back.
        exec("setSaveChart", "[\"mine\"]");
        exec("setDeleteIndicaBlock", "[\"volume\"]");
        exec("setLineColor", "[\"#0000ff\"]");
        assertFalse(drawn().contains("text volume ff424242"));
        exec("setLoadChart", "[\"mine\"]");
        drawn = drawn();
        assertTrue(drawn.contains("text volume ff424242"));
        assertTrue(drawn.contains("path ff00ff00"));
    }

    @Test
    public void comparisonSeriesGoToThePageAndAreChosenFromIt() {
        // The arguments are code, display name and values.
        exec("setCompareData", "[\"KOSPI\", \"Kospi\", [2500, 2510, 2490]]");
        exec("setCompareData", "[\"000660\", \"Hynix\", [100, 120, 130]]");
        // Marks only 000660 as chosen. The list below shows it checked and the other series
        // unchecked.
        exec("setCompareArrayFromPopup", "[[\"000660\"]]");
        // The argument names the page function that the app calls with the list. The list comes in
        // the order the series were added.
        exec("getComparePopupData", "[\"ChartManager.onCompare\"]");
        assertTrue(received("ChartManager.onCompare([{\"code\":\"KOSPI\",\"name\":\"Kospi\",\"checked\":false},"
                + "{\"code\":\"000660\",\"name\":\"Hynix\",\"checked\":true}]);"));
        List<String> drawn = drawn();
        // Only the chosen series has its name drawn, in ff9c27b0.
        assertTrue(drawn.contains("text Hynix ff9c27b0"));
        assertFalse(drawn.contains("text Kospi ff9c27b0"));
    }

    @Test
    public void hidesShowsBringsToFrontAndDestroys() {
        exec("hideChart", "[]");
        assertEquals(View.GONE, layer().getVisibility());
        exec("showChart", "[]");
        assertEquals(View.VISIBLE, layer().getVisibility());
        // With "1" the chart layer stops being the topmost child of the content view. With "0" it
        // is back on top.
        exec("bringToFront", "[\"1\"]");
        assertEquals(null, layer());
        exec("bringToFront", "[\"0\"]");
        RelativeLayout layer = layer();
        exec("destroy", "[]");
        // destroy detaches the layer, yet a new layout still draws the close 70500, so the data
        // outlives it. After destroyAll a new layout draws no path at all.
        assertEquals(null, layer.getParent());
        exec("loadChartLayout", "[0, 0, 1, 1]");
        assertTrue(drawn().contains("text 70500 ff1976d2"));
        exec("destroyAll", "[]");
        assertEquals(null, layer());
        exec("loadChartLayout", "[0, 0, 1, 1]");
        assertFalse(drawn().stream().anyMatch(call -> call.startsWith("path ")));
    }
}
