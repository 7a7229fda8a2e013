/*
 * Opens resource bundles by name and looks up message text, printing a notice and returning null
 * instead of throwing when the bundle or the key is missing.
 */
package com.hp.cmomc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

class CMResBundleMsg {

    static ResourceBundle openResourceBundle(String bundle){
	ResourceBundle rb = null;
	try {
	    rb = ResourceBundle.getBundle(bundle);
	} catch (MissingResourceException e){
	    System.err.println("Could not open Resource bundle " + bundle);
	}
	return rb;
    }

    static String getMessage(ResourceBundle rb, String key ){
	String message = null;
	try {
	    // rb must be non-null; a null result from openResourceBundle cannot be passed here.
	    message = rb.getString(key);
	} catch (MissingResourceException e) {
	    System.out.println("Could not get message text for   " + key);
	}
	return message;
    }
}
