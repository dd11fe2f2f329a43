/*
 * Takes JSON jobs off a shared blocking queue one at a time and applies each to the table named by
 * DataInventoryXML.TABLE, choosing the action by the job's methodName. A job can insert a whole
 * row, set one column of the rows matching its reqID, delete rows by id, or purge old submitted
 * rows. Each consumer holds the queue's monitor across take and process, so with several consumers
 * only one works at a time and jobs take effect in the order they were taken. A failing job is
 * logged and skipped, and an interrupt ends the consumer.
 */
package com.brisaria.BauliMT.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.BauliMT.db.Database;
import com.brisaria.BauliMT.db.SQLiteTableSchema;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The consumer of JobQueue: applies each queued job to the nodes in AppsJobs by its methodName.
 */
public class JobProcessor implements Runnable {

	/** The job key of each column of SQLiteTableSchema.APPS_JOBS_COLUMNS, in the same order. */
	private static final String[] NODE_KEYS = { "postReqID", "details", "targetUrl", "postParametrName",
			"imageURIAttribute", "date", "isEditalbeNode", "currDate", "upChoice", "userName", "categoryName",
			"logCategory", "postStatus", "postReason", "postBlobUpload", "postBlobUploadURL", "pKey", "fKey",
			"interServerEnable", "interServerURL", "clientLob", "online", "referenceId", "engageStatus", "engagedAt",
			"dateInMilli" };

	/**
	 * The queue is both the job source and the lock that serializes every consumer built on it.
	 */
	private final BlockingQueue<JSONObject> queue;
	Logger logger = LoggerFactory.getLogger(JobProcessor.class);

	/**
	 * @param fileName the file that once held the nodes; they are kept in AppsJobs now
	 */
	public JobProcessor(BlockingQueue<JSONObject> queue, String fileName) {
		this.queue = queue;
	}

	/**
	 * Each start of the service adds a consumer; they take turns, so the jobs apply in queue order.
	 */
	@Override
	public void run() {
		while (true) {
			// A second consumer blocks here until the first has finished its job, which keeps each
			// job's writes whole and in take order.
			synchronized (queue) {
				JSONObject job = null;
				try {
					job = queue.take();
					process(job);
				} catch (InterruptedException e) {
					// Being interrupted while waiting ends this consumer's loop, and its thread
					// then returns.
					return;
				} catch (Exception e) {
					// Any other failure, such as a missing key or an SQL error, is logged with the
					// job, which is null if take itself failed, and the loop moves on.
					logger.error("Error while processing job " + job, e);
				}
			}
		}
	}

	void process(JSONObject job) throws JSONException {
		// A missing methodName throws here and is logged by run; a missing reqID becomes an empty
		// string, so the update jobs then match only rows whose reqId is empty.
		String methodName = job.getString("methodName");
		String reqId = job.optString("reqID");
		if (methodName.equals("serializeData")) {
			ContentValues values = new ContentValues();
			String[] columns = SQLiteTableSchema.APPS_JOBS_COLUMNS;
			// Index i pairs columns[i] with NODE_KEYS[i], so the two arrays must keep the same
			// length and order; for example column "status" at index 12 takes the job key
			// "postStatus", and an absent key stores "N/A".
			for (int i = 0; i < columns.length; i++) {
				values.put(columns[i], job.optString(NODE_KEYS[i], "N/A"));
			}
			// These four columns are written again after the loop: a missing referenceId gets a
			// fresh random UUID, isEngaged defaults to "N" and engagedAt to "0", and dateInMilli
			// is always the insert time, whatever the job carried.
			values.put("referenceId", job.optString("referenceId", UUID.randomUUID().toString()));
			values.put("isEngaged", job.optString("engageStatus", "N"));
			values.put("engagedAt", job.optString("engagedAt", "0"));
			values.put("dateInMilli", System.currentTimeMillis());
			// With CONFLICT_REPLACE, a job whose reqId is already stored replaces that whole row
			// instead of failing.
			db().insertWithOnConflict(DataInventoryXML.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} else if (methodName.equals("updateStatusByID")) {
			update(reqId, "status", job.getString("status"));
		} else if (methodName.equals("updateReasonByID")) {
			update(reqId, "reason", job.getString("reason"));
		} else if (methodName.equals("updateblopUploadByID")) {
			update(reqId, "blopUpload", job.getString("blopUpload"));
		} else if (methodName.equals("updateblopUploadUrlsByID")) {
			update(reqId, "blopUploadUrls", job.getString("blopUploadUrls"));
		} else if (methodName.equals("updateDataByID")) {
			update(reqId, "data", job.get("data").toString());
		} else if (methodName.equals("changeAttributeValue")) {
			// The column name comes from the job itself, so this can set any column that update
			// accepts.
			update(reqId, job.getString("attributeName"), job.getString("attributeValue"));
		} else if (methodName.equals("deleteSelectedNodes")) {
			// reqIdList is a JSON array encoded as a string; for example "[\"r1\",\"r2\"]" runs
			// two deletes, and an id with no row deletes nothing.
			JSONArray reqIds = new JSONArray(job.getString("reqIdList"));
			for (int i = 0; i < reqIds.length(); i++) {
				db().delete(DataInventoryXML.TABLE, "reqId=?", new String[] { reqIds.getString(i) });
			}
		} else if (methodName.equals("periodicLogsCleaner")) {
			// AppUtils turns the job's time into a millisecond cutoff, and only rows that are both
			// 'submitted' and older than it are removed.
			String before = AppUtils.getMillisDaysAgo(job.getString("CurrentTimeInMilli"));
			int removed = db().delete(DataInventoryXML.TABLE, "status='submitted' AND dateInMilli<?", new String[] { before });
			logger.info("AutoLogDelete: removed " + removed + " submitted nodes");
		} else {
			logger.error("Unknown job " + methodName);
		}
	}

	/**
	 * Sets the one column on every row whose reqId matches; when no row matches, nothing changes.
	 */
	private void update(String reqId, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		db().update(DataInventoryXML.TABLE, values, "reqId=?", new String[] { reqId });
	}

	/**
	 * The database is fetched from Database on each call, and no handle is kept here.
	 */
	private SQLiteDatabase db() {
		return Database.getWritableDatabase();
	}
}
