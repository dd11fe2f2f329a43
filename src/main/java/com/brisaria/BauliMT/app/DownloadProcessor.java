package com.brisaria.BauliMT.app;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The download thread: takes each queued task and fetches it; DownloadService.blobBatchCount holds
 * the task, and DownloadService.downloadedUrls its URL, while it is being fetched.
 */
public class DownloadProcessor implements Runnable {
	private BlockingQueue<DownloadTask> queue;
	static Logger logger = LoggerFactory.getLogger(DownloadProcessor.class);

	public DownloadProcessor(BlockingQueue<DownloadTask> queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		while (true) {
			try {
				DownloadTask downloadTask = queue.take();
				DownloadService.blobBatchCount.add(downloadTask);
				DownloadService.downloadedUrls.add(downloadTask.getUrl());
				try {
					FileDownloader.downloadFile(downloadTask);
				} finally {
					DownloadService.blobBatchCount.remove(downloadTask);
					DownloadService.downloadedUrls.remove(downloadTask.getUrl());
				}
			} catch (InterruptedException e) {
				logger.error("Download thread interrupted.");
				return;
			}
		}
	}
}
