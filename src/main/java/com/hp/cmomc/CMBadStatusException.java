/*
 * Subtype of CMSecurityException for a bad status; the message is optional.
 */
package com.hp.cmomc;

public class CMBadStatusException extends CMSecurityException {
  public CMBadStatusException() {
    super();
  }
  public CMBadStatusException(String s) {
    super(s);
  }
}
