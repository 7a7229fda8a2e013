package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Connection message common class.
 * This is lower support class for CMConnection.
 */

class CMConnectionMessage {

  /**
   * The writer, reader and buffer for one request. When preSerialized is true, sendData() runs
   * once into s inside deliver(), and send() copies that text instead of calling sendData() again.
   */
  protected CMMOFWriter w;
  protected CMMOFReader r;
  protected StringWriter s;
  protected boolean preSerialized;
  private String operation;
  private int sequence;
  private String status;
  private int errno;
  private volatile int state;
  protected CMLog log;
  private CMLog log_in;
  private Exception exception;
  private long timeout;
  protected CMConnection conn;

  /**
   * Shared by every message, so only the first message constructed registers logPath with the
   * default log.
   */
  private static boolean initialized = false;

  // message states

  static final int
    SENT = 1,
    WAITING_FOR_REPLY = 2,
    CHECK_REPLY = 3,
    DATA_TO_READ = 4,
    DATA_RECEIVED = 5,
    LOG_TO_READ = 6,
    LOG_RECEIVED = 7,
    DONE = 8,
    TIMEDOUT = 9,
    EXCEPTION = 10;

  protected static final String logPath = "cmom.connection.msg";

  // enable special boosted logging for testing purposes

  private boolean boostLogging = false;

  /**
   * @param in_conn      The connection to use
   * @param in_operation The operation to be executed
   * @param in_timeout   The timeout value in milliseconds
   */

  CMConnectionMessage(CMConnection in_conn, String in_operation,
    long in_timeout, CMLog in_log)  {

    conn = in_conn;
    w = null;
    r = null;
    s = null;
    preSerialized = true;
    operation = in_operation;
    timeout = in_timeout;
    sequence = 0;
    state = 0;
    log = new CMLog();
    log_in = in_log;

    if (!initialized) {
      initialized = true;
      try {
        // A path that is already registered is not an error here.
        CMLog.getDefault().addPath(logPath);
      } catch (CMObjectExistsException ex) {}
      if (boostLogging) try {
        CMLog.getDefault().setPathCategory(logPath, CMLog.DEBUG);
      } catch (Exception ex) {}
    }

    CMLog.getDefault().writemsg(logPath, CMLog.DEBUG,
      "Create message: " + in_operation);
  }


  /**
   * Returns true if the transaction has been competed; either sent and
   * responded to, or timed out.
   * @return true if competed
   */

  synchronized boolean isFinished() {
    // DONE, TIMEDOUT and EXCEPTION are the final states; setState() will not leave them.
    if (state == DONE || state == TIMEDOUT || state == EXCEPTION)
      return true;
    else return false;
  }

  /**
   * Returns the seqTransactions.
   * @return int
   */

  int getSequence() {
    return sequence;
  }


  /**
   * Returns the Reader used to get the reply from the server
   * @return  Reader
   */

  CMMOFReader getReader() {
    return r;
  }


  /**
   * Set the Reader used to get the reply from the server
   * @param in_r    Reader to set
   */

  void setReader(CMMOFReader in_r) {
    r = in_r;
  }


  /**
   * Sets the sequence number for the transaction and the reader and writer
   * to use (which are set so that they do not change when the connection
   * is reset).
   */

  void setSequence(int in_seqTransactions)  {
    // A sequence of 0 means none has been assigned, so a second assignment throws.
    if (sequence != 0) throw new RuntimeException ("Setting sequence again");
    sequence = in_seqTransactions;
    w = conn.getWriter();
    r = conn.getReader();
  }


  /**
   * Returns the state of the message
   * @return state
   */

  synchronized int getState() {
    return state;
  }


  /**
   * Sets the state of the message.  Once a field is set to a final value
   * it may no longer be changed.
   * @param in_state
   */

  synchronized void setState(int in_state)  {
    // After a final state is reached, later changes are dropped and only logged with a stack
    // trace, so a late timeout cannot overwrite a completed reply.
    if (!isFinished()) {
      state = in_state;
      CMLog.getDefault().writemsg(logPath, CMLog.DEBUG,
        "Set state for message " + sequence + " to " + in_state);
    }
    else {
      CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Try setState from " + state +
        " to " + in_state);
      CMLog.getDefault().whereAmI("cmom.connection", CMLog.DEBUG,
        "Stack Trace for CMConnectionMessage.setState()");
      CMLog.getDefault().writemsg("cmom.connection", CMLog.TRACE, "Try setState from " + state +
        " to " + in_state);
    }
  }


  /**
   * Sets the status of the message.
   * @param in_status
   */

  void setStatus(String in_status)  {
    status = in_status;
  }


  /**
   * Sets the error number of the message.  This is meaningful only in some cases where
   * the status string indicates and error.
   * @param in_errno
   */

  void setErrno(int in_errno)  {
    errno = in_errno;
  }


  /**
   * Sets the exception encountered while processing the message.
   * @param in_exception
   */

  void setException(Exception in_exception)  {
    exception = in_exception;
  }


  /**
   *  Writes and flushes a transaction, and reads the response.
   *  @throws IOException
   *  @throws InterruptedException
   *  @throws CMException
   */

  void deliver() throws IOException, InterruptedException, CMException {
    // Serializes the request data before handing the message to the connection. w is cleared
    // afterwards, so send() needs a writer assigned again, as setSequence() does.
    if (preSerialized) {
      s = new StringWriter();
      w = new CMMOFWriter(new BufferedWriter(s));
      sendData();
      w.flush();
      w = null;
    }
    conn.deliver(this, timeout);
    // The outcome comes from the state the message was left in by the delivery.
    complete();
  }


  /**
   * Sends the message to the server via the writer.
   */

  void send() throws IOException {
    CMLog.getDefault().writemsg(logPath, CMLog.DEBUG,
      "Sending " + sequence + " \"" + operation + "\"");
    // Wire form, e.g. request 5 { operation = "x"; data { ...data... } }.
    w.println("request " + sequence + " {");
    w.println("operation = \"" + operation + "\";");
    w.println("data {");
    if (preSerialized) {
      w.print(s.toString());
    }
    else sendData();
    w.println("}");
    w.println("}");
    w.flush();
    CMLog.getDefault().writemsg(logPath, CMLog.DEBUG, "Sending done");
    setState(SENT);
  }

  /**
   * Process reply from the server.  The reply is either okay or contains an exception,
   * and may have an updated log set (to be incorporated into the log of the connection).
   * @throws IOException
   * @throws CMException
   * @throws InterruptedException
   */

  void complete()
    throws IOException, CMException, InterruptedException {
    // The returned log is copied to the default log and the caller's log before the status is
    // checked, so it is kept on errors too.
    if (state == DONE)  {
      if (status == null) throw new RuntimeException("invalid connection message state");
      CMLog.getDefault().write(log);
      if (log_in != null) log_in.write(log);
      // The status keeps its surrounding quotes, so success is the literal "ok" with quotes.
      if (status.equals("\"ok\"")) 
      {
        CMLog.getDefault().writemsg(logPath, CMLog.DEBUG,
          "Received " + sequence);
        return;
      }
      else throw getCMException(status, errno);
    }
    else if (state == TIMEDOUT) throw new InterruptedException ("timed out");
    else if (state == EXCEPTION)  {
      // Resets the stack trace to the current point, so it shows where complete() rethrew it.
      exception.fillInStackTrace();
      if (exception instanceof IOException) throw (IOException)exception;
      if (exception instanceof InterruptedException) throw (InterruptedException)exception;
      // Checked before the general CMException case so that bad syntax from the server is reported
      // as a transport error.
      if (exception instanceof CMBadSyntaxException) throw
        (new CMTransportException(exception.getMessage()));
      if (exception instanceof CMException) throw (CMException)exception;
      exception.printStackTrace();
      throw new RuntimeException("unexpected exception");
    }
    else
    {
      throw new RuntimeException("unexpected connection message state");
    }
  }


  /**
   * Sends parameters for a message to the server via the writer.
   * The data section braces and spaces are already written.
   */

  protected void sendData() throws IOException {}

  /**
   * Reads the data response from the server.
   * If the message is not pre-serialized, readData() must be overriden by the
   * message type to read the response data.
   * @throws IOException
   * @throws CMBadSyntaxException
   * @throws CMException
   * @throws CMTransactionConflictException
   */

  protected void readData()
    throws IOException, CMBadSyntaxException, CMTransactionConflictException, CMException {
    // The default reply handling skips the data section: after the opening brace it discards lines
    // until the matching closing brace.
    if(!r.skipThrough('{', ";}")) {
      CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
      throw new IOException("Syntax error from server, expected '{'"); }
    consumeMessage(r, 1);
  }


  /**
   * Reads a log from the server.  All messages are followed by a log.  This
   * log must always be read, regardless of whether the message was okay or there
   * was some error.  If multiple log messages are returned it is not necessary
   * to do anything about the redundancy.  And if something requiring special
   * handling occurs during the processing of the message it should be indicated
   * in the log message.
   * @throws IOException
   * @throws CMTransactionConflictException
   * @throws CMBadSyntaxException
   */

  protected void readLog()
    throws IOException, CMTransactionConflictException, CMBadSyntaxException {
    if(!r.skipThrough('{', ";}")) {
      CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
      // The message is put in its final DONE state before throwing, so later state changes are
      // ignored.
      setState(DONE);
      throw new IOException("Syntax error from server, expected '{'"); }
    CMInstanceTable itab = CMInstanceTable.unserializeIn(r, null);
    r.skipWhitespace();
    // Marks at least the 9 characters of "instance ", so reset() returns to the keyword for
    // unserializeIn().
    r.mark(9);
    while (r.startsWith("instance ")) {
      r.reset();
      CMInstance i = CMInstance.unserializeIn(r, null, itab);
      try {
        log.write(i);
      }
      catch (CMBadTableDefinitionException ex) {
        throw new RuntimeException ("Unable to capture log message: " + ex.getMessage());
      }
      r.skipWhitespace();
    }
    if(!r.skipThrough('}', ";{")) {
      CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
      setState(DONE);
      throw new IOException("Syntax error from server, expected '}'"); }
  }



  /**
   * Counts nesting line by line. A line starting with '}' closes one level, and otherwise a line
   * ending with '{' opens one. Example from 1: "a {" gives 2, "}" gives 1, "}" gives 0.
   */
  static void consumeMessage(CMMOFReader in_r, int nesting) throws IOException {

    String s;
    while (nesting > 0) {
      s = in_r.readLine();
      if (s.startsWith("}")) nesting--;
      else if (s.endsWith("{")) nesting++;
    }
  }


  /**
   * Expects "name = value;". The character just before '=' is dropped, e.g. "count = 5;" gives
   * "count".
   */
  protected static String getName(String in_line) {
    return in_line.substring(0, in_line.indexOf('=') - 1).trim();
  }

  /**
   * Takes the text between '=' and the last ';' and strips one pair of surrounding quotes, e.g.
   * "label = \"abc\";" gives abc. The line must have a ';' after the '='.
   */
  protected static String getValue(String in_line) {
    String val = in_line.substring(in_line.indexOf('=') + 1).trim();
    val = val.substring(0, val.lastIndexOf(';')).trim();
    if (val.startsWith("\"") && val.endsWith("\""))
      val = val.substring(1, val.length() - 1);
    return val;
  }


  /**
   * Prefixes include the leading quote, because the status is stored quoted. Only providerError
   * carries the errno, and an unknown status gives a plain CMException.
   */
  private CMException getCMException(String in_status, int in_errno)
  {

    if (in_status.startsWith("\"transportError"))
      return new CMTransportException("Transport Error to server", log);
    else if (in_status.startsWith("\"unsupportedError"))
      return new CMUnsupportedException("Request unsupported by server", log);
    else if (in_status.startsWith("\"securityError"))
      return new CMSecurityException("Server security violation", log);
    else if (in_status.startsWith("\"schemaError"))
      return new CMSchemaException("Server schema error", log);
    else if (in_status.startsWith("\"providerError"))
      return new CMProviderException("Server provider error", in_errno, log);
    else if (in_status.startsWith("\"serverError"))
      return new CMServerException("Server error", log);
    else if (in_status.startsWith("\"userError")) 
       return new CMUserErrorException("Client user error detected by server", log);
    else return new CMException("Server error", log);
  }

}
