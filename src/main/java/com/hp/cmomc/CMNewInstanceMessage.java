/*
 * Asks the remote side to create an instance of className. sendData sends one line naming the
 * class. readData expects '{', parses the instance body into result, then expects '}', logging and
 * throwing IOException on either syntax error.
 */
package com.hp.cmomc;

import java.io.IOException;

/**
 * Send a message to the remote side to construct a new
 * instance of the given class name.
 */
class CMNewInstanceMessage extends CMConnectionMessage {

String className;
CMInstance result;

CMNewInstanceMessage(CMConnection connection, String className, CMLog log) {
    super(connection, "new instance", connection.defaultTimeout, log);
    this.className = className;
    }

protected
void sendData() throws IOException {
    w.println("className = \"" + className + "\";");
    }

protected
void readData() throws IOException, CMBadSyntaxException {

    // instance {
    if (!r.skipThrough('{', ";}")) {
      log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
      throw new IOException("Syntax error, expected '{'");
      }

    // Parse the instance body
    try {
      // CMTransactionConflictException from this call is rethrown as an unchecked
      // RuntimeException.
      result = CMInstance.unserializeIn (r, null, null);
      }
    catch (CMTransactionConflictException ignore) {
      throw new RuntimeException("Unexpected Exception");
      }

    // }
    if (!r.skipThrough('}', ";{")) {
      log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
      throw new IOException("Syntax error, expected '}'");
      }
    }

}
