/*
 * Mutable description of one download: the source URL, the target folder and file name, and an
 * optional expected size. When updateDatabase is set, it also carries the table, record key and
 * JSON data to write once the file is in place. Two tasks are equal only when both have the same
 * non-null URL.
 */
package com.brisaria.BauliMT.app;

import org.json.JSONObject;

public class DownloadTask {
	private String url;
	private String folder;
	private JSONObject jsonData;
	/**
	 * Kept as text; a decimal part such as "2048.0" is cut off before comparing, and null turns
	 * off the size check.
	 */
	private String fileSize = null;
	private boolean updateDatabase = false;
	private String tableName;
	private String recordKey;
	private String fileName;
	
	public void setUpdateDatabase(boolean updateDatabase) {
		this.updateDatabase = updateDatabase;
	}
	public String getFileName() {
		return fileName;
	}
	public JSONObject getJsonData() {
		return jsonData;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getTableName() {
		return tableName;
	}
	@Override
	public boolean equals(Object object){
		if(object == null)
			return false;
		
		if(!(object instanceof DownloadTask))
			return false;
		
		DownloadTask task = (DownloadTask)object;
		// A task with a null URL equals nothing, not even itself, so isQueued never finds it.
		return (this.url != null && this.url.equals(task.url));
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public boolean isUpdateDatabase() {
		return updateDatabase;
	}
	public String getRecordKey() {
		return recordKey;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public String getFolder() {
		return folder;
	}
	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}
	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}
}
