/*
 * Signals a transport failure, passing a message and optionally a CMLog to the CMException base.
 */
package com.hp.cmomc;

/**
 * thrown if problems with transport
 *
 */
public class CMTransportException extends CMException
{
    CMTransportException(String text)
    {
        super(text);
    }
    
    CMTransportException(String text, CMLog log)
    {
        super(text, log);
    }
}
