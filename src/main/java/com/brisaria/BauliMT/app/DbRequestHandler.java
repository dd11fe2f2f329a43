/*
 * Routes a JSON request to one Database operation, chosen by its methodName field, and returns
 * that operation's result or null. Every request must carry methodName, tableName, condition and
 * data keys, since each is read before the switch and a missing key throws. condition and data are
 * cast differently in each case, so their expected types depend on the operation. The three async
 * operations are handed to SqliteAsyncInsert and return null at once; any exception, including an
 * unrecognised method name, is printed and also yields null.
 */
package com.brisaria.BauliMT.app;

import com.brisaria.BauliMT.db.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbRequestHandler {

    /**
     * Constant names must match the methodName string exactly, because valueOf throws
     * IllegalArgumentException otherwise, which the catch below turns into a null result.
     */
    enum DbMethod {
        
        INSERT_DATA_ASYNC,
        UPDATE_WITH_CONDITION_ASYNC,
        UPDATE_WITH_CONDITION,
        UPDATE,
        UPDATE_BASED_ON_COLUMNNAME_COLUMNVALUE,
        INSERT_OR_REPLACE_SPECIFIED_COLUMNS,
        INSERT,
        INSERT_OR_UPDATE,
        SINGLE_UPDATE,
        READ_RECORDS,
        RAW_QUERY,
        EXECUTE_SQL_QUERY,
        CREATE_TABLE,
        DROP_TABLE,
        DROP_ALL_TABLE,
        DELETE,
        CHECK_TABLE_EXIST_OR_NOT,
        INSERT_MULTIPLE_TABLE_DATA_ASYNC,
        DROP_ALL_TABLE_ASYNC, UPDATE_BASED_ON_PRIMARY_KEY
    }

    /**
     * Requests that need no table or condition, such as DROP_ALL_TABLE, must still supply the
     * tableName and condition keys, because they are read before the switch.
     */
    public static Object dispatch(Object payload){

        Object resp=null;

        try {

            JSONObject payloadJsonObject    = (JSONObject)payload;

            String methodName               = payloadJsonObject.getString("methodName");

            String tableName                = payloadJsonObject.getString("tableName");

            // get treats an explicit JSON null as a present value, so unused keys may be set to
            // null rather than left out.
            Object condition                = payloadJsonObject.get("condition");

            Object data                     = payloadJsonObject.get("data");

            DbMethod method                 = DbMethod.valueOf(methodName);

            switch (method) {

                case INSERT_DATA_ASYNC: {

                    // The payload is passed on unchanged. The background task reads the same keys
                    // again and returns nothing, so resp stays null.
                    SqliteAsyncInsert sqAsync=new SqliteAsyncInsert(payload);

                    sqAsync.executeAsync();

                    break;
                }

                case INSERT: {

                    resp=Database.insert(tableName,(JSONArray)data);

                    break;
                }

                case INSERT_OR_UPDATE: {

                    resp=Database.insertOrUpdate(tableName,(JSONArray)data);

                    break;
                }

                case UPDATE_WITH_CONDITION_ASYNC:{

                    SqliteAsyncInsert sqAsync=new SqliteAsyncInsert(payload);

                    sqAsync.executeAsync();

                    break;
                }

                case UPDATE_WITH_CONDITION:{

                    // The update cases do not assign resp, so the caller gets null even when the
                    // update succeeds.
                    Database.updateWithCondition(tableName, data, (String) condition);

                    break;
                }

                case UPDATE_BASED_ON_PRIMARY_KEY:{

                    Database.updateBasedOnCondition(tableName, data, (String) condition);

                    break;
                }

                case UPDATE_BASED_ON_COLUMNNAME_COLUMNVALUE: {

                    // condition must be an object holding columnName and columnValue, and data
                    // must be a single object, not an array.
                    String columnName=((JSONObject)condition).getString("columnName");

                    String columnValue=((JSONObject)condition).getString("columnValue");

                    Database.update(tableName,((JSONObject)data),columnName,columnValue);

                    break;
                }

                case SINGLE_UPDATE: {

                    // Makes the same call as INSERT_OR_UPDATE.
                    resp=Database.insertOrUpdate(tableName,(JSONArray)data);

                    break;
                }

                case READ_RECORDS: {

                    resp=Database.readRecords(tableName, (String) condition);

                    break;
                }

                case RAW_QUERY: {

                    // For RAW_QUERY and EXECUTE_SQL_QUERY the SQL text travels in condition, not
                    // in data.
                    resp=Database.executeRawQuery((String) condition);

                    break;
                }

                case CREATE_TABLE: {

                    JSONObject jsonCondition=((JSONObject)condition);

                    // condition must hold query, indexRequired, indexName and indexCols; indexName
                    // and indexCols are passed on as raw objects.
                    resp=Database.createNewTables(jsonCondition.getString("query"),jsonCondition.getBoolean("indexRequired"),jsonCondition.get("indexName"),tableName,jsonCondition.get("indexCols"));

                    break;
                }

                case DROP_TABLE: {

                    resp=Database.dropTable(tableName);

                    break;
                }

                case DROP_ALL_TABLE:{

                    resp=Database.dropAllTable();

                    break;
                }

                case DELETE: {

                    resp=Database.delete(tableName, (String) condition);

                    break;
                }

                case EXECUTE_SQL_QUERY: {

                    resp=Database.execSQL((String) condition);

                    break;
                }

                case CHECK_TABLE_EXIST_OR_NOT: {

                    resp=Database.checkExistingTables(tableName);

                    break;
                }

                case INSERT_OR_REPLACE_SPECIFIED_COLUMNS:{

                    String fieldNames=((JSONObject)condition).getString("fieldNames");

                    resp=Database.insertOrReplace(tableName,(JSONArray)data,fieldNames);

                    break;
                }

                case INSERT_MULTIPLE_TABLE_DATA_ASYNC: {

                    // Runs on the calling thread and passes only the first element of data.
                    resp = Database.insertMultipleTableData(((JSONArray)data).getJSONObject(0));

                    break;
                }

                case DROP_ALL_TABLE_ASYNC: {

                    SqliteAsyncInsert sqAsync=new SqliteAsyncInsert(payload);

                    sqAsync.executeAsync();

                    break;
                }
            }

        }catch (Exception e){

            // Failures show up only as the null return, so a caller cannot tell an error from an
            // operation that normally returns null.
            resp=null;

            e.printStackTrace();
        }

        return resp;
    }
}
