/*
 * The "connect" message that opens a session. sendData writes the ascii format, transport version
 * 1, the client version, and an optional log category and log path. readData parses the server's
 * brace-delimited reply into fields. String fields stay null and the received flags stay false for
 * entries the reply leaves out.
 */
package com.hp.cmomc;

import java.io.IOException;

class CMConnectMessage extends CMConnectionMessage {
  int logCategory;
  String logPathStr;
  int omTransportVersion;
  int omTransportMinVersion;
  /**
   * Set only when the reply has the matching entry, which separates an absent version from the int
   * default of 0.
   */
  boolean omTransportVersionRcvd = false;
  boolean omTransportMinVersionRcvd = false;
  String omClientMinVersion = null;
  String omVersion = null;
  String format = null;

  CMConnectMessage(
      CMConnection cn,
      int minLogCategory,
      String logPathStr,
      CMLog in_log)
  {
    super(cn, "connect", cn.defaultTimeout, in_log);
    this.logCategory = minLogCategory;
    this.logPathStr = logPathStr;
  }
  protected void sendData() throws IOException {
    w.println("format = \"ascii\";");
    w.println("transportVersion = 1;");
    w.println("clientVersion = " + CMVersion.getVersion() + ";");
    // A category of OFF or less omits maxlogCategory. Otherwise it is clamped: ERROR is sent as
    // INFO, 9 as DEBUG, and TRACE is sent unchanged.
    if (logCategory > CMLog.OFF) {
      // clamp the requested log category to the range INFO..DEBUG
      int maxlogcat = logCategory;
      if (logCategory < CMLog.INFO)
        maxlogcat = CMLog.INFO;
      else if (logCategory > CMLog.DEBUG)
        maxlogcat = CMLog.DEBUG;
      w.println("maxlogCategory = " + maxlogcat + ";");
    }
    if (logPathStr != null)
      w.println("logPath = \"" + logPathStr + "\";");
  }
  protected void readData() throws IOException, CMBadSyntaxException {
    String line, n, v;
    if (!r.skipThrough('{', ";}"))
    {
      log.writemsg(logPath, CMLog.TRACE,
          "Syntax error, expected '{'");
      throw new IOException("Syntax error, expected '{'");
    }
    r.skipWhitespace();
    line = r.readLine();
    // Unknown names are ignored, and a repeated name keeps its last value.
    while (!line.startsWith("}")) {
      n = getName(line);
      v = getValue(line);
      if (n.equals("transportVersion")) {
        // parseInt throws NumberFormatException on a value such as "1.0"; it is not caught here
        // and is not an IOException.
        omTransportVersion = Integer.parseInt(v);
        omTransportVersionRcvd = true;
      } else if (n.equals("transportMinVersion")) {
        omTransportMinVersion = Integer.parseInt(v);
        omTransportMinVersionRcvd = true;
      } else if (n.equals("clientMinVersion")) {
        omClientMinVersion = v;
      } else if (n.equals("omVersion")) {
        omVersion = v;
      } else if (n.equals("format")) {
        format = v;
      }
      line = r.readLine();
    }
  }
}
