package com.hp.cmomc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A CMLog support all of the common logging functions, including
 * checkpointing log paths.  A CMLog can be in-memory only, or persistent.
 * <P>
 * CMLog implements the Enumeration interface, allowing it to be scrolled
 * through easily, returning each CMLogMessage as an object that can be
 * directly used without having to deal with CMInstance objects.
 * <P>
 * A log mechanism similar to that of log4j is implemented, including the
 * use of paths and categories.  The intent here is allow turning on and off 
 * logging to particular paths with a category (ie debug, info, warning, error)
 * level.
 * <P>
 * Paths can be used to identify specific pieces of code generating log 
 * messages to make it easier to turn logging on and off without affecting
 * logging from other code.
 * <P>
 * In addition, CMLogs can be provided with ResourceBundles that provide
 * mappings from message keys to names in languages other than English,
 * allowing generation of easy to understand error messages based on
 * user or customer preferences.
 *
 * @see CMInstance
 * @see CMLogMessage
 */
public class CMLog implements Enumeration {

	/**
	 * Indexed by the category constants below, so the order here must match OFF=0 through DEBUG=6;
	 * write() stores categories[category] as the entry's category text.
	 */
	private static final String[] categories = { "OFF", "FATAL", "ERROR", "WARNING", 
		                                	     "INFO", "TRACE", "DEBUG" };
	
	/* Turn logging off */
	public final static int OFF     = 0;
	
	/* Log fatal (application shutdown) messages */
	public final static int FATAL   = 1;

	/* Log error messages */
	public final static int ERROR   = 2;

	/* Log warning messages */
	public final static int WARNING = 3;

	/* Log informational messages */
	public final static int INFO    = 4;

	/* Log trace messages */
	public final static int TRACE   = 5;

	/* Log very verbose debugging messages */
	public final static int DEBUG   = 6;

	/**
	 * Column layout every log table gets; write(CMInstance) copies exactly these five fields and
	 * CMLogMessage reads them back by the same names.
	 */
	private final static String CREATE_CMD = "(timestamp string, source string, category string, path string, message string)";

	private final static String DEFAULT_NAME = "LogEntryInstTable";

	/* The default logging category for logging without a path */
	private int defLogCat = INFO;

	/* The one and only default log. */
	private static CMLog cmLogDef = null;

	private CMInstanceTable logTable;

	private Writer w;

	private Hashtable <String,CMLogPath> paths;

	private SimpleDateFormat datef;

	private CMResBundleMsg resb;

	private ResourceBundle defResourceBundle;

	private boolean disabled;

	private int enumerationIndex;

	private boolean busy;

	private Vector <CMLogListener>listeners;
	
	/**
	 * Shared by every constructor; enumerationIndex starts at -1 so the first nextElement() reads
	 * entry 0.
	 */
	private void init() {
		datef = new SimpleDateFormat("MMM dd HH:mm:ss");
		paths = new Hashtable<String,CMLogPath>();
		disabled = false;
		enumerationIndex = -1;
		busy = false;
	}

	/** 
	 * Constructs a temporary log instance that lives in memory.
	 */
	public CMLog() {
		// Plain in-memory log; it gets its own table under the default name.
		this(DEFAULT_NAME);
	}
	
	/**
	 * Constructs a temporary log instance that lives in memory and has
	 * the specified table name.
	 */
    CMLog(String tableName) {
		init();
		try {
			// A fixed, well-formed definition is passed, so a syntax failure here is unexpected
			// and becomes an unchecked exception rather than a checked one on the constructor.
			logTable = new CMInstanceTable(tableName, CREATE_CMD);
		} catch(CMBadSyntaxException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/** 
	 * Constructs a temporary log instance that is actually and output stream.
	 * When constructed this way, no data is stored in memory and all messages
	 * are written directly to the provided writer.
	 *
	 * @param w  A writer we can write output to
	 */
	public CMLog(Writer w) {
		// A table is still built so logTable is never null, but while w is set, messages go to the
		// writer and the table stays empty.
		this(DEFAULT_NAME);
		this.w = w;
	}

	/**
	 * Constructs a persistent log instance, optionally loading data from
	 * the already persistent file if it exists.
	 *
	 * @param file  The file to store the log to
	 * @exception IOException             if IO error
	 * @exception CMBadSyntaxException    if log is corrupted
	 */
	public CMLog(File file) throws IOException, CMBadSyntaxException {
		init();
		// A file with no properties counts as new, so the columns are created once; an existing
		// file keeps its stored layout.
		logTable = new CMInstanceTable(DEFAULT_NAME, file, 0);
		if(logTable.getPropertyCount() == 0) {
			try {
				logTable.create(CREATE_CMD);
			} catch (CMObjectExistsException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Clean up any files.
	 */
	public synchronized void close() {
		// busy is a re-entry guard: a listener or nested call on the same thread passes the
		// monitor, and this flag stops it from working on the table mid-operation. A call made
		// while busy returns silently.
		if(busy)
			return;
		busy = true;
		logTable.close();
		busy = false;
	}
	
	/**
	 * Returns the internal table used for log storage.
	 */
	public synchronized CMInstanceTable getTable() {
		// A writer-backed log exposes no table, so size(), clear(), enumeration and copying into
		// another log all see it as empty.
		if(w != null)
			return null;
		return logTable;
	}
	
	/**
	 * Returns the number of log messages we have.
	 */
	public synchronized int size() {
		CMInstanceTable table = getTable();
		if(table == null)
			return 0;
		else
			return table.size();
	}
	
	/**
	 * Resets our internal Enumeration cursor, allowing us to scroll through
	 * elements again.
	 */
	public synchronized void resetEnumeration() {
		enumerationIndex = -1;
	}
	
	/**
	 * Returns true if we have any more CMLogMessages to return via an
	 * Enumeration.  Messages are only returned if we are storing them in
	 * memory.
	 */
	public synchronized boolean hasMoreElements() {
		if(disabled)
			return false;
		if(w != null)
			return false;
		// Messages remain only while logTable.size() exceeds enumerationIndex+1; entries added
		// later become visible to an enumeration already in progress.
		if(logTable.size() > enumerationIndex+1)
			return true;
		return false;
	}
	
	/**
	 * Returns the next CMLogMessage (if any) from the log.
	 */
	public synchronized Object nextElement() {
		// Checks disabled and writer mode too, so a disabled log throws at once instead of reading
		// its table.
		if(!hasMoreElements())
			throw new NoSuchElementException("No more log messages in log");
		
		++enumerationIndex;
		CMInstance inst = logTable.getInstanceAt(enumerationIndex);
		return new CMLogMessage(inst);
	}
	
	/**
	 * Clears log messages from a log leaving the log in place.
	 */
	public synchronized void clear() {
		CMInstanceTable table = getTable();
		if(table == null)
			return;
		if(busy)
			return;
		busy = true;
		try {
			// A null query deletes every row. Any failure becomes unchecked; busy is reset all
			// the same.
			table.delete(null);
		} catch (CMObjectNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		} catch (CMTransactionConflictException e) {
			throw new RuntimeException(e.getMessage());
		} catch (CMUnsetQueryVariableException e) {
			throw new RuntimeException(e.getMessage());
		} catch (CMBadSyntaxException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			busy = false;
		}
		// Runs only after busy is cleared, so listeners that read or write the log are not blocked
		// by the guard.
		fireLogChanged();
	}
	
	/** 
	 * Provide an easy way to set a default log in additional to the basic
	 * "get" static member function.
	 * 
	 * @param cmLogDef   The log to use as a default
	 */
	public static void setDefault(CMLog cmLogDef) { 
		// Replaces the shared default for all callers. No synchronization is used, so threads set
		// and read it without ordering.
		CMLog.cmLogDef = cmLogDef;
	}
	
	/**
	 * Return the default log in the system.  If none has been set, start
	 * up a "dummy" log to prevent all log accesses from throwing an error.
	 *
	 * setDefault should be called if you want this log to be real and
	 * do anything.
	 */
	public static CMLog getDefault() { 
		// The fallback log is disabled, so calls on it do nothing. It also becomes the default,
		// and later getDefault() calls return that same disabled log until setDefault is called.
		if(cmLogDef == null) {
			/* Create a dummy log message instance that doesnt do anything */
			CMLog cmlog = new CMLog(); 
			cmlog.disabled = true;
			setDefault(cmlog); 
		}
		return cmLogDef; 
	}

	/**
	 * Set the default logging category used for paths that have no entry
	 * of their own.
	 */
	public synchronized void setDefaultLogCategory(int category) {
		// Valid range is OFF (0) through DEBUG (6); the same check guards every method that takes
		// a category.
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		defLogCat = category;
	}
	
	/**
	 * Get the default logging category currently in use.
	 */
	public synchronized int getDefaultLogCategory() {
		return defLogCat;
	}

	/** 
	 * Set the default resource bundle to get mappings from message keys to
	 * error message strings.  This is perhaps the most basic method for using
	 * resource bundles for customer language bindings, but an individual
	 * resource bundle for each path can be used too by using addPath and
	 * setPath as well.
	 *
	 * @param file   The name of the ResourceBundle file (Example: CMFile)
	 */
	public synchronized void setDefaultResourceBundle(String file) {
		// Used only for paths with no entry of their own; writemsg with a null bundle and a known
		// path uses that path's bundle.
		defResourceBundle = CMResBundleMsg.openResourceBundle(file);
	}

	/**
	 * A doubly-grand and funky message logging routine for tracking 
	 * where we're at in the code in multi-threaded programming.
	 * This can be very cool in single-threaded programming too. 
	 *
	 * @param path      The path to use to determine whether to log at all
	 * @param category  The category to log it at 
	 * @param msg       Some extra info to print before the stack trace 
	 */
	public synchronized void whereAmI(String path, int category, String msg) {
		String myStr = new StringBuffer()
			.append("WHERE AM I (").append(msg)
			.append(", ").append(getThreadName())
			.append("): ").append(getStackTrace())
			.toString();
		// Goes through the path/category filter, so building the stack trace costs the same even
		// when the message is then dropped.
		writemsg(path, category, myStr);
	}

	private String getThreadName() {
		Thread t = Thread.currentThread();
		return t.getName();
	}
	
	/**
	 * Throws and catches only to capture the current call stack as a Throwable.
	 */
	public String getStackTrace() {
		try {
			throw new Exception();
		} catch(Exception e) {
			return getStackTrace(e);
		}
	}

	/**
	 * Skips the first four lines of the trace and takes the call site from the next "at " line.
	 * Catching Exception means a short or odd trace returns the "not available" text instead of
	 * throwing.
	 */
	public String getStackTrace(Throwable e) {
		String str;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(b);
			e.printStackTrace(ps);
			ps.flush();
			ps.close();
			
			str = b.toString();
			
			//Skips past the first 4 lines of the trace.
			int index = str.indexOf('\n');
			index = str.indexOf('\n', index +1);
			index = str.indexOf('\n', index +1);
			index = str.indexOf('\n', index +1);
			
			//The first location starts after the index of "at " plus 3.
			index = str.indexOf("at ", index +1);
			// Moves past the three characters of "at ".
			index += 3;
			int nextLineIndex = str.indexOf('\n', index);
			// lastCall is computed here but never read after this line.
			String lastCall = str.substring(index, nextLineIndex );
			
			// The whole trace is included once, and then each frame is appended again after it,
			// without its "at " prefix.
			StringBuffer strBuf = new StringBuffer("\r\nStack Trace:\r\n\t" + str+"\n");
			index = nextLineIndex+1;
			for(int nextIndex=0; nextIndex != -1; index = nextIndex){
				
				int subIndex = str.indexOf("at ", index);
				// No more frames; this is the normal way out of the loop.
				if(subIndex == -1)
					break;
				
				subIndex += 3;
				nextIndex = str.indexOf('\n', subIndex);
				// Keeps the newline in the substring. If the last frame has no trailing newline,
				// indexOf gives -1 and adding 1 makes it 0, which sends the substring out of range
				// into the catch.
				nextIndex += 1;
				strBuf.append("\t").append(str.substring(subIndex, nextIndex));
			}
			
			for(int i=0; i < strBuf.length(); i++){
				if(strBuf.charAt(i) == '\n'){
					// The pre-increment steps over the inserted tab so it is not scanned again.
					// Because the length grows during the loop, each newline gets exactly one tab.
					strBuf.insert(++i, '\t');
				}
			}
			return strBuf.toString();
		} catch(Exception f) {
			return new StringBuffer()
				.append("Stack Trace Not Available: ")
				.append(f.getMessage())
				.toString();
		}
	}

	/* Escapes quotes and backslashes for use inside a quoted query string */
	private static String escape(String s) {
		// Keeps null as null, so append() writes the text "null" into the query.
		if(s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int len = s.length();
		for(int i=0; i<len; ++i) {
			char ch = s.charAt(i);
			if(ch == '\"' || ch == '\\')
				sb.append('\\');
			sb.append(ch);
		}
		return sb.toString();
	}
		
	/**
	 * Takes an already-formatted timestamp so write(path, category, msg) can supply the current
	 * time in datef's format, e.g. "Mar 05 14:07:09".
	 */
	private synchronized void write(String timeStamp, String path, int category, String msg) {
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		if(disabled)
			return;

		/* If we are only going to a writer, get info from logger and send it */
		if(w != null) {
			// Writer mode ignores the timestamp, path and category and writes only the message
			// text. An IOException goes to standard out and is never thrown.
			try {	
				w.write(new StringBuffer().append(msg).append("\n").toString());
				w.flush();
			} catch (IOException e) {
				System.out.println(new StringBuffer()
					.append("IOException writing log message: ")
					.append(e.getMessage())
					.toString());
			}
			return;
		}
		
		// A write that re-enters, for example from a listener's logChanged, is dropped rather than
		// nested.
		if(busy)
			return;
		busy = true;
		/* Make sure we are escaping quotes and backslashes */
		StringBuffer msgSB = new StringBuffer();
		int len = msg.length();
		for(int i=0; i<len; ++i) {
			char ch = msg.charAt(i);
			if(ch == '\"')
				msgSB.append('\\');
			else if(ch == '\\')
				msgSB.append('\\');
			msgSB.append(ch);
		}
		try {
			// Builds a quoted insert statement; each value is wrapped in double quotes, which is
			// why every string is escaped first.
			logTable.insert(new StringBuffer()
				.append("(timestamp, source, category, path, message) values (\"")
				.append(timeStamp).append("\", \"")
				.append(escape(Thread.currentThread().toString().substring(6)))
				.append("\", \"").append(categories[category]).append("\", \"")
				.append(escape(path)).append("\", \"")
				.append(msgSB.toString()).append("\")")
				.toString());
		} catch (CMBadSyntaxException e) {
			throw new RuntimeException(e.getMessage());
		} catch (CMTransactionConflictException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			// reset on failure too, or later table writes would be dropped
			busy = false;
		}
		fireLogChanged();
	}

	/**
	 * Write a message into our log - this function will also actually do 
	 * the writing.
	 */
	synchronized void write(String path, int category, String msg) {
		Date d = new Date();
		write(datef.format(d), path, category, msg);
	}

	/**
	 * Write a message into our log at a given path/category
	 */
	public synchronized void writemsg(String path, int category, String msg) {
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		if(disabled)
			return;
		// A path with no entry, including a null path, is filtered by defLogCat; a known path is
		// filtered by its own category and enabled flag. A higher number is more verbose, so
		// category 5 passes a path set to 6 but not one set to 4.
		CMLogPath lp = path == null ? null : paths.get(path);
		if(lp == null) {
			if(category > defLogCat)
				return;
		} else {
			if(category > lp.category || lp.enabled == false) 
				return; 
		}
		write(path, category, msg);
	}
	
	/**
	 * Write a message using only the provided ResourceBundle.  This will
	 * always work, since if the specified message is not found, an error
	 * message will be written to the log.
	 *
	 * @param path  The path to log the message at
	 * @param category The category to log it at
	 * @param msgnm  The message number 
	 * @param rb    The resource bundle to use
	 */
	public synchronized void writemsg(String path, int category, String msgnm, 
									  Object[] params, ResourceBundle rb) 
	{
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		if(disabled)
			return;
		CMLogPath lp = path == null ? null : paths.get(path);
		if(lp == null) {
			if(category > defLogCat)
				return;
		} else {
			if(category > lp.category || lp.enabled == false) 
				return; 
		}
		String msg;
		// An explicit bundle wins; otherwise the path's bundle is used, and the log default when
		// the path has no entry or no bundle of its own.
		if(rb != null) {
			msg = CMResBundleMsg.getMessage(rb, msgnm);
		} else {
			msg = CMResBundleMsg.getMessage(lp != null && lp.resb != null ? lp.resb : defResourceBundle, msgnm);
		}
		if(msg == null) {
			// A missing key is logged at ERROR regardless of the requested category, bypassing the
			// path filter already passed.
			write(path, ERROR, new StringBuffer() 
				.append("Could not retrieve msg : ")
				.append(msgnm)
				.toString());	
		} else {
			if(params != null)
				write(path, category, MessageFormat.format(msg, params));
			else
				write(path, category, msg);
		}
	}

	/**
	 * Write a message string that will be passed to the formatting methods to
	 * the log at a given path/category/messagekey with params.  This method
	 * uses the resource bundle of the path, or the default resource bundle
	 * of the log if the path has no entry.
	 *
	 * @param path      The path to log the message at
	 * @param category  The category to log at
	 * @param msgnm     The "message number"
	 * @param params    The parameters to the message
	 */
	public synchronized void writemsg(String path, int category, String msgnm, 
									  Object[] params) 
   	{
		writemsg(path, category, msgnm, params, null);
	}

	/**
	 * Write a message to the log.  The path, category, msg, all fields in the
	 * internals of our log data.
 	 *
	 * @param path      The path to use 
	 * @param category  The category to use
	 * @param e         The exception to write out
	 * @param msg       A message to print before printing the exception
	 */
	public synchronized void writeException(String path, int category, Exception e, String msg) {
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		if(disabled)
			return;
		CMLogPath lp = path == null ? null : paths.get(path);
		if(lp == null) {
			if(category > defLogCat)
				return;
		} else {
			if(category > lp.category || lp.enabled == false) 
				return; 
		}
		// This local w hides the writer field, but the write call below still uses the field.
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		// A null msg prints only the stack trace; the one-argument overload passes e.getMessage(),
		// which may be null.
		if(msg != null) 
			pw.println(msg);
		e.printStackTrace(pw);
		write(path, category, w.toString());
	}

	/**
	 * Write an exception to the log.  This calls
	 * writeException(path, category, e, e.getMessage()).
 	 *
	 * @param path      The path to use 
	 * @param category  The category to use
	 * @param e         The exception to write out
	 * @see CMLog#writeException(String, int, Exception, String)
	 */
	public synchronized void writeException(String path, int category, Exception e) {
		// e must be non-null; its message becomes the leading line.
		writeException(path, category, e, e.getMessage());
	}

	/**
	 * Write a log instance into our log.
	 */
	synchronized void write(CMInstance inst) throws CMBadTableDefinitionException {
		// Copies an existing entry's stored fields unchanged. The timestamp and source come from
		// the entry, not from now or from this thread.
		if(disabled)
			return;
		if(w != null) {
			try {
				w.write(new StringBuffer()
					.append((String)inst.get("message"))
					.append("\n").toString());
				w.flush();
			} catch (IOException e) {
				System.out.println(new StringBuffer()
					.append("IOException writing log message: ")
					.append(e.getMessage())
					.toString());
			}
			return;
		}
		// Re-entry is dropped silently.
		if(busy)
			return;
		busy = true;
		StringBuffer sb;
		try {
			sb = new StringBuffer();
			sb.append("(timestamp, source, category, path, message) values (");
			CMValue val = inst.getValue("timestamp"); 
			if(val == null)
				throw new CMBadTableDefinitionException("Log instance doesn't have a \"timestamp\"");
			// toSerializeString supplies each value already quoted and escaped for the insert
			// text, so no escape() call is needed.
			sb.append(val.toSerializeString());
			val = inst.getValue("source"); 
			if(val == null)
				throw new CMBadTableDefinitionException("Log instance doesn't have a \"source\"");
			sb.append(new StringBuffer().append(", ").append(val.toSerializeString()).toString());
			val = inst.getValue("category"); 
			if(val == null)
				throw new CMBadTableDefinitionException("Log instance doesn't have a \"category\"");
			sb.append(new StringBuffer().append(", ").append(val.toSerializeString()).toString());
			val = inst.getValue("path"); 
			if(val == null)
				throw new CMBadTableDefinitionException("Log instance doesn't have a \"path\"");
			sb.append(new StringBuffer().append(", ").append(val.toSerializeString()).toString());
			val = inst.getValue("message"); 
			if(val == null)
				throw new CMBadTableDefinitionException("Log instance doesn't have a \"message\"");
			sb.append(new StringBuffer().append(", ").append(val.toSerializeString()).toString());
			sb.append(")");
			logTable.insert(sb.toString());
		} catch (CMBadSyntaxException e) {
			throw new RuntimeException(e.getMessage());
		} catch (CMTransactionConflictException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			busy = false;
		}
		fireLogChanged();
	}
	
	/**
	 * Write out another log
	 */
	public synchronized void write(CMLog l) {
		// A writer-backed source has no table and contributes nothing.
		CMInstanceTable table = l.getTable();
		if(table == null)
			return;
		// Only the entries there at the start are copied, so a log copied into itself ends.
		for(int i=0, n=table.size(); i<n; ++i) {
			CMInstance inst = table.getInstanceAt(i);
			try {
				write(inst);
			} catch (CMBadTableDefinitionException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}
	
	/**
	 * Update our paths from a table of path entries
	 *
	 * @param table       The CMInstanceTable 
	 */
	public synchronized void updatePaths(CMInstanceTable table) {
		int sz = table.size();
		// nAdds and nMods are counted but never used.
		int nAdds=0, nMods=0;
		// The loop uses the table's shared cursor, so it is reset first; calling this while
		// another enumeration of the same table is under way disturbs it.
		table.resetCursor();
		for(int i=0; i<sz; ++i) {
			CMInstance inst = (CMInstance)table.nextElement();
			// A row's name is the key; a later row with the same name overwrites the earlier one
			// in place.
			String name = (String)inst.get("name");
			CMLogPath lp = paths.get(name);
			if(lp == null) {
				lp = new CMLogPath();
				lp.setEntry(inst);
				paths.put(name, lp);
				nAdds++;
			} else {
				lp.setEntry(inst);
				++nMods;
			}
		}
	}	
	
	/** 
	 * Same as updatePaths.
	 */
	public void updateCategories(CMInstanceTable table) {
		updatePaths(table);
	}
	
	/**
	 * Add a path to a log at runtime
	 *
	 * @param name         The name of the path (ie ErrorListener)
	 * @param enabled      Whether or not the path is enabled
	 * @param category     The category to use on this path (ie INFO)
	 * @param resourceFile The name of the resource bundle (ie CMFile)
	 * @exception CMObjectExistsException if the name already exists in checkpoint (use setPath instead?)
	 */
	public synchronized void addPath(String name, boolean enabled, int category, String resourceFile)
														throws CMObjectExistsException
	{
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		CMLogPath cp = paths.get(name);
		if(cp == null) {
			cp = new CMLogPath(); 
			cp.setEntry(name, enabled, category, resourceFile);
			paths.put(name, cp);
		} else {
			throw new CMObjectExistsException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" already exists").toString());
		}
	}

	/**
	 * Add a path to a log at runtime
	 *
	 * @param name         The name of the path (ie ErrorListener)
	 * @exception CMObjectExistsException if the name already exists in checkpoint (use setPath instead?)
	 */
	public synchronized void addPath(String name) throws CMObjectExistsException {
		// New path is enabled and uses the default category at the time of the call, without a
		// bundle; later setDefaultLogCategory calls do not change it.
		CMLogPath cp = paths.get(name);
		if(cp == null) {
			cp = new CMLogPath(); 
			cp.setEntry(name, true, defLogCat, null);
			paths.put(name, cp);
		} else {
			throw new CMObjectExistsException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" already exists").toString());
		}
	}

	/** 
	 * Add all the paths from another CMLog object to this log.  Note that
	 * this will overwrite any paths we already have if paths are redundant
	 * between logs.
	 */
	public synchronized void addPaths(CMLog cmlog) {
		// Entries are copied, so later changes in the other log do not affect this one; the copies
		// still share ResourceBundle objects.
		Enumeration<CMLogPath> e = cmlog.paths.elements();
		while(e.hasMoreElements()) {
			CMLogPath cp = e.nextElement();
			CMLogPath existing;
			// Keyed by name, so at most one entry is ever removed before the put.
			while((existing = paths.get(cp.name)) != null) {
				paths.remove(existing.name);
			}
			paths.put(cp.name,new CMLogPath(cp));
		}
	}
	
	/**
	 * Set whether a path is enabled
	 *
	 * @param name     The checkpoint object identifier to set
	 * @param enabled  Whether the path is enabled or not
	 * @exception CMObjectNotFoundException if path doesn't exist
	 */
	public synchronized void setPathEnabled(String name, boolean enabled) throws CMObjectNotFoundException {
		CMLogPath lp = paths.get(name);
		if(lp == null) {
			throw new CMObjectNotFoundException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" not found").toString());
		} else {
			lp.enabled = enabled;
		}
	}
		
	/**
	 * Get whether a path is enabled
	 *
	 * @param name     The checkpoint object identifier to get
	 * @exception CMObjectNotFoundException if path doesn't exist
	 */
	public synchronized boolean getPathEnabled(String name) throws CMObjectNotFoundException {
		CMLogPath lp = paths.get(name);
		if(lp == null) {
			throw new CMObjectNotFoundException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" not found").toString());
		} else {
			return lp.enabled;
		}
	}

	/**
	 * Set the category of a path
	 *
	 * @param name     The checkpoint object identifier to set
	 * @param category Set the path category
	 * @exception CMObjectNotFoundException if path doesn't exist
	 */
	public synchronized void setPathCategory(String name, int category) throws CMObjectNotFoundException {
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		CMLogPath lp = paths.get(name);
		if(lp == null) {
			throw new CMObjectNotFoundException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" not found").toString());
		} else {
			lp.category = category;
		}
	}
		
	/**
	 * Get the category of a path
	 *
	 * @param name     The checkpoint object identifier to get
	 * @exception CMObjectNotFoundException if path doesn't exist
	 */
	public synchronized int getPathCategory(String name) throws CMObjectNotFoundException {
		CMLogPath lp = paths.get(name);
		if(lp == null) {
			throw new CMObjectNotFoundException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" not found").toString());
		} else {
			return lp.category;
		}
	}
		
	/**
	 * Set the ResourceBundle name to use to get mappings from messages ->
	 * strings.  This function is optional - you don't need to set the 
	 * ResourceBundle.
	 *
	 * @param name        The checkpoint object identifier to set
	 * @param resourceBundle Name of ResourceBundle to use (ie "CMFile")
	 * @exception CMObjectNotFoundException if path doesn't exist
	 */
	public synchronized void setPathResourceBundle(String name, String resourceBundle) throws CMObjectNotFoundException {
		CMLogPath lp = paths.get(name);
		if(lp == null) {
			throw new CMObjectNotFoundException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" not found").toString());
		} else {
			lp.resb = CMResBundleMsg.openResourceBundle(resourceBundle);
		}
	}
		
	/**
	 * Get the ResourceBundle of a path
	 *
	 * @param name     The checkpoint object identifier to get
	 * @exception CMObjectNotFoundException if path doesn't exist
	 */
	public synchronized ResourceBundle getPathResourceBundle(String name) 
			throws CMObjectNotFoundException 
	{
		CMLogPath lp = paths.get(name);
		if(lp == null) {
			throw new CMObjectNotFoundException(
					new StringBuffer().append("CMLogPath ")
						.append(name).append(" not found").toString());
		} else {
			return lp.resb;
		}
	}
		
	/** 
	 * Function to add and and/or set a check point path, the code
	 * simply does:
	 *
	 * 1) looks up a path
	 * 2) if it doesnt exist, creates a new one
	 * 3) if it does exist, sets its values
	 *
	 * @param name         Name of the path to look up
	 * @param enabled      Whether this category is enabled
	 * @param category     What level we want to allow (0-6)
	 * @param resourceFile Possible checkpoint resourceFile
	 */
	public synchronized void setPath(String name, boolean enabled, 
						 int category, String resourceFile) 
	{
		if(category < OFF || category > DEBUG)
			throw new IllegalArgumentException("Invalid category!");
		CMLogPath lp = paths.get(name);
		if(lp == null) {
			lp = new CMLogPath(); 
			lp.setEntry(name, enabled, category, resourceFile);
			paths.put(name, lp);
		} else {
			lp.setEntry(name, enabled, category, resourceFile);
		}
	}

	/**
	 * A simple method for setting up a path.  This method is identical to
	 * calling setPath above.
	 *
	 * @param name         Name of the path to look up
	 * @param enabled      Whether this category is enabled
	 * @param category     What level we want to allow (0-6)
	 * @param resourceFile Possible checkpoint resourceFile
	 */
	public void setCategory(String name, boolean enabled, 
		                	int category, String resourceFile)
	{
		setPath(name, enabled, category, resourceFile);
	}

	/** 
	 * Delete a path from a log at runtime
	 *
	 * @param name    The name of the path (ie ErrorListener)
	 */
	public synchronized void deletePath(String name) {
		// Removing an unknown name is a no-op; the path then falls back to defLogCat.
		paths.remove(name);
	}

	/** 
	 * Get an enumeration of all the path "names" we know
	 *
	 * @return An enumeration of String objects.
	 */
	public synchronized Enumeration getPathNames() {
		Vector<String> v = new Vector<String>();
		Enumeration e = paths.elements();
		while(e.hasMoreElements()) { 
			CMLogPath cp = (CMLogPath)e.nextElement();
			v.addElement(cp.name);
		}
		return v.elements();
	}

	/** 
	 * Get a table of all the path names, along with their enabled flag and category.
	 * Categories are numbered 0-6, with internal definitions as follows:
	 *
	 * 0. CMLog.OFF 
	 * 1. CMLog.FATAL 
	 * 2. CMLog.ERROR 
	 * 3. CMLog.WARNING
	 * 4. CMLog.INFO
	 * 5. CMLog.TRACE
	 * 6. CMLog.DEBUG
	 *
	 * @return A temporary table with path entries
	 */
	public synchronized CMInstanceTable getPathTable() {
		CMInstanceTable table;
		try {
			// Builds a new, separate table each call; changing it does not change the paths.
			table = new CMInstanceTable("temp", "(name string, enabled boolean, category int32, resFile string)");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		Enumeration e = paths.elements();
		while(e.hasMoreElements()) { 
			CMLogPath cp = (CMLogPath)e.nextElement();
			try {
				table.insert(new StringBuffer()
					.append("(name, enabled, category, resFile) values (\"")
					.append(escape(cp.name)).append("\", ")
				    .append(cp.enabled).append(", ")
					.append(cp.category).append(", \"")
					.append(escape(cp.resFile)).append("\")")
					.toString());
			} catch (Exception excp) {
				throw new RuntimeException(excp.getMessage());
			}
		}
		return table;
	}
	
	/**
	 * Add a log listener to this log instance.
	 */
	public synchronized void addListener(CMLogListener listener) {
		if(listeners == null) {
			listeners = new Vector<CMLogListener>();
		}
		// Duplicates are allowed, and that listener is notified once per registration.
		listeners.addElement(listener);
	}

	/**
	 * Remove a log listener from this log instance.
	 */
	public synchronized void removeListener(CMLogListener listener) {
		if(listeners == null)
			return;
		// Removes every registration of the listener, not just one.
		while(listeners.contains(listener))
			listeners.removeElement(listener);
	}
	
	/** 
	 * Private function to notify listeners that this log has changed.
	 */
	private synchronized void fireLogChanged() {
		if(listeners == null)
			return;
		Enumeration e = listeners.elements();
		while(e.hasMoreElements()) {
			CMLogListener l = (CMLogListener)e.nextElement();
			// Runs on the writing thread while this log's monitor is held; a listener that waits
			// on another thread using this log can deadlock.
			l.logChanged(this);
		}
	}
}
