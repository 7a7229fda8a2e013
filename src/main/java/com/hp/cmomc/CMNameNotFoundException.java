package com.hp.cmomc;

/**
   Thrown in the CMNameValuePair setValueInPairs method
   when the name cannot be found in the pairs array.
 */
public
class CMNameNotFoundException extends CMSecurityException {

/**
 * Raised only by setValueInPairs.
 */
CMNameNotFoundException(String exceptionMessage) {
    super(exceptionMessage);
    }

}
