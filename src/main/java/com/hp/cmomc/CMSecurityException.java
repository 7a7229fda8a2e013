package com.hp.cmomc;

/**
 * CMCI access to the CIM object manager may be subject to security checks
 * at initialization time or whenever a connection is opened.
 *
 */
public class CMSecurityException extends CMException {
    /**
     * Only classes in this package can construct this exception.
     */
    CMSecurityException() {
        super();
    }

    CMSecurityException(String s) {
        super(s);
    }

    CMSecurityException(String s, CMLog log) {
        super(s, log);
    }
}
