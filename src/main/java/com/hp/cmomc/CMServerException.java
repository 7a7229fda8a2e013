package com.hp.cmomc;

/**
 * A general CMCI failure that implies a server process is generating the
 * error message.
 */
public class CMServerException extends CMException {
    /**
     * Requires both a message and a log, unlike the sibling exceptions.
     */
    CMServerException(String s, CMLog log) {
        super(s, log);
    }
}
