/*
 * Connection event whose source is the CMConnection and whose type is an int such as READY or
 * DROPPED; the constructor does not check the value.
 */
package com.hp.cmomc;

import java.util.EventObject;

public class CMConnectionEvent extends EventObject {
  int type;

  public static final int READY = 1;
  public static final int DROPPED = 2;
  public static final int CLEARED = 3;
  public static final int SCOPE_CHANGED = 4;

  CMConnectionEvent(CMConnection conn, int type) {
    super(conn);
    this.type = type;
  }
  public int getType() { return type; }
}
