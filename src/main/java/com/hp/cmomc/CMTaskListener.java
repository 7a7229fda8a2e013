package com.hp.cmomc;

import java.util.EventListener;

/**
 * Interface for task listener.  Integrators can implement this 
 * interface to get updates during a long-running task, such as
 * firing rules or clearing the object cache.
 */
public interface CMTaskListener extends EventListener
{
	/** Task type for firing work. */
	public static final int CMVIEW_FIRE_WORK = 1;
	/** Task type for clear cache work. */
	public static final int CLEARCACHE_WORK = 2;

	
	/**
	 * Start a task.  
	 * @param taskType Type of task of progress starting.
	 */
	void start(int taskType);
	
	/**
	 * Progress reporting.  The number of work done (finished) is reported 
	 * @param progress Task progress.
	 */
	void progressChanged(int progress);
	
	/**
	 * Progress reporting.  Message is reported 
	 * @param progress Task progress.
	 */
	void progressChanged(String progress);
	
	/**
	 * Done.
	 */
	void done();
	
}
