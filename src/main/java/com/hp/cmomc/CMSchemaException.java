package com.hp.cmomc;

/**
 * Thrown for schema errors. The log is handed to CMException.
 */
public class CMSchemaException extends CMException {

    CMSchemaException(String message, CMLog log) {
	super(message, log);
    }

}
