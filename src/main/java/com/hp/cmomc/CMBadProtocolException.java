/*
 * Checked exception for a protocol problem; the message is optional.
 */
package com.hp.cmomc;

public class CMBadProtocolException extends Exception {
  public CMBadProtocolException() {
    super();
  }
  public CMBadProtocolException(String s) {
    super(s);
  }
}
