/*
 * Command-line checker that loads each named MOF file into one shared context, each in its own
 * transaction, and can write the combined result to the file given with -f. Arguments are handled
 * in order, so -f may appear anywhere and a later -f replaces an earlier one. Any load or store
 * failure prints the error and exits with status 1; otherwise the exit status is 0.
 */
package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.OutputStreamWriter;

public class CMCheckSyntax {

  private static void usage() {
    System.out.println("Usage: CMCheckSyntax [-f output] file ...");
    System.exit(1);
  }

  public static void main(String args[]) {

    // Log output goes to standard error and stays apart from the "Loaded" lines on standard
    // output.
    CMLog.setDefault(new CMLog(new BufferedWriter(new OutputStreamWriter(System.err))));

    CMContext ctx = new CMContext();
    String output_file = null;
    int i;

    // usage exits, so with no arguments the loop is never reached.
    if (args == null || args.length == 0) {
      usage();
    }

    for (i = 0; i < args.length; ++i) {
      if (args[i].equals("-f")) {
        // A trailing -f has no file name to take, so the program ends through usage.
        if (i + 1 == args.length) {
          usage();
        }
        output_file = args[++i];
      } else {
        try {
          ctx.beginTransaction();
          ctx.loadMOF(args[i]);
          ctx.commitTransaction();
        } catch (Exception e) {
          System.err.println("Failed to load " + args[i] + ": " +
              e.getMessage());
          e.printStackTrace();
          System.exit(1);
        }
        System.out.println("Loaded " + args[i]);
      }
    }

    if (output_file != null) {
      try {
        FileWriter fw = new FileWriter(output_file);
        ctx.storeMOF(new CMMOFWriter(new BufferedWriter(fw)));
        fw.close();
      } catch (Exception e) {
        System.err.println("Failed to store MOF: " + e.getMessage());
        e.printStackTrace();
        System.exit(1);
      }
    }
    System.exit(0);
  }
}
