/*
 * Opens one SQLite file under the app's files directory and runs two search queries on it. Call
 * open before either search and close when done. openDatabase refuses a second connection while
 * the field is set, so close must clear it before open can work again. Both searches bind every
 * value as a query argument and return a Cursor for the caller to read and close.
 */
package com.zenvotro.mtsplus.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

public class MasterDatabaseHelper {

	/**
	 * Context in which database is running
	 */
	protected Context context = null;

	/**
	 * Android SQLite database
	 */
	protected SQLiteDatabase database = null;

	/**
	 * Opens the file at files-dir/bin/Assets/master.sqlite, creating it if absent. With a
	 * callback, the outcome goes through it before returning or rethrowing; with null, failure
	 * shows only as the exception.
	 */
	private SQLiteDatabase openDatabase(String db, boolean old, CallbackContext cbc) throws Exception {
		SQLiteDatabase myDb;

		try {
			if (this.database != null) {
				if(cbc != null) cbc.error(SQLITE_ERROR_DATABASE_ALREADY_OPEN);
				throw new Exception(SQLITE_ERROR_DATABASE_ALREADY_OPEN);
			}

			File f = new File(this.context.getFilesDir().getPath() + "/bin/Assets/master.sqlite");
			LOG.v("info", "Open sqlite db: " + f.getAbsolutePath());
			myDb = SQLiteDatabase.openOrCreateDatabase(f, null);
		} catch(SQLiteException e) {
			if(cbc != null) cbc.error(SQLITE_ERROR_CANT_OPEN_DATABASE + " " + e);
			throw e;
		}
		if(cbc != null) cbc.success();

		return myDb;
	}

	private static final String SQLITE_ERROR_DATABASE_ALREADY_OPEN		= "database already open";
	private static final String SQLITE_ERROR_CANT_OPEN_DATABASE 		= "can't open database";

	public MasterDatabaseHelper(Context ctx){
		this.context = ctx;
	}

	/**
	 * Needs a successful open; clearing the field lets the next open pass the already-open check.
	 */
	public void close() {
		database.close();
		database = null;
	}

	public void open(String name) {

		try {
			database = this.openDatabase("master.sqlite", false, (CallbackContext)null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches key anywhere in fname, sname or scode, within the listed markets. Arguments follow
	 * placeholder order: the three LIKE patterns first, then one per market.
	 */
	public Cursor searchByName(String mids, String key){

		String pattern = "%" + key + "%";
		List<String> args = new ArrayList<String>();
		args.add(pattern);
		args.add(pattern);
		args.add(pattern);
		String placeholders = marketPlaceholders(mids, args);

		final StringBuffer sql = new StringBuffer();
		sql.append("SELECT market, scode, fname,sname")
				.append(" FROM search")
				.append(" WHERE (fname LIKE ? OR sname LIKE ? OR scode LIKE ?)")
				.append(" AND market in (" + placeholders + ");");
		return database.rawQuery(sql.toString(), args.toArray(new String[0]));
	}

	/**
	 * Turns a comma list into one ? per non-blank entry and appends each value to args. Quotes
	 * around an entry are dropped and doubled quotes collapse, so "'A', 'O''B'" gives "?,?" with A
	 * and O'B. Null or all-blank input gives an empty string.
	 */
	private static String marketPlaceholders(String mids, List<String> args) {
		StringBuilder placeholders = new StringBuilder();
		if (mids == null) {
			return "";
		}
		for (String part : mids.split(",")) {
			String value = part.trim();
			if (value.isEmpty()) {
				continue;
			}
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			args.add(value);
		}
		return placeholders.toString();
	}

	public Cursor searchByCode(String code){
		final StringBuffer sql = new StringBuffer();
		sql.append("SELECT scode,fname")
				.append(" FROM search")
				.append(" WHERE scode = ?;");
		return database.rawQuery(sql.toString(), new String[]{String.valueOf(code)});
	}
}
