package com.hp.cmomc;

/**
 * Thrown if the scope is set to ALL in a data type that does not support it.
 * Only some data types are valid in an ALL scope.
 *
 */
public class CMScopeException extends CMException {
    /**
     * Package-private constructors allow only this package to create the exception.
     */
    CMScopeException() {
        super();
    }

    CMScopeException(String s) {
        super(s);
    }

    CMScopeException(String s, CMLog log) {
        super(s, log);
    }
}
