/*
 * For each table named in downloadImgConfig, it builds a query over the fileName, blobKey and
 * filePath columns of every configured suffix. The query selects rows where any filePath is empty,
 * plus the optional filter. Each empty filePath that has both a file name and a blob key is then
 * resolved. If the file is missing on disk, a DownloadTask is queued to fetch it and write the
 * path back. If the file already exists, the path is written straight away. Any JSON or database
 * error outside the per-image update ends the whole run and only prints the stack trace.
 */
package com.brisaria.BauliMT.app;

import android.database.DatabaseUtils;

import com.brisaria.BauliMT.db.Database;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues the images of the configured tables' rows whose filePath column is still empty, and fills
 * filePath for the images already on disk. Keys: dirName, downloadImgConfig, filterCond.
 */
public class DownloadImageInBackground implements Runnable {
	private JSONObject downloadConfig;

	public DownloadImageInBackground(JSONObject downloadConfig) {
		this.downloadConfig = downloadConfig;
	}

	@Override
	public void run() {
		try {
			String folder = downloadConfig.getString("dirName");
			String dirName = downloadConfig.getString("dirName");
			if(folder.contains("file://")){
				folder = folder.replace("file://", "");
			}
			JSONObject downloadImgConfig = downloadConfig.getJSONObject("downloadImgConfig");
			String filterCondition = downloadConfig.has("filterCond") ? downloadConfig.getString("filterCond") : "";
			Iterator<?> tableNameItr = downloadImgConfig.keys();
			while (tableNameItr.hasNext()){
				String tableName = (String) tableNameItr.next();
				JSONArray columnSuffixes = downloadImgConfig.getJSONArray(tableName);
				String condition = "";
				String columnToCheck = "";
				for(int i = 0;i< columnSuffixes.length();i++){
					String columnSuffix = columnSuffixes.getString(i);
					columnToCheck += "fileName" + columnSuffix + ",";
					columnToCheck += "blobKey" + columnSuffix + ",";
					columnToCheck += "filePath" + columnSuffix + ",";
					if(i == 0){
						condition += " WHERE ";
					}
					// For example, suffixes ["1","2"] build " WHERE filePath1 = '' OR filePath2 =
					// '' OR " before trimming.
					condition += "filePath" + columnSuffix + " = '' OR ";
				}
				// Removes the trailing " OR " (four characters) and appends filterCond exactly as
				// given, so filterCond must bring its own leading connector. An empty suffix array
				// leaves condition empty, and this substring throws, ending the run for all
				// tables.
				condition = condition.substring(0, condition.length() - 4) + filterCondition;
				columnToCheck = columnToCheck.substring(0, columnToCheck.length() - 1);
				// Tables that do not exist yet are skipped.
				if(Database.checkExistingTables(tableName)){
					JSONArray rows = (JSONArray)Database.executeRawQuery("SELECT DISTINCT "+columnToCheck+" FROM "+ tableName + condition);
					for(int j = 0;j< rows.length();j++){
						JSONObject rowData = rows.getJSONObject(j);
						for(int i = 0;i< columnSuffixes.length();i++){
							String columnSuffix = columnSuffixes.getString(i);
							String filePath = rowData.optString("filePath"+columnSuffix, "");
							if(filePath.equals("")){
								String fileName = rowData.optString("fileName"+columnSuffix, "");
								String url = rowData.optString("blobKey"+columnSuffix, "");
								if(!fileName.equals("") && !url.equals("")){
									// folder is joined directly to the name, so dirName must end
									// with a path separator.
									filePath = folder + fileName;
									File imgFile = new File(filePath);
									if(!imgFile.exists()){
										// The key is the file name in that suffix's column, so
										// every row sharing that file name gets the path.
										String whereCondition = "where fileName"+columnSuffix+" = "+DatabaseUtils.sqlEscapeString(fileName);
										JSONObject imgPathData = new JSONObject();
										imgPathData.put("filePath"+columnSuffix, filePath);
										DownloadTask downloadTask = new DownloadTask();
										downloadTask.setFileName(fileName);
										downloadTask.setFolder(dirName);
										downloadTask.setUrl(url);
										downloadTask.setRecordKey(whereCondition);
										downloadTask.setJsonData(imgPathData);
										downloadTask.setUpdateDatabase(true);
										downloadTask.setTableName(tableName);
										// The queue check stops the same image being queued twice
										// when several rows or repeated runs reach it.
										if(!DownloadQueue.isQueued(downloadTask)) {
											DownloadQueue.enqueue(downloadTask);
										}
									}else{
										JSONObject imgPathData = new JSONObject();
										imgPathData.put("filePath"+columnSuffix, filePath);
										String whereCondition = "where fileName"+columnSuffix+" = "+DatabaseUtils.sqlEscapeString(fileName);
										try {
											// A failed update is only printed, so the remaining
											// images are still processed.
											Database.update(tableName, imgPathData, whereCondition);
										}catch (Exception e){
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
