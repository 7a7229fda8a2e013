package com.hp.cmomc;

/**
 * thrown if API does not support the opertation requested by the
 * user
 *
 */
public class CMUnsupportedException extends CMException
{

    /**
     * Package-private; the log overload passes a CMLog on to CMException.
     */
    CMUnsupportedException(String text)
    {
        super(text);
    }
    
    CMUnsupportedException(String text, CMLog log)
    {
        super(text, log);
    }
}
