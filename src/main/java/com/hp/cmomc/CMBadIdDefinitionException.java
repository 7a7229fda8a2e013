/*
 * Checked exception for an invalid id definition; the message is optional.
 */
package com.hp.cmomc;

public class CMBadIdDefinitionException extends Exception {
  public CMBadIdDefinitionException() {
    super();
  }
  public CMBadIdDefinitionException(String s) {
    super(s);
  }
}
