package com.hp.cmomc;

/**
 * Thrown for schema errors. The log file is handed to CMException.
 */
public class CMSchemaException extends CMException {

    CMSchemaException(String message, CMLog logFile) {
	super(message, logFile);
    }

}
