/*
 * Checked exception for MOF or query text that fails parsing.
 */
package com.hp.cmomc;

public class CMBadSyntaxException extends Exception {
  public CMBadSyntaxException() {
    super();
  }
  public CMBadSyntaxException(String s) {
    super(s);
  }
}
