/*
 * Writes MOF text to a BufferedWriter and, when built with a log file name, copies each piece of
 * output to that log file, opened in append mode. print and println write to the log before the
 * output. flush flushes both writers, and the log, like the output, is buffered until then. The
 * log size counts only the characters of written strings, not line breaks. Once maxLogSize is
 * positive and reached, renewLog moves the log to name.old and starts a new file.
 */
package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CMMOFWriter {
  private BufferedWriter out;
  private BufferedWriter logWriter;
  private String logFileName;
  private int currentLogSize, maxLogSize;

  public CMMOFWriter(BufferedWriter out) 
    throws IllegalArgumentException {
    if (out == null) 
      throw new IllegalArgumentException();
    this.out = out;
    logWriter = null;
  }

  /**
   * A null logFile leaves logWriter null, so the output is not copied. A maxSize of zero or less
   * turns off rotation.
   */
  public CMMOFWriter(BufferedWriter out,
                     String logFile,
                     int maxSize) 
    throws IllegalArgumentException, IOException {
    if (out == null) 
      throw new IllegalArgumentException();
    this.out = out;
    if (logFile != null) {
      logFileName = logFile;
      logWriter = new BufferedWriter(new FileWriter(logFile, true));
      maxLogSize = maxSize;
    }
  }

  void println()
    throws IOException {
    if (logWriter != null) {
      logWriter.newLine();
    }
    out.newLine();
  }

  void println(String s)
    throws IOException {
    if (logWriter != null) {
      logWriter.write(s, 0, s.length());
      logWriter.newLine();
      currentLogSize += s.length();
      if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
        renewLog();
      }
    }
    out.write(s, 0, s.length());
    out.newLine();
  }

  void print(String s)
    throws IOException {
    if (logWriter != null) {
      logWriter.write(s, 0, s.length());
      currentLogSize += s.length();
      if (maxLogSize > 0 && currentLogSize >= maxLogSize) {
        renewLog();
      }
    }
    out.write(s, 0, s.length());
  }

  void flush() 
    throws IOException {
    if (logWriter != null) {
      logWriter.flush();
    }
    out.flush();
  }

  /**
   * Closes the log, renames it with a ".old" suffix, reopens the original name and resets the
   * count. An IOException here is caught and not rethrown.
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
