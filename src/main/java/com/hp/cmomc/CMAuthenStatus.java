/*
 * Maps integer authentication status codes to display text and back; both directions fall back to
 * UNKNOWN for anything they do not recognize.
 */
package com.hp.cmomc;

public class CMAuthenStatus
{
  public static final int UNKNOWN = 0;

  private static String UNKNOWN_STR = "unknown";

  public static final int CONTINUE = 1;

  private static String CONTINUE_STR = "continue";

  public static final int OK = 2;

  private static String OK_STR = "authenticated";

  public static final int FAIL = 3;

  private static String FAIL_STR = "unauthenticated";

  public static final int MAX_TRIES_REACHED = 4;

  private static String MAX_TRIES_REACHED_STR = "unauthenticated (maximum tries reached)";

  public CMAuthenStatus() {
  }

  /**
   * Any code outside 0 to 4, for example 7, falls to the default and yields the same text as
   * UNKNOWN.
   */
  public static String statusToString(int status) {
    switch (status) {
    case UNKNOWN: return UNKNOWN_STR;
    case CONTINUE: return CONTINUE_STR;
    case OK: return OK_STR;
    case FAIL: return FAIL_STR;
    case MAX_TRIES_REACHED: return MAX_TRIES_REACHED_STR;
    default: return UNKNOWN_STR;
    }
  }

  /**
   * Matching is exact and case-sensitive, so "Authenticated" gives UNKNOWN, and a null argument
   * throws NullPointerException from equals. Round trip: FAIL becomes "unauthenticated", which
   * maps back to FAIL.
   */
  public static int statusFromString(String string) {
    if (string.equals(CONTINUE_STR))
      return CONTINUE;
    else if (string.equals(OK_STR))
      return OK;
    else if (string.equals(FAIL_STR))
      return FAIL;
    else if (string.equals(MAX_TRIES_REACHED_STR))
      return MAX_TRIES_REACHED;
    else
      return UNKNOWN;
  }
}
