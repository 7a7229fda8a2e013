package com.hp.cmomc;

/**
 * A CMLogMessage represents one entry in a log, with it's associated
 * timestamp, message, category, etc.  A CMLogMessage object is returned
 * from a CMLog object when you enumerate through it.
 */

public class CMLogMessage {

	/**
	 * Reads from this live table entry, so a clear() on the log can leave it pointing at a deleted
	 * row.
	 */
	private CMInstance instance;

	CMLogMessage(CMInstance instance) {
		this.instance = instance;
	}
	
	/** Returns the message in a CMLogEntry */
	public String getMessage() {
		return (String)instance.get("message");
	}
	
	/** Returns the category of a CMLogEntry */
	public String getCategory() { 
		// Returns the category name as stored, e.g. "WARNING", not the int constant.
		return (String)instance.get("category");
	}
	
	/** Returns the path of a CMLogEntry */
	public String getPath() { 
		return (String)instance.get("path");
	}
	
	/** Returns the source thread of a CMLogEntry */
	public String getSource() {
		// Holds the thread text written by CMLog, or whatever a copied entry carried.
		return (String)instance.get("source");
	}
	
	/** Returns the timestamp of a CMLogEntry */
	public String getTimestamp() {
		return (String)instance.get("timestamp");
	}
	
}
