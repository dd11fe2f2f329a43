/*
 * Holds one bounded queue of JSON jobs, shared by the whole program. Producers fill it through
 * enqueue, and a JobProcessor thread started by startConsumer drains it.
 */
package com.brisaria.BauliMT.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobQueue {
	private static BlockingQueue<JSONObject> jobQueue = new ArrayBlockingQueue<JSONObject>(250);
	static Logger logger= LoggerFactory.getLogger(JobQueue.class);
	
	public static void enqueue(JSONObject job) {
		try {
			// Null or empty jobs are dropped. put blocks while 250 jobs are already waiting.
			if(job!=null && job instanceof JSONObject && job.length() > 0) {
				jobQueue.put(job);
			}
		} catch (InterruptedException e) {
			logger.error("Error while putting jobs to the queue "+job.toString());
		}
	}
	
	public static void startConsumer() {
		try {
			// Each call starts another consumer on the same queue.
			JobProcessor consumer = new JobProcessor(jobQueue, AppSettings.appJobsFileName);

			// Start the Consumer Thread
			new Thread(consumer).start();
			logger.info("Jobs consumer thread Initialized.");
		}catch(Exception e){
			logger.error("Error while starting jobs consumer thread. "+e.getMessage());
		}
	}
}
