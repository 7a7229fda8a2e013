/*
 * A "get authentication" connection message that sends the mechanism and output token as quoted
 * assignments and reads a brace-delimited reply, keeping its token entry as inputToken.
 */
package com.hp.cmomc;

import java.io.IOException;

class CMAuthenticationMessage extends CMConnectionMessage {
  String mechanism;
  String outputToken;
  String inputToken;

  CMAuthenticationMessage(CMConnection cn, String mechanism,
      String outputToken, CMLog in_log) {
    super(cn, "get authentication", cn.defaultTimeout, in_log);
    this.mechanism = mechanism;
    this.outputToken = outputToken;
  }
  protected void sendData() throws IOException {
    w.println("authenMechanism = \"" + mechanism + "\";");
    w.println("token = \"" + outputToken + "\";");
  }
  protected void readData() throws IOException {
    String line;
    String name, value;
    if (!r.skipThrough('{', ";}"))
    {
      log.writemsg(logPath, CMLog.TRACE,
          "Syntax error, expected '{'");
      throw new IOException("Syntax error, expected '{'");
    }
    r.skipWhitespace();
    line = r.readLine();
    // Reads one entry per line until a line starting with '}'. Names other than token are ignored,
    // and a repeated token keeps the last value.
    while (!line.startsWith("}")) {
      name = getName(line);
      value = getValue(line);
      if (name.equals("token"))
        inputToken = value;
      line = r.readLine();
    }
  }
}
