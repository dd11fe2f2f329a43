/*
 * Opens the app's database file at version 1. When the file is first created, it runs every CREATE
 * statement from SQLiteTableSchema and adds an index for each table whose indexReq is set.
 */
package com.brisaria.BauliMT.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The app's database; creating it creates the tables of SQLiteTableSchema.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	public SQLiteHelper(Context context) {
		super(context, "ApplicateAppsData.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		JSONObject schema = new SQLiteTableSchema().tableSchema();
		for (Iterator<String> tables = schema.keys(); tables.hasNext();) {
			JSONObject table = schema.optJSONObject(tables.next());
			db.execSQL(table.optString("query"));
			// latestUpdate has an empty index name, so its indexReq is false and only AppsJobs
			// gets an index.
			if (table.optBoolean("indexReq")) {
				db.execSQL("CREATE INDEX IF NOT EXISTS " + table.optString("indexName") + " ON "
						+ table.optString("tableName") + "(" + table.optString("indexCols") + ")");
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
