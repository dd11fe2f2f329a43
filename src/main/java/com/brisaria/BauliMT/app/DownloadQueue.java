/*
 * Holds one static bounded queue of download tasks shared by producers and consumers. enqueue adds
 * to it, isQueued checks for a matching task, and startDownloadThread hands the same queue to a
 * DownloadProcessor on a new thread. Each call to startDownloadThread starts one more consumer on
 * this same queue. Matching uses DownloadTask.equals, so tasks are compared only by URL.
 */
package com.brisaria.BauliMT.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadQueue {
	
	/**
	 * Capacity is 250; put blocks the caller while the queue is full.
	 */
	private static BlockingQueue<DownloadTask> queue = new ArrayBlockingQueue<DownloadTask>(250);
	
	static Logger logger = LoggerFactory.getLogger(DownloadQueue.class);
	
	/**
	 * Null tasks are dropped silently; an interrupt while waiting for space logs and loses the
	 * task, and keeps the thread's interrupt flag set.
	 */
	public static void enqueue(DownloadTask downloadTask){
		try{
			if(downloadTask != null && downloadTask instanceof DownloadTask){
				queue.put(downloadTask);
			}
		}catch(InterruptedException e){
			logger.error("Error while putting jobs to the queue "+downloadTask.toString());
			Thread.currentThread().interrupt();
		}
	}
	
	public static boolean isQueued(DownloadTask downloadTask){
		try{
			if(downloadTask != null && downloadTask instanceof DownloadTask){
				// A task with the same URL counts as queued even if its folder, file name or
				// record differ.
				return queue.contains(downloadTask);
			}
		}catch(Exception e){
			logger.error("Error while checking element exist or not in queue "+downloadTask.toString());
		}
		return false;
	}
	public static void startDownloadThread(){
		try{
			DownloadProcessor downloadProcessor = new DownloadProcessor(queue);
			Thread downloadThread = new Thread(downloadProcessor);
			downloadThread.start();
			logger.info("Download thread Initialized.");
		}catch(Exception e){
			logger.error("Error while starting downloader threads. "+e.getMessage());
		}
	}
}
