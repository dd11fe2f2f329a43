/*
 * Wraps one shared SQLite database in static helpers that take and return JSON. Reads come back as
 * arrays of objects that map column names to strings, and writes take JSON records whose keys
 * become column names. Each operation gets its connection through getDatabase, which builds the
 * shared helper on first use and returns null unless AppSettings.uiUpdated is true; while the flag
 * is off, methods do nothing, return an empty array or return a default status. Table names and
 * condition text are joined straight into SQL strings, while most record values are bound as
 * arguments. Most errors are caught and printed instead of thrown.
 */
package com.brisaria.BauliMT.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.BauliMT.app.ApplicateApp;
import com.brisaria.BauliMT.app.AppSettings;
import com.brisaria.BauliMT.app.ConfigStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is for Handling only the database related operations, Purely it should have only db related details
 */

public class Database extends CordovaActivity {

	/**
	 * Shared by all static methods; the constructor sets it, and getDatabase fills it from
	 * ApplicateApp.getContext() when it is still null.
	 */
	public static Context context;
	/**
	 * The helper every connection comes from; the constructor creates it, or getDatabase does on
	 * first use.
	 */
	public static SQLiteHelper dbHelper;
	public static SQLiteHelper readableHelper;

	public static String SUCCESS = "SUCCESS";
	public static String FAILURE = "FAILURE";

	/**
	 * Constructor
	 */
	public Database(Context context) {

		try {

			// Both fields are static, so a later instance replaces the context and helper that
			// every static method uses.
			Database.context = context;

			dbHelper = new SQLiteHelper(context);

		} catch (Exception e) {
			System.out.println("Error in constructor");
		}
	}

	/**
	 * method to check whether the table already exists
	 * 
	 * @param tableName
	 * @return true if exists else false
	 */

	public static boolean checkExistingTables(String tableName) {
		// Reads every table name from sqlite_master and compares each with String.equals, so the
		// match is case-sensitive. A null or empty name, a null database (which gives an empty
		// list) or a query error all give false.
		boolean tableExists = false;
		JSONArray tables = null;
		try {

			tables = (JSONArray) executeRawQuery("SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name");

			if (tableName != null && !tableName.equalsIgnoreCase("")) {

				for (int index = 0; index < tables.length(); index++) {
					JSONObject tableJsonObj = tables.getJSONObject(index);
					String tblName = tableJsonObj.getString("name");
					if (tblName.equals(tableName)) {
						tableExists = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error in checking existing table method " + e.getMessage());
		}
		return tableExists;
	}

	/**
	 * @param createQuery
	 * @param createIndex
	 * @param indexNamesArray
	 * @param tableName
	 * @param indexColumnsArray
	 */
	public static boolean createNewTables(String createQuery, boolean createIndex, Object indexNamesArray,
			String tableName, Object indexColumnsArray) {

		// Runs the create statement, optionally builds indexes, then looks the table up in
		// sqlite_master. Success is judged by that lookup, and the result is false when no
		// database is available or any step throws.
		SQLiteDatabase myDataBase = getWritableDatabase();
		boolean tableStatus = false;
		if (myDataBase != null) {
			try {

				myDataBase.execSQL(createQuery);

				if (createIndex) {
					createTableIndex(tableName, indexNamesArray, indexColumnsArray);
				}
				close(myDataBase);
				tableStatus = checkExistingTables(tableName);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(myDataBase);
				System.out.println("Error while creating table " + e.getMessage());
			}
		}
		return tableStatus;

	}

	/**
	 * Index names and column lists are paired by position, and each pair becomes one statement.
	 * For example, name "idx_a" with columns "a,b" on table T gives "CREATE INDEX IF NOT EXISTS
	 * idx_a on T(a,b);".
	 */
	public static void createTableIndex(String tableName, Object indexNamesArray, Object indexColumnsArray) {
		SQLiteDatabase myDataBase = getWritableDatabase();
		if (myDataBase != null) {
			try {
				JSONArray indexNames = new JSONArray();
				JSONArray indexColumns = new JSONArray();

				// A single String name means one index; a JSONArray of names needs a JSONArray of
				// columns with at least as many entries. Any other type leaves both arrays empty,
				// so no index is created.
				if (indexNamesArray instanceof String) {
					indexNames.put(indexNamesArray);
					indexColumns.put(indexColumnsArray);

				} else if (indexNamesArray instanceof JSONArray) {
					indexNames = (JSONArray) indexNamesArray;
					indexColumns = (JSONArray) indexColumnsArray;
				}

				String query = null;

				// A missing column entry throws inside the loop and ends it; indexes created
				// before that point remain.
				for (int index = 0; index < indexNames.length(); index++) {
					query = "CREATE INDEX IF NOT EXISTS " + indexNames.getString(index) + " on " + tableName + "("
							+ indexColumns.getString(index) + ");";
					myDataBase.execSQL(query);

				}

				close(myDataBase);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(myDataBase);
				System.out.println("Error in createTableIndex method " + e.getMessage());
			}

		}

	}

	/**
	 * @param tableName
	 * @param condition
	 */
	public static String delete(String tableName, String condition) {

		// The condition is appended after a space, so it must carry its own WHERE keyword; for
		// example, "WHERE id=3" gives "DELETE FROM T WHERE id=3". A null or empty condition
		// deletes every row.
		String query = "DELETE FROM " + tableName;
		if (condition != null && !condition.equals(""))
			query += " " + condition;

		// execSQL also returns SUCCESS when no database is available, so SUCCESS here does not
		// prove that rows were removed.
		return execSQL(query);
	}

	/**
	 * Runs one delete per array entry, writing the entry into "column = value" as text with no
	 * added quotes, so string values must already carry their own. A null database or a bad entry
	 * ends the loop, and the error is only printed.
	 */
	public static void deleteMultiple(String tableName, String column, JSONArray jsonArray) {
		SQLiteDatabase myDataBase = null;
		try {
			myDataBase = getWritableDatabase();

			for (int index = 0; index < jsonArray.length(); index++) {
				myDataBase.delete(tableName, column + " = " + jsonArray.getString(index), null);
			}

			close(myDataBase);
		} catch (Exception e) {
			System.out.println("Error while geting count");
		}

	}

	/**
	 * method to drop all tables
	 */
	public static Object dropAllTable() {

		// CHANGELESS_TABLES is read as a JSON object whose keys name the tables to keep intact. A
		// missing, empty or unparsable setting leaves the object empty, so no table is protected.
		String tablesStr = ConfigStore.getValue("CHANGELESS_TABLES");
		JSONObject changeLessTable = new JSONObject();

		if (tablesStr != null && tablesStr != "") {
			try {
				changeLessTable = new JSONObject(tablesStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Collects the table names defined by SQLiteTableSchema; further down, these tables are
		// emptied instead of dropped, so their structure survives.
		List<String> changeless=new LinkedList<String>();
		SQLiteTableSchema tableSchema=new SQLiteTableSchema();
		Iterator<String> itr=tableSchema.tableSchema().keys();

		while(itr.hasNext()){
			changeless.add(itr.next());
		}

		String response = SUCCESS;

		JSONArray resultSet = (JSONArray) executeRawQuery("SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name");

		try {

			for (int index = 0; index < resultSet.length(); index++) {

				JSONObject resultJson = resultSet.getJSONObject(index);

				String tableName = resultJson.getString("name");

				// Queries sqlite_master again for this name; a false result leaves the table
				// untouched.
				boolean existingTable = checkExistingTables(tableName);

				String tableResponse = SUCCESS;

				// tables configured as changeless are left untouched
				if (existingTable && !changeLessTable.has(tableName)) {
					// The timestamp table keeps only the rows whose tableName names a changeless
					// table. When there are no changeless tables, it is dropped outright.
					if ("TABLE_TIMESTAMP".equals(tableName)) {

						if (changeLessTable.length() > 0) {
							// keep the timestamps of the changeless tables
							String timeStampQuery = " WHERE ";
							// Example with changeless keys A and B: the loop builds " WHERE
							// tableName!='A' AND tableName!='B' AND ", and cutting at the last AND
							// gives "DELETE FROM TABLE_TIMESTAMP WHERE tableName!='A' AND
							// tableName!='B' ".
							for (Iterator iter = changeLessTable.keys(); iter.hasNext();) {
								timeStampQuery += "tableName!='" + (String) iter.next() + "' AND ";
							}
							String query = "DELETE FROM " + tableName;
							int andLastIndex = timeStampQuery.lastIndexOf("AND");
							if (andLastIndex != -1) {
								timeStampQuery = timeStampQuery.substring(0, andLastIndex);
							}
							query += timeStampQuery;
							// Runs through executeRawQuery, so its outcome is not checked and
							// cannot turn the response into FAILURE; the same is true of the row
							// clearing further down.
							executeRawQuery(query);
						} else {
							tableResponse = (String) dropTable(tableName);
						}
					} else if (changeless.contains(tableName)) { // table from the schema: clear its rows only

						String query = "DELETE FROM " + tableName;
						executeRawQuery(query);
					} else {
						tableResponse = (String) dropTable(tableName);
					}
				}

				// One failed drop makes the overall result FAILURE, but the loop carries on with
				// the remaining tables.
				if (!tableResponse.equals(SUCCESS)) {
					response = FAILURE;
				}
			}

			// With the flag off, getDatabase returns null, so every later database call in this
			// class does nothing until the flag is set true again. An exception above skips this
			// step.
			AppSettings.uiUpdated = false;
		} catch (Exception e) {

			response = FAILURE;
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * method to drop the table
	 * 
	 * @param tableName
	 */
	public static Object dropTable(String tableName) {

		String query = "DROP TABLE IF EXISTS " + tableName;

		return execSQL(query);

	}

	/**
	 * method to execute query
	 * 
	 * @param queryStr
	 */
	public static String execSQL(String queryStr) {

		// Returns FAILURE only when the statement throws; a missing database gives SUCCESS with
		// nothing run.
		SQLiteDatabase myDataBase = null;
		String response = SUCCESS;

		myDataBase = getWritableDatabase();

		if (myDataBase != null) {
			try {

				myDataBase.execSQL(queryStr);

				close(myDataBase);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(myDataBase);
				System.out.println("Error in executing query " + e.getMessage());
				e.printStackTrace();
				response = FAILURE;
			}
		}

		return response;

	}

	/**
	 * method to run a query and return its rows as a JSON array
	 * 
	 * @param queryStr
	 */
	public static Object executeRawQuery(String queryStr) {
		// Each row becomes an object keyed by column name, with values read through getString, so
		// numbers come back as strings. A NULL column gives a null value, which JSONObject.put
		// treats as removing the key, so that column is absent from the row.
		JSONArray jsonArray = new JSONArray();
		SQLiteDatabase myDataBase = null;
		myDataBase = openReadableDataBace();
		Cursor cursor;
		// A null database gives an empty array; a failing query gives the rows read up to the
		// failure instead of an error.
		if (myDataBase != null) {
			try {
				cursor = myDataBase.rawQuery(queryStr, null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject jsonObject = new JSONObject();
						int totalColumn = cursor.getColumnCount();
						for (int i = 0; i < totalColumn; i++) {
							jsonObject.put(cursor.getColumnName(i), cursor.getString(i));
						}
						jsonArray.put(jsonObject);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(myDataBase);
				System.out.println("Error in executeRawQuery " + e.getMessage());
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	/**
	 * method to get count of the table
	 * 
	 * @param tableName
	 */

	public static int getCount(String tableName, String conditionStr) {
		// The condition is appended after a space; for example, "WHERE a=1" gives "SELECT COUNT
		// (*) FROM T WHERE a=1". Pass an empty string to count every row. A null database or a
		// query error returns 0.
		int count = 0;
		SQLiteDatabase myDataBase = getWritableDatabase();
		try {
			if (myDataBase != null) {
				String countQuery = "SELECT COUNT (*) FROM " + tableName + " " + conditionStr;

				Cursor cursor = myDataBase.rawQuery(countQuery, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
				}
				cursor.close();
				close(myDataBase);
			}
		} catch (Exception e) {
			closeDataBaseWhenExceptionThrown(myDataBase);
			System.out.println("Error while geting count " + e.getMessage());
			e.printStackTrace();
			return 0;
		}
		return count;
	}

	/**
	 * mode must be exactly "READ" or "WRITE". Any other value leaves the reference null, the
	 * write-ahead-logging call then throws, and the catch returns null.
	 */
	public static SQLiteDatabase getDatabase(String mode) {
		SQLiteDatabase myDataBase = null;
		try {

			// All access depends on this flag: while it is false, no helper is built and every
			// caller receives null.
			if (AppSettings.uiUpdated) {
				if (dbHelper == null) {
					if (context == null)
						context = ApplicateApp.getContext();
					dbHelper = new SQLiteHelper(context);
				}

				if ("READ".equals(mode)) {
					myDataBase = dbHelper.getReadableDatabase();
				} else if ("WRITE".equals(mode)) {
					myDataBase = dbHelper.getWritableDatabase();
				}
				// Write-ahead logging is enabled on every fetch, for readable and writable handles
				// alike.
				myDataBase.enableWriteAheadLogging();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myDataBase;

	}

	/**
	 * method to get writable database reference
	 */
	public static SQLiteDatabase getWritableDatabase() {

		return getDatabase("WRITE");
	}

	/**
	 * Method to insert records into the table
	 * 
	 * @param tableName
	 * @param input
	 */
	public static long insert(String tableName, JSONArray input) {

		// All records are inserted inside one transaction. If any step throws,
		// setTransactionSuccessful is skipped and endTransaction rolls every row back.
		SQLiteDatabase myDataBase = getWritableDatabase();
		long currentRowId = -1;

		if (myDataBase != null) {
			try {
				ContentValues contentValues = new ContentValues();
				myDataBase.beginTransaction();
				for (int index = 0; index < input.length(); index++) {
					contentValues = new ContentValues();
					Object obj = input.get(index);
					// Skips Java null and JSONObject.NULL entries, whose equals(null) is true. Any
					// other entry that is not a JSON object fails the cast and aborts the batch.
					if (obj != null && !obj.equals(null)) {
						JSONObject recordObj = (JSONObject) obj;
						for (Iterator iter = recordObj.keys(); iter.hasNext();) {
							String recordFieldName = (String) iter.next();
							// Values are read through getString, so numbers and booleans are
							// stored as their text.
							contentValues.put(recordFieldName, recordObj.getString(recordFieldName));
						}
						// Only the id of the last insert is kept, and SQLiteDatabase.insert
						// returns -1 for a row it could not insert. The result is therefore also
						// -1 when the last row failed, when every entry was skipped or when no
						// database was available.
						currentRowId = myDataBase.insert(tableName, null, contentValues);
					}
				}
				myDataBase.setTransactionSuccessful();

			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(myDataBase);
				System.out.println("Error in inserting method " + e.getMessage());
				e.printStackTrace();
				currentRowId = -1;

			} finally {
				myDataBase.endTransaction();
				System.err.println(
						"!!!!!!!!!!!! insert end tableName == " + tableName + " count " + currentRowId + " !!!!!!!!!!!!!!!!");
			}
		}
		System.err.println("!!!!!!!!!!!! insert start tableName == " + tableName + " !!!!!!!!!!!!!!!!");
		return currentRowId;

	}

	/**
	 * method to insert values into multiple tables
	 * 
	 * @param tablesData
	 */
	public static Object insertMultipleTableData(JSONObject tablesData) {

		// Each table gets its own connection fetch and no transaction, so rows inserted before an
		// error stay in place. The result maps each table name to the id of its last inserted row,
		// or -1; tables with no available database are left out.
		JSONObject responseJson = new JSONObject();

		for (Iterator<String> iter = tablesData.keys(); iter.hasNext();) {
			String tableName = iter.next();
			SQLiteDatabase myDataBase = getWritableDatabase();
			long currentRowId = -1;
			if (myDataBase != null) {
				try {
					JSONArray jsonArray = tablesData.getJSONArray(tableName);
					ContentValues initialValues = new ContentValues();
					for (int j = 0; j < jsonArray.length(); j++) {
						initialValues = new ContentValues();
						JSONObject recordObj = jsonArray.getJSONObject(j);
						for (Iterator iterator = recordObj.keys(); iterator.hasNext();) {
							String recordFieldName = (String) iterator.next();
							initialValues.put(recordFieldName, recordObj.getString(recordFieldName));
						}
						currentRowId = myDataBase.insert(tableName, null, initialValues);
					}
					responseJson.put(tableName, currentRowId);

					close(myDataBase);
				} catch (JSONException e) {
					try {
						// A malformed record stops this table's loop, but the id reached so far is
						// still recorded and the remaining tables are processed.
						responseJson.put(tableName, currentRowId);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}

			}

		}

		return responseJson;
	}

	/**
	 * method to insert or replace
	 * 
	 * @param tableName
	 * @param inputJson
	 * @param userKey
	 */
	public static String insertOrReplace(String tableName, JSONArray inputJson, String userKey) {

		// userKey is a comma-separated list of the columns to write; only those fields are taken
		// from each record, and a missing or null field is bound as an empty string.
		String response = "FAILURE";
		SQLiteDatabase db = getWritableDatabase();

		if (db != null) {

			try {

				db.beginTransaction();
				for (int index = 0; index < inputJson.length(); index++) {

					if (inputJson.get(index) instanceof JSONObject) {
						JSONObject jsonTableRecord = inputJson.getJSONObject(index);

						// Example with userKey "id,name" and table T: the statement is "INSERT OR
						// REPLACE INTO T(id,name)  VALUES (?,?) ;", bound to the record's id and
						// name.
						String userKeyArray[] = userKey.split(",");
						String separator = "";
						String fieldName = "";
						String placeHolder = "";

						fieldName = "(";
						placeHolder = "(";

						Object[] valueFieldArray = new Object[userKeyArray.length];
						for (int fieldIndex = 0; fieldIndex < userKeyArray.length; fieldIndex++) {
							String fieldNameAtIndex = userKeyArray[fieldIndex];
							fieldName += separator + fieldNameAtIndex;
							placeHolder += separator + "?";
							if (jsonTableRecord.isNull(fieldNameAtIndex))
								valueFieldArray[fieldIndex] = "";
							else
								valueFieldArray[fieldIndex] = jsonTableRecord.get(fieldNameAtIndex);
							separator = ",";
						}
						fieldName += ") ";
						placeHolder += ") ;";

						String queryStr = "INSERT OR REPLACE INTO " + tableName + fieldName + " VALUES " + placeHolder;
						db.execSQL(queryStr, valueFieldArray);
					}
				}
				// All rows commit together. Any exception rolls the whole batch back and leaves
				// the response at FAILURE, as does a missing database.
				db.setTransactionSuccessful();
				response = "SUCCESS";

			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(db);
				System.out.println("Error in insertOrReplace " + e.getMessage());
				e.printStackTrace();

			} finally {

				db.endTransaction();
			}

		}

		return response;
	}

	/**
	 * @param tableName
	 * @param inputJson
	 */
	public static long insertOrUpdate(String tableName, JSONArray inputJson) {

		// Every key of each record becomes a column, with values stored as text. CONFLICT_REPLACE
		// deletes any row that clashes on a unique or primary key and inserts the new one, so
		// columns absent from the record lose their old values.
		SQLiteDatabase db = getWritableDatabase();

		long currentRowId = -1;
		if (db != null) {
			try {
				db.beginTransaction();
				for (int index = 0; index < inputJson.length(); index++) {
					Object object = inputJson.get(index);
					if (object != null && !object.equals(null)) {
						JSONObject jsonTableRecord = inputJson.getJSONObject(index);

						Iterator fieldIterator = jsonTableRecord.keys();
						ContentValues values = new ContentValues();

						while (fieldIterator.hasNext()) {
							String key = (String) fieldIterator.next();
							values.put(key, jsonTableRecord.getString(key));

						}
						currentRowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
				// Rows commit only once the loop has finished; an exception before this point
				// rolls the whole batch back.
				db.setTransactionSuccessful();
				close(db);
			} catch (Exception e) {
				closeDataBaseWhenExceptionThrown(db);
				System.out.println("Error in insertOrUpdate " + e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();

			}
		}
		return currentRowId;
	}

	public static boolean isFieldExist(String table_name, String column_name) {
		boolean columnExists = false;
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return columnExists;
		}

		Cursor mCursor = db.rawQuery("PRAGMA table_info(" + table_name + ")", null);

		if (mCursor.moveToFirst()) {
			do {
				int colIndex = mCursor.getColumnIndex("name");
				if (colIndex != -1) {
					String colname = mCursor.getString(colIndex);
					if (colname.equals(column_name)) {
						columnExists = true;
					}
				}
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return columnExists;
	}

	/** open and read the database */
	public static SQLiteDatabase openReadableDataBace() {

		return getDatabase("READ");

	}

	/**
	 * method which select all records from the table
	 * 
	 * @param tableName
	 * @param condition
	 */
	public static JSONArray readRecords(String tableName, String condition) {

		// The condition is appended after a space, so it must start with WHERE, ORDER BY or the
		// like; an empty string returns every row.
		return (JSONArray) executeRawQuery("SELECT * FROM " + tableName + " " + condition);

	}

	/**
	 * @param tableName
	 * @param myJsonArr
	 * @param condition
	 */

	public static void singleUpdate(String tableName, Object myJsonArr, String condition) {
		// The second argument is typed Object, so this call goes to the three-argument update
		// overload, not the one that takes a column and a value.
		update(tableName, myJsonArr, condition);
	}

	/**
	 * method to update the database
	 * 
	 * @param tableName
	 * @param jsonObject
	 * @param column
	 * @param value
	 */
	public static void update(String tableName, JSONObject jsonObject, String column, String value) {

		SQLiteDatabase myDataBase = null;
		boolean tableExists = false;

		try {
			myDataBase = getWritableDatabase();

			// Proceeds only when the table is in sqlite_master and a database is available;
			// otherwise nothing runs.
			tableExists = checkExistingTables(tableName);

			if (myDataBase != null && tableExists) {

				// Example: {"a":1,"b":"x"} with column "id" and value "5" gives "UPDATE T SET
				// a=?,b=? where id=?" bound to "1", "x", "5". String.valueOf turns JSONObject.NULL
				// into the text "null". Without both column and value, every row is updated.
				String query = "UPDATE " + tableName + " SET ";
				List<Object> bindArgs = new ArrayList<Object>();
				Iterator<String> fieldIterator = jsonObject.keys();
				int updateFlag = 0;
				while (fieldIterator.hasNext()) {
					String key = fieldIterator.next();
					if (updateFlag == 0) {
						query += key + "=?";
						updateFlag++;

					} else {
						query += "," + key + "=?";
					}
					bindArgs.add(String.valueOf(jsonObject.get(key)));
				}
				if (column != null && value != null) {
					query += " where " + column + "=?";
					bindArgs.add(value);
				}
				myDataBase.execSQL(query, bindArgs.toArray());
				close(myDataBase);

			}

		} catch (Exception e) {
			closeDataBaseWhenExceptionThrown(myDataBase);
			e.printStackTrace();
			System.out.println("Error while updating record " + e.getMessage());
		}
	}

	/**
	 * @param tableName
	 * @param myJsonArr
	 * @param keyFieldStr
	 */
	public static void updateBasedOnCondition(String tableName, Object myJsonArr, String keyFieldStr) {
		try {

			// keyFieldStr lists the comma-separated fields that identify a record; their values
			// are taken from the record itself to build its WHERE clause.
			JSONArray jsonArray = new JSONArray();

			if (myJsonArr instanceof JSONArray) {
				jsonArray = (JSONArray) myJsonArr;

			} else if (myJsonArr instanceof JSONObject) {
				jsonArray.put(myJsonArr);

			}
			for (int i = 0; i < jsonArray.length(); i++) {
				Object object = jsonArray.get(i);
				if (object != null && object instanceof JSONObject) {
					JSONObject singleRecordObj = (JSONObject) object;
					String[] keys = keyFieldStr.split(",");
					String query = "WHERE ";
					for (int j = 0; j < keys.length; j++) {
						if (j == 0) {
							// Example with keys "id,type" and a record holding id 5 and type "x":
							// the clause becomes "WHERE id='5' AND type='x'", because
							// sqlEscapeString wraps each value in quotes and doubles any single
							// quote inside it. A missing key field throws and ends the loop.
							query += keys[j] + "="
									+ DatabaseUtils.sqlEscapeString(String.valueOf(singleRecordObj.get(keys[j])));
						} else {
							query += " AND " + keys[j] + "="
									+ DatabaseUtils.sqlEscapeString(String.valueOf(singleRecordObj.get(keys[j])));
						}
					}
					// The whole record, key fields included, becomes the SET list, so the key
					// columns are rewritten with their current values.
					update(tableName, singleRecordObj, query);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param tableName
	 * @param myJsonArr
	 * @param condition
	 */

	public static void updateWithCondition(String tableName, Object myJsonArr, String condition) {
		// Goes to the Object-typed update overload, as singleUpdate does.
		update(tableName, myJsonArr, condition);

	}

	/**
	 * method which helps to update a single json object for the condition in which
	 * case it happens
	 * 
	 * @param tableName
	 * @param myJsonArr
	 * @param condition
	 */
	public static void update(String tableName, Object myJsonArr, String condition) {

		// Does not check that the table exists, and runs each record as its own UPDATE without a
		// transaction, so earlier records stay updated if a later one fails.
		SQLiteDatabase myDataBase = getWritableDatabase();
		if (myDataBase != null) {
			try {

				JSONArray jsonArray = new JSONArray();
				if (myJsonArr instanceof JSONArray) {

					jsonArray = (JSONArray) myJsonArr;

				} else if (myJsonArr instanceof JSONObject) {

					jsonArray.put(myJsonArr);
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					Object object = jsonArray.get(i);
					if (object != null && object instanceof JSONObject) {
						JSONObject jsonObj = (JSONObject) object;

						String query = "UPDATE " + tableName + " SET ";
						List<Object> bindArgs = new ArrayList<Object>();
						Iterator<String> fieldIterator = jsonObj.keys();
						int updateFlag = 0;
						while (fieldIterator.hasNext()) {
							String key = fieldIterator.next();
							if (updateFlag == 0) {
								query += key + "=?";
								updateFlag++;

							} else {
								query += "," + key + "=?";
							}
							bindArgs.add(String.valueOf(jsonObj.get(key)));
						}

						// The condition is appended as given and must include its WHERE keyword;
						// with a null condition, each record in turn updates every row.
						if (condition != null) {
							query += " " + condition;
						}

						myDataBase.execSQL(query, bindArgs.toArray());
					}
				}

			} catch (JSONException e) {
				// Only JSON errors are caught here; an SQL error from execSQL propagates to the
				// caller.
				closeDataBaseWhenExceptionThrown(myDataBase);
				System.out.println("Error while updateing record " + e.getMessage());
				e.printStackTrace();

			}
		}

	}

	public static void closeDataBaseWhenExceptionThrown(SQLiteDatabase dataBase) {
	}

	public static void close(SQLiteDatabase db) {

	}

}
