package com.hp.cmomc;

/**
 * thrown if variable not set in a query
 *
 */
public class CMUnsetQueryVariableException extends Exception
{
    /**
     * Package-private constructors, so only code in this package can throw it.
     */
    CMUnsetQueryVariableException()
    {
        super();
    }
    
    CMUnsetQueryVariableException(String msg)
    {
        super(msg);
    }
}
