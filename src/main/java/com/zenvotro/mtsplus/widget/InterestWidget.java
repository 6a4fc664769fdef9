package com.zenvotro.mtsplus.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.support.PrefStore;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Home-screen widget of the watch list, the "Interest" preference ([[group, [[code, market], ...]], ...]).
 * It shows every item by its name from the master data and keeps each named item in itemCodeMap under
 * "code_market" ("code" when the market is empty) as [code, name].
 */
public class InterestWidget extends AppWidgetProvider {
	public static Map<String, String[]> itemCodeMap = new ConcurrentHashMap<String, String[]>();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		StringBuilder text = new StringBuilder();
		// Without the master data, items show their codes and are not kept.
		MasterDatabaseHelper dbHelper = null;
		if (new File(context.getFilesDir(), "bin/Assets/master.sqlite").exists()) {
			dbHelper = new MasterDatabaseHelper(context);
			dbHelper.open("");
		}
		itemCodeMap.clear();
		try {
			JSONArray groups = new JSONArray(PrefStore.getInstance(context, "MS_009").getString("Interest", "[]"));
			for (int i = 0; i < groups.length(); i++) {
				JSONArray items = groups.getJSONArray(i).getJSONArray(1);
				for (int j = 0; j < items.length(); j++) {
					String code = items.getJSONArray(j).getString(0);
					String market = items.getJSONArray(j).optString(1);
					String name = code;
					if (dbHelper != null) {
						Cursor c = dbHelper.searchByCode(code);
						if (c.moveToFirst()) {
							name = c.getString(1);
							itemCodeMap.put(market.isEmpty() ? code : code + "_" + market, new String[] {code, name});
						}
						c.close();
					}
					text.append(name).append('\n');
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_interest);
		views.setTextViewText(R.id.interest_items, text.toString().trim());
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
