/*
 * Subtype of CMSecurityException for a bad token; the message is optional.
 */
package com.hp.cmomc;

public class CMBadTokenException extends CMSecurityException {
  public CMBadTokenException() {
    super();
  }
  public CMBadTokenException(String s) {
    super(s);
  }
}
