package com.hp.cmomc;

/**
 * thrown if problems with the name of the repository
 * or query name, etc, since these cannot be determined
 * until the connection is established and ontology compiled
 *
 */
public class CMUserErrorException extends CMException
{
    /**
     * Package-private; always carries a CMLog along with the text.
     */
    CMUserErrorException(String text, CMLog log)
    {
        super(text, log);
    }
    
}
