/*
 * Runs one of three database writes on a background thread through AsyncTask, using the same JSON
 * payload shape as DbRequestHandler. The payload is kept from construction. executeAsync starts a
 * task whose doInBackground calls processRequest, which reads methodName, tableName, condition and
 * data and picks the Database call. No result is returned and onPostExecute does nothing, so
 * errors only reach the log.
 */
package com.brisaria.BauliMT.app;

import android.os.AsyncTask;

import com.brisaria.BauliMT.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 public class SqliteAsyncInsert {

        Logger logger = LoggerFactory.getLogger(SqliteAsyncInsert.class);

        private Object payload;

        public SqliteAsyncInsert(Object payload){

            System.out.println("SqliteAsyncInsert");

            this.payload=payload;

        }

        public void executeAsync(){

            final SqliteAsyncInsert self=this;

            // The three null parameters passed to execute are ignored by doInBackground.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Catches what processRequest lets through, such as the
                    // IllegalArgumentException from an unknown methodName, so it is logged instead
                    // of escaping the task.
                    try {

                        self.processRequest();

                    }catch (Exception e){

                        logger.error("Exception : " , e);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                }
            }
                    .execute(new Void[]{null, null, null});

        }

        /**
         * Only these names are accepted; any other methodName makes valueOf throw.
         */
        enum AsyncOperation{

            INSERT_DATA_ASYNC,
            UPDATE_WITH_CONDITION_ASYNC,
            DROP_ALL_TABLE_ASYNC
        }

        public void processRequest() {

            try {

                JSONObject payloadJsonObject = (JSONObject) payload;

                String methodName = payloadJsonObject.getString("methodName");

                String tableName = payloadJsonObject.getString("tableName");

                Object condition = payloadJsonObject.get("condition");

                Object data = payloadJsonObject.get("data");

                System.out.println("#########################################################");

                System.out.println("tableName === " + tableName);

                System.out.println("#########################################################");



                AsyncOperation asyncOperation = AsyncOperation.valueOf(methodName);

                switch (asyncOperation) {

                    case INSERT_DATA_ASYNC: {
                        // data is normalised to an array: an array is used as is, a single object
                        // is wrapped, and any other value gives an empty array.
                        JSONArray dataArray = new JSONArray();
                        if(data instanceof  JSONArray){
                            dataArray = ((JSONArray) data);
                        }else if(data instanceof JSONObject){
                            dataArray.put(data);
                        }

                        Database.insertOrUpdate(tableName,dataArray);

                        break;
                    }

                    case UPDATE_WITH_CONDITION_ASYNC: {

                        Database.updateWithCondition(tableName, data, (String) condition);

                        break;
                    }

                    case DROP_ALL_TABLE_ASYNC: {

                        Database.dropAllTable();

                        break;
                    }
                }
            }catch(JSONException e){

                // Only JSON errors are caught here. Other exceptions propagate to the caller,
                // which is doInBackground when the request runs through executeAsync.
                logger.error("Exception : " , e);
            }
        }
    }
