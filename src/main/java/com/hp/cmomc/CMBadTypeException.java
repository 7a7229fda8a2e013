/*
 * Checked exception for a value of the wrong type; message optional.
 */
package com.hp.cmomc;

public class CMBadTypeException extends Exception {
  public CMBadTypeException() {
    super();
  }
  public CMBadTypeException(String message) {
    super(message);
  }
}
