package com.hp.cmomc;

import java.util.ResourceBundle;

/**
 * A CMLog object will have a collection of paths inside itself,
 * each holding the enabled flag, category and resource bundle
 * of one path.
 */
class CMLogPath {
	
	String name;
	boolean enabled;
	int category;
	ResourceBundle resb;
	String resFile;
	
	/** Constructor called from CMLog class */
	CMLogPath() {
	}

	/** Copy constructor */
	CMLogPath(CMLogPath cp) {
		name = cp.name;
		enabled = cp.enabled;
		category = cp.category;
		resb = cp.resb;
		resFile = cp.resFile; 
	}
	
	/**
	 * Initialize ourselves with a checkpoint instance
	 */
	void setEntry(CMInstance inst) {
		// The casts and unboxing assume the path-table layout; a null enabled or category throws
		// NullPointerException.
		name = (String)inst.get("name");
		enabled = ((Boolean)inst.get("enabled")).booleanValue();
		category = ((Integer)inst.get("category")).intValue();
		resFile = (String)inst.get("resFile");
		if(resFile == null) {
			resb = null;
		} else {
			resb = CMResBundleMsg.openResourceBundle(resFile);	
		}
	}

	/**
	 * Initialize ourselves with the given values
	 */
	public void setEntry(String name, boolean enabled, int category, String resFile) {
		this.name = name;
		this.enabled = enabled;
		this.category = category;
		this.resFile = resFile;
		// A null file clears any bundle set earlier, so messages then fall back to no path bundle.
		if(resFile == null) {
			resb = null;
		} else {
			resb = CMResBundleMsg.openResourceBundle(resFile);	
		}
	}
}
