package com.hp.cmomc;

/**
 * Generic CM Exception that holds a log.  The only method
 * that should really be called is getLog().
 */
public class CMException 
    extends Exception {

    /**
     * Stays null unless the constructor that takes a log was used.
     */
    private CMLog log = null;

    CMException() {
    }

    CMException(String s) {
        super(s);
    }

    CMException(String s, CMLog l) {
        super(s);
        log = l;
    }

    public CMLog getLog() {
        return log;
    }
    
}
