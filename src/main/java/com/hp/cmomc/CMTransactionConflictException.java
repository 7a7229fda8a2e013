package com.hp.cmomc;

/**
 * thrown if the data underlying a transaction has changed since
 * it was opened
 *
 */
public class CMTransactionConflictException extends Exception
{
    /**
     * Package-private constructors, so only code in this package can throw it.
     */
    CMTransactionConflictException()
    {
        super();
    }
    
    CMTransactionConflictException(String msg)
    {
        super(msg);
    }
}
