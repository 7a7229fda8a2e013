/*
 * Checked exception for an invalid table definition; the message is optional.
 */
package com.hp.cmomc;

public class CMBadTableDefinitionException extends Exception {
  public CMBadTableDefinitionException() {
    super();
  }
  public CMBadTableDefinitionException(String s) {
    super(s);
  }
}
