/*
 * Keeps the chart's data and settings in fields guarded by the manager's own monitor, so actions
 * arriving on any thread and the drawing on the UI thread each see whole updates. Data and setting
 * actions change those fields under the lock and then call redraw, which only asks the view to
 * draw again; the view reads everything under the same lock in onDraw. Work on views is posted
 * with runOnUiThread and runs after the action returns. loadChartLayout has to run first: until it
 * has run, or after destroy, setChartSize, showChart, hideChart and destroy do nothing. Data set
 * in the meantime is kept and drawn once a view exists.
 */
package com.zenvotro.mtsplus.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CordovaApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native chart that the page lays over itself through ChartPlugin: one view in a full-screen layer added to the
 * activity's content. It holds what the actions give and draws it as lines: the price rows the page queried
 * (updateOutputData: [[{"date":..., "close":..., other fields}]]) and their real-time ticks (updateRealData:
 * [{"date":..., "close":...}], the same date replaces the last row), the user's accrued graph (setAccrueName [name],
 * setAccrueData [[values]], setVisibleUserGraph [flag]), comparison series (setCompareData [code, name, [values]],
 * chosen by setCompareArrayFromPopup [[codes]] or openDlg [title]; getComparePopupData [js function] hands them to
 * the page), the market series (setMarketCategory [name], setMarketData [[values]]), indicator blocks (panels below
 * the price that plot one field of the rows as bars: setAddIndicaBlock/setDeleteIndicaBlock [field]), the base value
 * (setStandardValue [value], setIsBaseLine [flag]), the cross line shown on touch (setShowCrossLine [flag]), colours
 * (setLineColor [color], setChartColorInfos [{key: color}]), the rows shown (setViewDataCount [n], 0 for all), the
 * period in the caption (setPeriod [unit], setSyncPeriodValueToChart [value]). Settings are saved and loaded under a
 * name (setSaveChart/setLoadChart [name]). Placement is by fractions of the page's area: [x, y, width, height].
 * Flags are "1" or true. Price and base value share one scale; every other series is drawn on its own.
 */
public class ChartManager {
    /**
     * Parallel to COLOR_IDS: the key at index i takes its default from the resource at the same
     * index, so both arrays must change together. These keys are also the only ones that
     * setChartColorInfos reads and setLoadChart restores.
     */
    private static final String[] COLOR_KEYS = {"background", "grid", "text", "line", "base", "cross", "accrue",
            "market", "compare", "block", "up", "down"};
    private static final int[] COLOR_IDS = {R.color.chart_background, R.color.chart_grid, R.color.chart_text,
            R.color.chart_line, R.color.chart_base, R.color.chart_cross, R.color.chart_accrue, R.color.chart_market,
            R.color.chart_compare, R.color.chart_block, R.color.chart_up, R.color.chart_down};

    private final CordovaApp app;
    private final CordovaWebView webView;
    private RelativeLayout chartLayout;
    /**
     * Volatile because redraw reads it on the caller's thread while the UI thread creates and
     * clears it.
     */
    private volatile ChartView chartView;

    /**
     * Price rows in time order, the last one the newest, which updateRealData replaces or extends.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    private String accrueName = "";
    private double[] accrue = new double[0];
    private boolean userGraphVisible = true;
    /**
     * Comparison series by code, in first-insertion order, which is the order of the dialog and of
     * the popup data. Every code in shownCompares is a key here: codes enter it only after a put
     * or a containsKey check, and both are cleared together.
     */
    private final Map<String, Series> compares = new LinkedHashMap<>();
    private final Set<String> shownCompares = new LinkedHashSet<>();
    private Series market = new Series("", new double[0]);
    private final Map<String, Integer> colors = new HashMap<>();
    /**
     * Field names of the indicator panels, top to bottom. setAddIndicaBlock keeps the list free of
     * duplicates.
     */
    private List<String> blocks = new ArrayList<>();
    /**
     * NaN means no base value. A missing or non-numeric argument to setStandardValue sets NaN
     * again, since optDouble gives NaN.
     */
    private double standardValue = Double.NaN;
    private boolean baseLine;
    private boolean crossLine;
    /**
     * -1 until a touch, so no cross is drawn; onTouchEvent sets it to the finger's x.
     */
    private float crossX = -1;
    /**
     * 0 or less shows every row; n above 0 keeps the last n.
     */
    private int viewDataCount;
    private String period = "";
    private String periodValue = "";

    private static class Series {
        final String name;
        final double[] values;

        Series(String name, double[] values) {
            this.name = name;
            this.values = values;
        }
    }

    public ChartManager(CordovaApp app, CordovaWebView webView) {
        this.app = app;
        this.webView = webView;
        resetColors();
    }

    private void resetColors() {
        for (int i = 0; i < COLOR_KEYS.length; i++) {
            colors.put(COLOR_KEYS[i], app.getResources().getColor(COLOR_IDS[i], null));
        }
    }

    /**
     * Reads only args[0]. "1", "true" in any case, or a JSON true (which optString renders as
     * "true") count as true; a missing value or anything else is false.
     */
    private static boolean flag(JSONArray args) {
        String value = args.optString(0);
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /**
     * A null array gives an empty series; entries that are not numbers become NaN.
     */
    private static double[] values(JSONArray array) {
        double[] values = new double[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optDouble(i);
        }
        return values;
    }

    private void redraw() {
        // Copied once so that destroy clearing the field between the check and the call cannot
        // break it. postInvalidate may be called from any thread.
        ChartView view = chartView;
        if (view != null) {
            view.postInvalidate();
        }
    }

    /** x, y, width, height as fractions of the page's area: the web view's container, which the chart layer fills */
    private RelativeLayout.LayoutParams placement(JSONArray rates) {
        // Example: a 1080 by 1920 page and [0, 0.5, 1, 0.5] give a 1080 by 960 view with margins 0
        // and 960. Before the page is laid out its size is 0, and so is the chart's.
        View page = (View) webView.getView().getParent();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (page.getWidth() * rates.optDouble(2)), (int) (page.getHeight() * rates.optDouble(3)));
        params.leftMargin = (int) (page.getWidth() * rates.optDouble(0));
        params.topMargin = (int) (page.getHeight() * rates.optDouble(1));
        return params;
    }

    public void loadChartLayout(final JSONArray args) {
        app.runOnUiThread(() -> {
            if (chartLayout == null) {
                chartView = new ChartView(app);
                chartLayout = new RelativeLayout(app);
                chartLayout.addView(chartView);
                app.addContentView(chartLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            chartView.setLayoutParams(placement(args));
            chartLayout.setVisibility(View.VISIBLE);
        });
    }

    public void setChartSize(final JSONArray args) {
        app.runOnUiThread(() -> {
            if (chartView != null) {
                chartView.setLayoutParams(placement(args));
            }
        });
    }

    /** "1" or true puts the page in front, anything else the chart */
    public void bringToFront(JSONArray args) {
        // Read on the caller's thread. Before loadChartLayout, choosing the chart finds no layer
        // and does nothing.
        final boolean page = flag(args);
        app.runOnUiThread(() -> {
            View front = page ? webView.getView() : chartLayout;
            if (front != null) {
                front.bringToFront();
                front.getParent().requestLayout();
            }
        });
    }

    public void showChart(JSONArray args) {
        setVisibility(View.VISIBLE);
    }

    public void hideChart(JSONArray args) {
        setVisibility(View.GONE);
    }

    private void setVisibility(final int visibility) {
        app.runOnUiThread(() -> {
            if (chartLayout != null) {
                chartLayout.setVisibility(visibility);
            }
        });
    }

    /** removes the chart from the screen; the data stays for the next loadChartLayout */
    public void destroy(JSONArray args) {
        app.runOnUiThread(() -> {
            if (chartLayout != null) {
                ((ViewGroup) chartLayout.getParent()).removeView(chartLayout);
                chartLayout = null;
                chartView = null;
            }
        });
    }

    /** removes the chart and drops all it holds */
    public void destroyAll(JSONArray args) {
        // destroy only posts its work, so the reset below, which takes the lock at once, may
        // finish before the view is removed. setDataClear takes the same monitor again, which Java
        // allows on one thread.
        destroy(args);
        synchronized (this) {
            setDataClear(args);
            compares.clear();
            shownCompares.clear();
            blocks.clear();
            accrueName = "";
            market = new Series("", new double[0]);
            standardValue = Double.NaN;
            baseLine = false;
            crossLine = false;
            userGraphVisible = true;
            viewDataCount = 0;
            period = "";
            periodValue = "";
            resetColors();
        }
    }

    public synchronized void updateOutputData(JSONArray args) {
        // Replaces every row. Entries that are not objects are skipped, and a missing args[0]
        // leaves no rows.
        rows.clear();
        JSONArray data = args.optJSONArray(0);
        for (int i = 0; data != null && i < data.length(); i++) {
            if (data.optJSONObject(i) != null) {
                rows.add(data.optJSONObject(i));
            }
        }
        redraw();
    }

    public void updateRealData(JSONArray args) throws JSONException {
        // getJSONObject and getString throw JSONException on a missing tick or date before the
        // lock is taken, so a refused tick leaves the rows unchanged.
        JSONObject tick = args.getJSONObject(0);
        String date = tick.getString("date");
        tick.getDouble("close"); // a tick without a price is refused as one without a date is
        synchronized (this) {
            int last = rows.size() - 1;
            // A tick with the last row's date replaces that row whole, so fields other than date
            // and close are lost. Any other date is appended, even an older one.
            if (last >= 0 && rows.get(last).optString("date").equals(date)) {
                rows.set(last, tick);
            } else {
                rows.add(tick);
            }
        }
        redraw();
    }

    public synchronized void setDataClear(JSONArray args) {
        // Only values are emptied. Comparison codes and names, the selection, the market name and
        // all settings stay, so the series reappear once new values arrive.
        rows.clear();
        accrue = new double[0];
        for (Map.Entry<String, Series> entry : compares.entrySet()) {
            entry.setValue(new Series(entry.getValue().name, new double[0]));
        }
        market = new Series(market.name, new double[0]);
        redraw();
    }

    public synchronized void setViewDataCount(JSONArray args) {
        viewDataCount = args.optInt(0);
        redraw();
    }

    public synchronized void setAccrueName(JSONArray args) {
        accrueName = args.optString(0);
        redraw();
    }

    public synchronized void setAccrueData(JSONArray args) {
        accrue = values(args.optJSONArray(0));
        redraw();
    }

    public synchronized void setVisibleUserGraph(JSONArray args) {
        userGraphVisible = flag(args);
        redraw();
    }

    public synchronized void setCompareData(JSONArray args) {
        String code = args.optString(0);
        // Putting an existing code replaces its series but keeps its place in the order. The code
        // is also shown, whatever the earlier selection was.
        compares.put(code, new Series(args.optString(1), values(args.optJSONArray(2))));
        shownCompares.add(code);
        redraw();
    }

    public synchronized void setCompareArrayFromPopup(JSONArray args) {
        // The list replaces the selection. Codes with no series from setCompareData are skipped,
        // and the shown order follows the list.
        shownCompares.clear();
        JSONArray codes = args.optJSONArray(0);
        for (int i = 0; codes != null && i < codes.length(); i++) {
            if (compares.containsKey(codes.optString(i))) {
                shownCompares.add(codes.optString(i));
            }
        }
        redraw();
    }

    /** sends the page's function (args[0]) the comparison series as [{code, name, checked}] */
    public void getComparePopupData(JSONArray args) {
        // Built under the lock and sent after it. Example: args[0] "f" and one series give
        // f([{"code":"A","name":"B","checked":true}]), with the list as a JSON literal.
        JSONArray list = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, Series> entry : compares.entrySet()) {
                JSONObject item = new JSONObject();
                try {
                    item.put("code", entry.getKey()).put("name", entry.getValue().name)
                            .put("checked", shownCompares.contains(entry.getKey()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.put(item);
            }
        }
        webView.sendJavascript(args.optString(0) + "(" + list + ");");
    }

    /** the native choice of comparison series, titled args[0] */
    public void openDlg(JSONArray args) {
        final String title = args.optString(0);
        app.runOnUiThread(() -> {
            // A snapshot taken under the lock on the UI thread. The dialog edits only this copy,
            // so nothing changes until OK is pressed.
            final String[] codes;
            final boolean[] checked;
            String[] names;
            synchronized (this) {
                codes = compares.keySet().toArray(new String[0]);
                names = new String[codes.length];
                checked = new boolean[codes.length];
                for (int i = 0; i < codes.length; i++) {
                    names[i] = compares.get(codes[i]).name;
                    checked[i] = shownCompares.contains(codes[i]);
                }
            }
            // Ticking an item changes checked in place. OK passes the checked codes to
            // setCompareArrayFromPopup, which drops any code gone since the snapshot; cancel keeps
            // the current selection.
            new AlertDialog.Builder(app).setTitle(title)
                    .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        JSONArray chosen = new JSONArray();
                        for (int i = 0; i < codes.length; i++) {
                            if (checked[i]) {
                                chosen.put(codes[i]);
                            }
                        }
                        setCompareArrayFromPopup(new JSONArray().put(chosen));
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    public synchronized void setMarketCategory(JSONArray args) {
        market = new Series(args.optString(0), market.values);
        redraw();
    }

    public synchronized void setMarketData(JSONArray args) {
        market = new Series(market.name, values(args.optJSONArray(0)));
        redraw();
    }

    public synchronized void setAddIndicaBlock(JSONArray args) {
        // Each panel takes an equal share of the space below the price area, which shrinks to
        // 3/(3+n) of the height: with one panel, a 600-pixel view leaves 450 for the price and 150
        // for the panel.
        if (!blocks.contains(args.optString(0))) {
            blocks.add(args.optString(0));
        }
        redraw();
    }

    public synchronized void setDeleteIndicaBlock(JSONArray args) {
        blocks.remove(args.optString(0));
        redraw();
    }

    public synchronized void setStandardValue(JSONArray args) {
        // Besides the base line, which also needs setIsBaseLine, a value set here becomes the
        // reference for the up or down colour of the last price.
        standardValue = args.optDouble(0);
        redraw();
    }

    public synchronized void setIsBaseLine(JSONArray args) {
        baseLine = flag(args);
        redraw();
    }

    public synchronized void setShowCrossLine(JSONArray args) {
        crossLine = flag(args);
        // Reset so that switching the cross line on shows no cross until the next touch.
        crossX = -1;
        redraw();
    }

    public synchronized void setLineColor(JSONArray args) {
        // Color.parseColor throws IllegalArgumentException for text it cannot read, leaving the
        // colour unchanged and passing the exception to the caller.
        colors.put("line", Color.parseColor(args.optString(0)));
        redraw();
    }

    public synchronized void setChartColorInfos(JSONArray args) {
        JSONObject infos = args.optJSONObject(0);
        // Only COLOR_KEYS are read and other keys are ignored. A colour that fails to parse throws
        // after the earlier keys have already changed.
        for (int i = 0; infos != null && i < COLOR_KEYS.length; i++) {
            if (infos.has(COLOR_KEYS[i])) {
                colors.put(COLOR_KEYS[i], Color.parseColor(infos.optString(COLOR_KEYS[i])));
            }
        }
        redraw();
    }

    public synchronized void setPeriod(JSONArray args) {
        period = args.optString(0);
        redraw();
    }

    public synchronized void setSyncPeriodValueToChart(JSONArray args) {
        periodValue = args.optString(0);
        redraw();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("chart", Context.MODE_PRIVATE);
    }

    /** keeps the settings (not the data) under the name args[0] */
    public synchronized void setSaveChart(JSONArray args) {
        try {
            // Data, comparisons, the base value and the accrue name are not saved. Colours are
            // stored as ints, the form setLoadChart reads back.
            JSONObject saved = new JSONObject().put("period", period).put("periodValue", periodValue)
                    .put("viewDataCount", viewDataCount).put("blocks", new JSONArray(blocks))
                    .put("colors", new JSONObject(colors)).put("crossLine", crossLine).put("baseLine", baseLine)
                    .put("userGraph", userGraphVisible);
            prefs().edit().putString(args.optString(0), saved.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** restores the settings saved under the name args[0], if any */
    public synchronized void setLoadChart(JSONArray args) {
        try {
            // An unknown name yields "{}", which returns at once without a redraw.
            JSONObject saved = new JSONObject(prefs().getString(args.optString(0), "{}"));
            if (saved.length() == 0) {
                return;
            }
            // Fields are set in this order. If an entry lacks a key, including any colour key, a
            // get call throws JSONException; the fields set before it keep their new values, and
            // the redraw still runs.
            period = saved.getString("period");
            periodValue = saved.getString("periodValue");
            viewDataCount = saved.getInt("viewDataCount");
            blocks = new ArrayList<>();
            JSONArray savedBlocks = saved.getJSONArray("blocks");
            for (int i = 0; i < savedBlocks.length(); i++) {
                blocks.add(savedBlocks.getString(i));
            }
            JSONObject savedColors = saved.getJSONObject("colors");
            for (String key : COLOR_KEYS) {
                colors.put(key, savedColors.getInt(key));
            }
            crossLine = saved.getBoolean("crossLine");
            baseLine = saved.getBoolean("baseLine");
            userGraphVisible = saved.getBoolean("userGraph");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        redraw();
    }

    public void toast(JSONArray args) {
        final String text = args.optString(0);
        app.runOnUiThread(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * Reads the manager's fields directly, always under the manager's monitor, in onDraw and
     * onTouchEvent.
     */
    private class ChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChartView(Context context) {
            super(context);
            // 12 scaled pixels converted to pixels, so the text follows the user's font size
            // setting.
            paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            synchronized (ChartManager.this) {
                // Returning false while the cross line is off leaves the touch to other views.
                // Returning true keeps the rest of the gesture coming here, so the cross follows
                // the finger and stays where it was lifted.
                if (!crossLine) {
                    return false;
                }
                crossX = event.getX();
            }
            invalidate();
            return true;
        }

        private float x(int index, int count) {
            // Spreads indexes evenly from 0 to width-1, and a single point is centred. Example:
            // width 101, count 5 and index 2 give 2*100/4 = 50.
            return count < 2 ? getWidth() / 2f : index * (getWidth() - 1f) / (count - 1);
        }

        private float y(double value, double min, double max, float top, float bottom) {
            // Maps min to bottom and max to top; a flat range is drawn in the middle. Example: min
            // 10, max 20, top 0, bottom 300 and value 15 give 150.
            return max == min ? (top + bottom) / 2 : (float) (bottom - (value - min) / (max - min) * (bottom - top));
        }

        /** the last count values of a series, right-aligned; on its own scale unless min and max are given */
        private void drawLine(Canvas canvas, double[] values, int count, double min, double max, float bottom,
                              int color) {
            // A longer series is cut to its last count values, and a shorter one fills the right
            // end of the slots: count 5 and 3 values use slots 2, 3 and 4. With no rows nothing is
            // drawn.
            int shown = Math.min(count, values.length);
            if (shown == 0) {
                return;
            }
            double[] tail = Arrays.copyOfRange(values, values.length - shown, values.length);
            // A NaN min asks for the series' own scale; the price line passes the shared min and
            // max instead.
            if (Double.isNaN(min)) {
                min = Arrays.stream(tail).min().getAsDouble();
                max = Arrays.stream(tail).max().getAsDouble();
            }
            Path path = new Path();
            for (int i = 0; i < shown; i++) {
                float px = x(count - shown + i, count);
                float py = y(tail[i], min, max, 0, bottom);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            synchronized (ChartManager.this) {
                drawChart(canvas, getWidth(), getHeight());
            }
        }

        private void drawChart(Canvas canvas, float width, float height) {
            canvas.drawColor(colors.get("background"));
            // Example: 100 rows and viewDataCount 30 give from 70, so rows 70 to 99 are shown.
            int from = viewDataCount > 0 ? Math.max(0, rows.size() - viewDataCount) : 0;
            List<JSONObject> shown = rows.subList(from, rows.size());
            int count = shown.size();
            float bottom = height * 3 / (3 + blocks.size());
            double[] closes = new double[count];
            for (int i = 0; i < count; i++) {
                closes[i] = shown.get(i).optDouble("close");
            }
            double min = Arrays.stream(closes).min().orElse(0);
            double max = Arrays.stream(closes).max().orElse(0);
            // The base value widens the shared scale so that its line stays inside the price area.
            // Example: closes 100 to 110 and base 95 give a range of 95 to 110.
            boolean base = baseLine && !Double.isNaN(standardValue);
            if (base) {
                min = Math.min(min, standardValue);
                max = Math.max(max, standardValue);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors.get("grid"));
            for (int i = 0; i <= 4; i++) {
                canvas.drawLine(0, bottom * i / 4, width, bottom * i / 4, paint);
            }
            if (base) {
                paint.setColor(colors.get("base"));
                float by = y(standardValue, min, max, 0, bottom);
                canvas.drawLine(0, by, width, by, paint);
            }
            List<String> legend = new ArrayList<>();
            List<Integer> legendColors = new ArrayList<>();
            // The caption is periodValue followed by period with no space between. Empty legend
            // entries are skipped below, so they leave no gap.
            legend.add(periodValue + period);
            legendColors.add(colors.get("text"));
            // The user-graph flag hides only the accrued graph. Market and comparisons are always
            // drawn, with drawLine returning early when a series has no values. All of them come
            // before the price, so the price line lies on top.
            if (userGraphVisible) {
                drawLine(canvas, accrue, count, Double.NaN, Double.NaN, bottom, colors.get("accrue"));
                legend.add(accrueName);
                legendColors.add(colors.get("accrue"));
            }
            drawLine(canvas, market.values, count, Double.NaN, Double.NaN, bottom, colors.get("market"));
            legend.add(market.name);
            legendColors.add(colors.get("market"));
            for (String code : shownCompares) {
                drawLine(canvas, compares.get(code).values, count, Double.NaN, Double.NaN, bottom, colors.get("compare"));
                legend.add(compares.get(code).name);
                legendColors.add(colors.get("compare"));
            }
            drawLine(canvas, closes, count, min, max, bottom, colors.get("line"));
            paint.setStyle(Paint.Style.FILL);
            float lineHeight = paint.getTextSize() * 1.2f;
            float textY = lineHeight;
            for (int i = 0; i < legend.size(); i++) {
                if (!legend.get(i).isEmpty()) {
                    paint.setColor(legendColors.get(i));
                    canvas.drawText(legend.get(i), 4, textY, paint);
                    textY += lineHeight;
                }
            }
            if (count > 0) {
                double last = closes[count - 1];
                // The last close is compared with the base value when one is set, even with the
                // base line off, and otherwise with the previous close. A single row compares with
                // itself and counts as up.
                double reference = !Double.isNaN(standardValue) ? standardValue : count > 1 ? closes[count - 2] : last;
                paint.setColor(colors.get(last >= reference ? "up" : "down"));
                // The label is the row's close as given, not the parsed number. Its top bound of
                // lineHeight keeps the text from being cut at the top edge.
                String text = shown.get(count - 1).optString("close");
                canvas.drawText(text, width - paint.measureText(text) - 4, y(last, min, max, lineHeight, bottom), paint);
            }
            // Dividing by at least 1 means no blocks cause no division by zero, and the loop below
            // then draws nothing.
            float blockHeight = (height - bottom) / Math.max(1, blocks.size());
            for (int b = 0; b < blocks.size(); b++) {
                float top = bottom + b * blockHeight;
                paint.setColor(colors.get("grid"));
                canvas.drawLine(0, top, width, top, paint);
                // The panel scale starts at 0, so missing values count as 0, and bars are drawn
                // only when the panel's largest value is above 0.
                double blockMax = 0;
                for (JSONObject row : shown) {
                    blockMax = Math.max(blockMax, row.optDouble(blocks.get(b), 0));
                }
                paint.setColor(colors.get("block"));
                // Example: width 300 and 10 rows give bars 29 wide. The left edge is clamped so
                // that the last bar, at x = width-1, stays inside the view.
                float barWidth = Math.max(1, width / Math.max(1, count) - 1);
                for (int i = 0; i < count && blockMax > 0; i++) {
                    float barTop = y(shown.get(i).optDouble(blocks.get(b), 0), 0, blockMax, top + lineHeight, top + blockHeight);
                    float left = Math.min(x(i, count), width - barWidth);
                    canvas.drawRect(left, barTop, left + barWidth, top + blockHeight, paint);
                }
                paint.setColor(colors.get("text"));
                canvas.drawText(blocks.get(b), 4, top + lineHeight, paint);
            }
            if (crossLine && crossX >= 0 && count > 0) {
                // Example: width 101, 5 rows and a touch at 60 give round(60*4/100) = 2. Clamping
                // to width-1 keeps the index at most count-1, and a negative x draws no cross.
                int index = count < 2 ? 0 : Math.round(Math.min(crossX, width - 1) * (count - 1) / (width - 1));
                float cx = x(index, count);
                float cy = y(closes[index], min, max, 0, bottom);
                paint.setColor(colors.get("cross"));
                canvas.drawLine(cx, 0, cx, height, paint);
                canvas.drawLine(0, cy, width, cy, paint);
                String text = shown.get(index).optString("date") + " " + shown.get(index).optString("close");
                canvas.drawText(text, Math.min(cx + 4, width - paint.measureText(text)), height - 4, paint);
            }
        }
    }
}
