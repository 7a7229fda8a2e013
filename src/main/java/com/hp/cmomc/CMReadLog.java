/*
 * Reads a log file of serialized instance tables and "instance of" log entries, and prints each
 * entry whose source, category and path equal the given filters as one colon-separated line. main
 * parses the arguments, builds the object and calls readlog. readlog opens the writer, then the
 * reader, and parses the whole file inside one context transaction that is committed at the end.
 * Each entry is checked against the table declared most recently before it. Any failure goes
 * through errorExit, which closes whichever streams are open and ends the process with status 1.
 */
package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * This class defines a program for reading Common Log Files and extracting all events 
 * that match some specified source, category, and path.
 */

public class CMReadLog {

    /**
     * A null filter matches every value of that property, so only the filters given on the command
     * line restrict the output.
     */
    String matchSource = null;
    String matchCategory = null;
    String matchPath = null;
    String inputFile = null;
    String outputFile = null;
    CMContext c = null;
    /**
     * The reader and writer are fields rather than locals so that errorExit can close them from
     * any point of failure.
     */
    CMMOFReader reader = null;
    PrintWriter writer = null;

    CMReadLog(String source, String category, String path,
	      String in, String out) {
	matchSource = source;
	matchCategory = category;
	matchPath = path;
	inputFile = in;
	outputFile = out;
    }
    
    /**
     * Prints the error, closes the open streams and exits with status 1; an error while closing
     * the reader is printed but does not stop the exit.
     */
    private void errorExit(String error) {

	System.out.println(error);
	if (reader != null) {
	    try {
		reader.close();
	    } catch (IOException e) { 
		System.out.println("IOException closing file " + inputFile +
				   ": " + e.getMessage());
	    }
	} 
	if (writer != null) {
	    writer.close();
	}
	System.exit(1);
    }

    void readlog() {
	
	if (outputFile != null) {
	    try {
		// The true flag opens the file for append, so repeated runs add to an existing output file
		// instead of replacing it.
		writer = new PrintWriter(new BufferedWriter(new FileWriter (outputFile, true)));
	    } catch (Exception e) {
		System.out.println("Failed to open output file " + outputFile +
				   ": " + e.getMessage() +
				   "; use System.out instead");
		// If the output file cannot be opened, results go to standard output instead of aborting
		// the run.
		writer = new PrintWriter(new BufferedWriter( new OutputStreamWriter(System.out))); 
	    }
	} else {
	    writer = new PrintWriter(new BufferedWriter( new OutputStreamWriter(System.out)));
	}
	try {
	    reader = new CMMOFReader(new FileReader(inputFile));
	} catch (FileNotFoundException e) {
	    errorExit("Failed to open input file " + inputFile +
		      ": " + e.getMessage()); 
	}
	c = new CMContext();
	CMInstanceTable table = null;
	CMInstance instance = null;

	try {
	    // Every table and instance read from the file is created inside this single transaction,
	    // which is committed only after the whole file has been read.
	    c.beginTransaction();     
	    boolean foundLogEntry;

	    while ( ! reader.atEnd() ) {

		foundLogEntry = false;

		// continually skip any comments

		reader.skipWhitespace();
		// Lines starting with "//" are skipped through their newline, as are any blank lines that
		// follow them.
		while (reader.startsWith("//")) {
		    reader.skipThrough('\n', null);
		    reader.skipWhitespace();
		}
		
		// only "instance table" and "instance of" objects are expected

		reader.mark(20);
		// The text is only peeked at and then rewound with reset, so that unserializeIn still sees
		// the full "instance ..." keyword. Any other text before the end of the file is treated as
		// corruption.
		if (reader.startsWith("instance table ")) {
		    reader.reset();
		} else if (reader.startsWith("instance of ")) {
		    foundLogEntry = true;
		    reader.reset();
		} else if ( ! reader.atEnd() ) {
		    errorExit("Corrupted file at line " + reader.getCurrentLine() +
				      " in " + inputFile);
		    continue;
		} else {
		    break;
		}

		// assume reader is looking at "instance ..."

		if (foundLogEntry) {
		    try {
			instance = CMInstance.unserializeIn(reader, c, null);
		    } catch (Exception e) {
			errorExit(e.getMessage() + " at line " + reader.getCurrentLine()
				  + " in " + inputFile);
		    }
		} else {
		    
		    // foundLogEntry == false
		    // this should be the instance table for the following log entries
		    
		    try {
			table = CMInstanceTable.unserializeIn(reader, c);
		    } catch (Exception e) {
			errorExit(e.getMessage() + " at line " + reader.getCurrentLine()
				  + " in " + inputFile);
		    }
		    
		    // instance table, not a log entry

		    if (c.getInstanceTable(table.getName()) == null) {
			try {
			    // A table is added only when the context holds no table of that name, so a
			    // repeated declaration reuses the existing table.
			    c.addInstanceTable(table);
			} catch (Exception e) {
			    errorExit("Failed to add instance table: " + e.getMessage());
			}
		    }
		    // a repeated declaration names the table that the context already holds
		    table = c.getInstanceTable(table.getName());
		    // A table declaration produces no output; the loop goes on with that table kept for
		    // the entries that follow it.
		    continue;
		}
		// All five properties must be present on every entry, and a missing one ends the run.
		String timestamp = (String)instance.getPropertyValue("timestamp");
		if (timestamp == null) {
		    errorExit("Error reading file " + inputFile + ": failed to get timestamp");
		}
		String instSource = (String)instance.getPropertyValue("source");
		if (instSource == null) {
		    errorExit("Error reading file " + inputFile + ": failed to get source");
		}
		String instCategory = (String)instance.getPropertyValue("category");
		if (instCategory == null) {
		    errorExit("Error reading file " + inputFile + ": failed to get category");
		}
		String instPath = (String)instance.getPropertyValue("path");
		if (instPath == null) {
		    errorExit("Error reading file " + inputFile + ": failed to get path");
		}
		String message = (String)instance.getPropertyValue("message");
		if (message == null) {
		    errorExit("Error reading file " + inputFile + ": failed to get message");
		}
		// With only -s app given, an entry whose source is "app" is printed whatever its category
		// and path are.
		if (((matchSource == null) ||
		     (matchSource.equals(instSource))) &&
		    ((matchCategory == null) ||
		     (matchCategory.equals(instCategory))) &&
		    ((matchPath == null) ||
		     (matchPath.equals(instPath)))) {
		    // An entry with timestamp t, source s, category c, path p and message m prints as
		    // "t:s:c:p:m".
		    writer.println(timestamp + ":" +
				   instSource + ":" +
				   instCategory + ":" +
				   instPath + ":" +
				   message);
		    // Each line is flushed as it is written, so output already printed is kept even if a
		    // later error exits the process.
		    writer.flush();
		}
		try {
		    // Every entry, printed or not, is removed from the table declared most recently before
		    // it.
		    table.removeInstance(instance);
		} catch (CMTransactionConflictException e) {
		    errorExit(e.getMessage() + " removing instance at line " +
			      reader.getCurrentLine() + " in " + inputFile);
		}
	    }
	    c.commitTransaction();
	} catch (IOException ie) {
	    errorExit("IOException reading file " + inputFile + ": " + 
		      ie.getMessage());
	} catch (CMTransactionConflictException ce) {
	    errorExit("CMException reading file " + inputFile + ": " +
		      ce.getMessage());
	}
	try {
	    reader.close();
	} catch (IOException e) { 
	    errorExit("IOException closing file " + inputFile +
		      ": " + e.getMessage());
	}
	writer.close();
    }
    
    /**
     * Prints the usage line and exits with status 1.
     */
    private static void usage() {
	System.out.print("Usage: CMReadLog -s <source> -c <category> -p <path>");
	System.out.println(" -f <input_file> [output_file]");
	System.exit(1);
    }
    
    public static void main(String args[]) {
	
	String source = null;
	String category = null;
	String path = null;
	String inputFile = null;
	String outputFile = null;

	
	// Each of -s, -c, -p and -f takes the next argument as its value, and a flag given as the last
	// argument shows usage. Any other argument becomes the output file, so the last one wins: "-f
	// log out" reads log and writes out.
	for (int i = 0; i < args.length; i++) {

	    if (args[i].equals("-s")) {
		i++;
		if (i == args.length) {
		    usage();
		}
		source = args[i];
	    } else if (args[i].equals("-c")) {
		i++;
		if (i == args.length) {
		    usage();
		}
		category = args[i];
	    } else if (args[i].equals("-p")) {
		i++;
		if (i == args.length) {
		    usage();
		}
		path = args[i];
	    } else if (args[i].equals("-f")) {
		i++;
		if (i == args.length) {
		    usage();
		}
		inputFile = args[i];
	    } else {
		outputFile = args[i];
	    }
	}
	// -f is the only required option; leaving out -s, -c or -p leaves that filter null, so it
	// matches everything.
	if (inputFile == null) {
	    usage();
	}
	CMReadLog rl = new CMReadLog(source,
				     category,
				     path,
				     inputFile,
				     outputFile);
	rl.readlog();
	// readlog returns only when it succeeds, because every failure exits inside it, so status 0
	// means success.
	System.exit(0);
    }
}
