/*
 * Per-thread value holder whose initial value in each thread is the string "0".
 */
package com.hp.cmomc;

class CMConnectionThreadLocal extends ThreadLocal {
  private final CMConnection connection;

  CMConnectionThreadLocal(CMConnection connection) {
    this.connection = connection;
  }
  protected Object initialValue() {
    return "0";
  }
}
