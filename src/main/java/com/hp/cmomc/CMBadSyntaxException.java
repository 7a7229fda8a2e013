package com.hp.cmomc;

/**
 * Thrown when MOF or query text cannot be parsed.
 */
public class CMBadSyntaxException extends java.lang.Exception {
  public CMBadSyntaxException() {
    super();
  }
  public CMBadSyntaxException(String s) {
    super(s);
  }
}
