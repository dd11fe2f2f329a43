/*
 * Fetches one DownloadTask's file into its folder and then optionally updates the linked database
 * record. The target path is checked to stay inside the folder. If the local file already has the
 * expected size, nothing is fetched; otherwise the URL is streamed to disk. Errors are printed and
 * not thrown, and the record update runs only when the file is known to be complete.
 */
package com.brisaria.BauliMT.app;

import com.brisaria.BauliMT.db.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class FileDownloader {
	public static void downloadFile(DownloadTask downloadTask) {
	    InputStream in = null;
	    OutputStream out = null;
	    boolean downloaded = false;
	    try {               
	            // Strips a "file:" prefix so a file URI can be used as a plain path.
	            String folderPath = downloadTask.getFolder().replace("file:", "");
	            File file = new File(folderPath+"/"+downloadTask.getFileName());
	            // Throws before anything is read or written when the file name climbs out of the
	            // folder, and the catch below ends the download.
	            ensureInsideFolder(folderPath, file);
	            long fileSize = 0l, newFileSize = 0l;
				if (file.exists()) {
					fileSize = file.length();
				}
				if (downloadTask.getFileSize() != null){
					String size = downloadTask.getFileSize();
					// Uses the last dot, so "2048.0" gives 2048 and "2048" parses whole; a
					// non-numeric size throws and skips the download.
					int index = size.lastIndexOf(".");
					if(index != -1)
						newFileSize = Long.parseLong(size.substring(0, index));
					else
						newFileSize = Long.parseLong(size);
				}
				// Skip the download when the local file already has the expected size
				if (downloadTask.getFileSize() != null && fileSize == newFileSize) {
					in = null;
					downloaded = true;
				} else {
	            // Only spaces are escaped; other characters in the URL are used as given.
	            URL url = new URL(downloadTask.getUrl().replace(" ", "%20"));
	            URLConnection conn = url.openConnection();
	            conn.connect();
            	in = new BufferedInputStream(url.openStream());
            
            // Opens the target for overwrite, replacing any partial or outdated copy.
            out = new FileOutputStream(file);
            byte data[] = new byte[4096];
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            // Set only after the whole stream is copied; a failure mid-copy leaves a partial file
            // and no record update.
            downloaded = true;
				}
    } catch (Exception e) {
            e.printStackTrace();
    } finally {
            try {
                    if (out != null) {
                            out.flush();
                    }
                    AppUtils.closeQuietly(in, out);
                    
                    // The record is updated when the file was downloaded or was already complete.
                    if(downloadTask.isUpdateDatabase() && downloaded)
                    	updateRecord(downloadTask);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }
}	
	
	/**
	 * Canonical paths resolve ".." segments, so folder /data/dl with name "../x" gives /data/x and
	 * fails. The trailing separator keeps a sibling such as /data/dl2 from passing the prefix
	 * check.
	 */
	private static void ensureInsideFolder(String folderPath, File file) throws IOException {
		String basePath = new File(folderPath + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("File name resolves outside the download folder: " + file.getName());
		}
	}
	
	/**
	 * Writes the task's JSON data to its table by record key, and only when that table exists.
	 */
	public static void updateRecord(DownloadTask downloadTask){
		String key = downloadTask.getRecordKey();
		String tableName = downloadTask.getTableName();
		JSONObject jsonData = downloadTask.getJsonData();

		if (Database.checkExistingTables(tableName)) {
			Database.update(tableName, jsonData, key);
		}
	}
}
