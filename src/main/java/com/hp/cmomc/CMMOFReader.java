package com.hp.cmomc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader over MOF text that counts lines for error reporting and copies every consumed character
 * to an optional log file, rolling that file over once maxLogSize characters have been logged.
 */
class CMMOFReader extends BufferedReader {
  BufferedWriter logWriter;
  int line, linesSinceMark;
  private String logFileName;
  private int currentLogSize, maxLogSize;

  /**
   * Characters used as token terminators for whitespace; the skipping itself uses
   * Character.isWhitespace.
   */
  static final String WHITESPACE_STR = " \t\n\r";

  CMMOFReader (Reader in) {
    super(in);
    logWriter = null;
    line = 1;
    linesSinceMark = 0;
    currentLogSize = 0;
    maxLogSize = 0;
  }

  /**
   * With a null logFile nothing is logged; a maxSize of 0 or less disables log rollover. The log
   * is opened in append mode.
   */
  CMMOFReader (Reader in,
               String logFile,
               int maxSize) throws IOException {
    super(in);
    line = 1;
    if (logFile != null) {
      logFileName = logFile;
      logWriter = new BufferedWriter(new FileWriter(logFile, true));
      maxLogSize = maxSize;
    }
  }
  
  /**
   * Lines are logged with newLine(), but only the line's characters count toward currentLogSize,
   * so the log file grows slightly faster than the counter.
   */
  public String readLine() throws IOException {
    String s = super.readLine();
    if (s != null) {
      line++;
      linesSinceMark++;
      if (logWriter != null) {
        logWriter.write(s, 0, s.length());
        logWriter.newLine();
        logWriter.flush();
        currentLogSize += s.length();
        if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
          renewLog();
        }
      }
    }
    return s;
  }

  /**
   * Every mark resets linesSinceMark so that reset() can rewind the line counter by exactly the
   * lines read since this mark.
   */
  public void mark (int i) throws IOException {
    linesSinceMark = 0;
    super.mark(i);
  }

  /**
   * Closes the log file with the input.
   */
  public void close() throws IOException {
    super.close();
    if (logWriter != null) {
      logWriter.close();
    }
  }

  /**
   * Undo the line increments made since the last mark before rewinding the stream.
   */
  public void reset () throws IOException {
    line -= linesSinceMark;
    super.reset();
  }

  private void logMarker(int i) throws IOException {
    if (logWriter != null) {
    }
  }

  /**
   * On end of input the mark is left in place and the stream is not reset, since nothing was
   * consumed.
   */
  boolean atEnd() throws IOException {
    mark(1);
    if (super.read() == -1) {
      return true;
    } else {
      reset();
      return false;
    }
  }

  void skipWhitespace() throws IOException {
    mark(1);
    char c = (char)read();
    while (Character.isWhitespace(c)) {
      if (c == '\n') {
        line++;
        linesSinceMark++;
      }
      if (logWriter != null) {
        logWriter.write(c);
        logWriter.flush();
        currentLogSize++;
        if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
          renewLog();
        }
      }
      // Re-mark before each read so the final reset() pushes back only the first non-whitespace
      // character.
      mark(1);
      c = (char)read();
    }
    // At end of input there is nothing to push back, so reset() is skipped.
    if (c != '\uffff') {
      reset(); // don't pass non-whitespace from here
    }
  }

  /**
   * Consumes up to and including terminator and returns true. Returns false at end of input, or
   * when a notAllowed character is met; in that case the character is pushed back but everything
   * before it stays consumed.
   */
  boolean skipThrough(char terminator, String notAllowed) throws IOException {
    mark(1);
    char c = (char)read();
    while (true) {
      if (c == '\n') {
        line++;
        linesSinceMark++;
      }
      if (c == terminator) {
        if (logWriter != null) {
          logWriter.write(c);
          logWriter.flush();
          currentLogSize++;
          if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
            renewLog();
          }
        }
        return true;
      }
      if (c == '\uffff') {
        return false;
      }

      if (notAllowed != null && notAllowed.indexOf(c) != -1) {
        reset();
        return false;
      }
      
      if (logWriter != null) {
        logWriter.write(c);
        logWriter.flush();
        currentLogSize++;
        if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
          renewLog();
        }
      }
      
      mark(1);
      c = (char)read();
    }
  }

  // read until we reach one of the given terminator characters, or we encounter
  // an excluded character.
  boolean readToken(StringBuffer token, String terminators, String notAllowed)
             throws IOException {
    // A quoted part of a token may contain terminator and notAllowed characters until the
    // closing quote.
    boolean in_string = false;
    boolean escaped = false;
    mark(1);
    char c = (char)read();
    if (c == '"') {
      in_string = true;
    }

    while (c != '\uffff') {
      if (!in_string) {
        if (terminators.indexOf(c) != -1) {
          reset(); // section is delimited, don't copy delimiter into output
          return true;
        }
        
        if (notAllowed != null && notAllowed.indexOf(c) != -1) {
          reset(); // section is delimited, don't copy delimiter into output
          return false;
        }
      }

      // A backslash toggles escaping, so "\\" yields one backslash and a lone backslash is dropped
      // from the token. Inside a quoted token the backslashes are kept for
      // CMValue.setSerialized.
      if (c == '\\') {
        escaped = !escaped;
      } else {
        escaped = false;
      }
      
      if (c == '\n') {
        linesSinceMark++;
        line++;
      }
      
      if (!escaped || in_string) {
        token.append(c);
        if (logWriter != null) {
          logWriter.write(c);
          logWriter.flush();
          currentLogSize++;
          if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
            renewLog();
          }
        }
      }
      
      mark(1);
      c = (char)read();
      // An unescaped quote ends the string, or starts one inside the token (such as a where
      // clause) unless a quote ends the token.
      if (c == '"' && !escaped && (in_string || terminators.indexOf(c) == -1)) {
        in_string = !in_string;
      }
    }
    // End of input without a terminator counts as failure, even if token holds characters.
    return false;
  }

  /**
   * Consumes target only when it matches fully. On a mismatch the stream is reset; at end of input
   * the partial read is not undone.
   */
  boolean startsWith(String target) throws IOException {
    int l = target.length();
    mark(l);
    for (int i = 0; i < l; i++) {
      char c = (char)read();
      if (c == '\uffff') {
        return false;
      }
      if (c != target.charAt(i)) {
        reset();
        return false;
      }
    }

    if (logWriter != null) {
      logWriter.write(target, 0, target.length());
      logWriter.flush();
      currentLogSize += target.length();
      if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
        renewLog();
      }
    }
       
    return true;
  }

  boolean startsWithIgnoreCase(String target) throws IOException {
    int length = target.length();
    char[] buf = new char[length];

    mark(length);
    if (read(buf, 0, length) == -1) {
      return false;
    }
    if (target.equalsIgnoreCase(new String(buf))) {
      if (logWriter != null) {
        logWriter.write(target, 0, target.length());
        logWriter.flush();
        currentLogSize += target.length();
        if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
          renewLog();
        }
      }
      return true;
    }
    else {
      reset();
      return false;
    }
  }

  int getCurrentLine() {
    return line;
  }

  /**
   * Keeps one previous log as logFileName.old. If reopening fails, logWriter stays closed and later
   * writes will throw IOException.
   */
  private void renewLog() {
    try {
      logWriter.close();
      File oldFile = new File(logFileName);
      oldFile.renameTo(new File (logFileName +".old"));
      logWriter = new BufferedWriter(new FileWriter(logFileName, true));
      currentLogSize = 0;
    } catch (IOException e) {
      // Problems with Log : stop log
    };
    
  }
  
}
