package com.hp.cmomc;

/**
 * An object that wants to be notified of changes in a CMLog
 * should implement this interface and register itself with
 * CMLog.addListener.
 */
public interface CMLogListener {

	/** This is fired if the data in the log has changed. */
	public void logChanged(CMLog log);

}
