/*
 * Keeps an in-memory model of classes, qualifiers, instance tables, views and query variables, and
 * answers requests from it or, when a CMConnection is passed, hands them to that connection
 * instead. One CMRWLock guards all the shared maps and vectors. Changes to tables and query
 * variables must run inside a per-thread transaction, and each changed object records its owning
 * thread until commitTransaction clears it. At commit, views that read a changed table or
 * variable, plus views built on those views, are collected; their listeners are notified either in
 * the calling thread or by a daemon notifier thread. Two inner listener classes track the
 * connections and scopes that remote views depend on, and clear and notify those views when events
 * arrive. MOF text can be loaded into and written out of the store, and a small SQL-like command
 * set runs against the local tables.
 */
package com.hp.cmomc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CMContext {
    /**
     * Read/write lock over the maps and vectors below. Each acquire passes a label string, and
     * every acquire in this class is released in a finally block with the same label. Methods
     * often take it while already holding it: removeInstanceTable(String) takes the write lock and
     * then calls getInstanceTable, which takes the read lock.
     */
    private CMRWLock lock;
    private Hashtable classes;          // map from String to CMClass
    private Hashtable instanceTables;   // map from String to CMInstanceTable
    private Hashtable views;            // map from String to CMView
    /**
     * QueryVariable entries in insertion order; lookups scan the vector linearly by exact name.
     */
    private Vector queryVariables;
    /**
     * Cached CMQualifier list. It is filled from a connection the first time a remote getClass or
     * getClasses finds it empty, and it grows with each Qualifier entry in a loaded MOF text. Only
     * local getQualifier and getQualifiers read it.
     */
    private Vector qualifiers;
    /**
     * Base names, without directories, of MOF texts loaded so far. It stays null until the first
     * loadMOF call gets past the transaction check.
     */
    private Vector files;
    /**
     * Threads that have called beginTransaction and not yet committed. A thread appears at most
     * once because beginTransaction rejects a nested begin.
     */
    private Vector transactions;
    /**
     * Created by the first asynchronous commit or addViewForNotification call, then reused for the
     * life of the context.
     */
    private ViewNotifier viewNotifier;

    /**
     * These record which scopes and connections at least one view depends on. Each scope or
     * connection is listened to only once, and its listener is dropped when its last view is
     * removed.
     */
    private CMContextScopeListener scopeListener;
    private CMContextConnectionListener connectionListener;

    // number of MOF files currently being loaded
    private int mofsLoading;

    /**
     * Bit flag for getSubClasses: when set, each subclass is followed by its whole subtree rather
     * than only direct children.
     */
    public static final int DEEP = 1;
    public static final int ONETIME = 1;
    public static final int DELIVER_PREV_TABLE = 8;

    private boolean automaticIndexing = false;

    // statistics
    private long numSQL = 0;
    private long numGetClass = 0;
    private long numGetInstanceTable = 0;
    private long numAddView = 0;

    /**
     * Receives the text of every execSQL query once set through setSQLLog; null turns logging off.
     */
    private PrintWriter sqlLog = null;

    /**
     * Shared by all contexts, so only the first context constructed registers the log paths.
     */
    private static boolean initialized = false;
    /**
     * When true, raises the transaction log path to TRACE during the first construction and
     * enables extra trace messages around view notification.
     */
    private static boolean boostLogging = false;

    /**
     * loadMOF flag: load a text again even if one with the same base name was already loaded into
     * this context.
     */
    public static final int RELOAD = 1;

    /**
     * The files vector and viewNotifier start null and are created when first needed; every other
     * collection is allocated here.
     */
    public CMContext() {
        lock = new CMRWLock(this);
        classes = new Hashtable();
        instanceTables = new Hashtable();
        views = new Hashtable();
        queryVariables = new Vector();
        qualifiers = new Vector();
        transactions = new Vector();

        connectionListener = new CMContextConnectionListener();
        scopeListener = new CMContextScopeListener();

        mofsLoading = 0;

        // An already registered path raises CMObjectExistsException, which is ignored, so
        // registering a path twice does no harm.
        if (!initialized) {
            initialized = true;

	    try {
		CMLog.getDefault().addPath("cmom.context");
	    } catch (CMObjectExistsException e) {}

	    try {
		CMLog.getDefault().addPath("cmom.context.transaction");
	    } catch (CMObjectExistsException e) {}
	    
                if (boostLogging) try {
		    CMLog.getDefault().setPathCategory("cmom.context.transaction",
                        CMLog.TRACE);
                } catch (Exception ex) {}
        }
    }

    /**
     * Get the class given the name
     *
     * @return the class information
     */
    public CMClass getClass(CMConnection connection, String className,
				  CMLog l)
            throws IOException, CMException, InterruptedException {
        numGetClass++;

        CMQualifier pis[];
        
        // With a connection, the class comes from the remote side and the local classes map is
        // neither read nor updated. The qualifier cache is filled on first use and handed to the
        // connection with each request.
        if (connection != null) {
            if (qualifiers.size() == 0) {
                pis = connection.getQualifiers(0,l);
                for (int i = 0; i < pis.length; i++) {
                    qualifiers.addElement(pis[i]);
                    pis[i] = null;
                }
            }
            return (connection.getClass(className, qualifiers, l));
        }

        // The local lookup returns null, not an exception, when no class has that name.
        lock.read("getClass");

        try {
            return ((CMClass)classes.get(className));
        }
        finally {
        	lock.unlockRead("getClass");
        }
    }

    public CMClass getClass(CMConnection connection,
                                   String className)
            throws IOException, CMException, InterruptedException {
	return(getClass(connection, className, null));
    }

    /**
     * Get a list of all classes.  Subclasses will be grouped under
     * their superclasses .
     *
     * @return the list of classes in the data structure that makes it easy to
     * see the subclass/superclass hierarchy.
     */
    public Enumeration getClasses(CMConnection connection, CMLog l)
            throws IOException, CMException, InterruptedException {
        CMClass classelem;
        Enumeration cenum;
        
        Vector v = new Vector();
        CMQualifier pis[];
        CMClass cis[];
        
        // The remote listing mirrors getClass: the cache is filled once, and the connection's
        // array is copied into a new vector in the order the connection gives.
        if (connection != null) {
            if (qualifiers.size() == 0) {
                pis = connection.getQualifiers(0,l);
                for (int i = 0; i < pis.length; i++) {
                    qualifiers.addElement(pis[i]);
                    pis[i] = null;
                }
            }

            cis = connection.getClasses(qualifiers,l);

            for (int i = 0; i < cis.length; i++) {
                v.addElement(cis[i]);
                cis[i] = null;
            }

            return (v.elements());
        }

        // The local path builds a grouped list. Each root class, one with neither a superclass
        // object nor a superclass name, is followed by all its descendants in depth-first order. A
        // class with a superclass name is listed only when some root's subtree reaches it.
        lock.read("getClasses");

        try {
            cenum = classes.elements();

            while (cenum.hasMoreElements()) {
                classelem = (CMClass)cenum.nextElement();

                if (classelem.super_class == null &&
                        classelem.super_class_name == null) {
                    v.addElement(classelem);

                    Enumeration subClasses;

                    try {
                        // connection is null on this path, so the recursive call reads locally
                        // too. If the root cannot be found there, it stays in the list without its
                        // subclasses.
                        subClasses = getSubClasses(connection, classelem.getName(),
                                              DEEP, l);
                    }
                    catch (CMObjectNotFoundException cmonfe) {
                        continue;
                    }

                    for (; subClasses.hasMoreElements();) {
                        v.addElement((CMClass)subClasses.nextElement());
                    }
                }
            }
        }
        finally {
        	lock.unlockRead("getClasses");
        }

        return (v.elements());
    }
    

    public Enumeration getClasses(CMConnection connection) throws IOException, CMException, InterruptedException {
	return(getClasses(connection, null));
    }
	

    /**
     * Get a list of all classes, or flattened version.
     *
     * @return the list of classes in the data structure that makes it easy to
     * see the subclass/superclass hierarchy.
     */
    public Enumeration getSubClasses(CMConnection connection,
                                            String className, int flag,
                                            CMLog l)
            throws IOException, CMObjectNotFoundException,
            CMException, InterruptedException {
        CMClass classelem;
        CMClass parentclass;
        
        Vector v = new Vector();
        CMClass cis[];
        
        if (connection != null) {
            cis = connection.getSubClasses(className, flag, l);

            for (int i = 0; i < cis.length; i++) {
                v.addElement(cis[i]);
                cis[i] = null;
            }

            return (v.elements());
        }

        // The null check guards only local lookups; the remote branch above hands className to the
        // connection unchecked.
        if (className == null) {
            throw new IllegalArgumentException("Class name must not be null " +
                                               "for getSubClasses");
        }

        lock.read("getSubClasses");

        try {
            parentclass = getClass(null, className);

            if (parentclass == null) {
                throw new CMObjectNotFoundException(
                        "No such Class named " + className);
            }

            // Example: A has children B and C, and B has child D. With DEEP the result for A is B,
            // D, C; with flag 0 it is B, C.
            Enumeration en = parentclass.getSubClasses();
            while (en.hasMoreElements()) {
                classelem = (CMClass)en.nextElement();
                v.addElement(classelem);

                if ((flag & DEEP) != 0) {
                    // The recursion takes the read lock again and looks each child up by name, so
                    // a child missing from the classes map raises CMObjectNotFoundException for
                    // the whole call.
                    Enumeration subClasses = getSubClasses(null, classelem.name, DEEP, l);
                    while (subClasses.hasMoreElements()) {
                        v.addElement((CMClass)subClasses.nextElement());
                    }
                }
            }
        }
        finally {
        	lock.unlockRead("getSubClasses");
        }

        return (v.elements());
    }
    
     public Enumeration getSubClasses(CMConnection connection,
                                            String className,
                                            int flag)
            throws IOException, CMObjectNotFoundException,
            CMException, InterruptedException {
        return getSubClasses(connection, className, flag, null);
    }

    /**
     * Get the instance given its id
     *
     * @return the instance
     */
    public CMInstance getInstance(CMConnection connection,
                                         String instanceId,
                                         CMLog l)
            throws IOException, CMException, InterruptedException {
        // Remote instances are fetched by the connection, which also receives this context.
        if (connection != null) {
            return (connection.getInstance(instanceId, this,l));
        }

        CMInstanceTable tableelem;
        // The class name is taken from the instance id. Only the table registered under that exact
        // name is searched, not tables of subclasses and not views.
        String classname = CMInstance.getClassNameFromId(instanceId);
        
        lock.read("getInstance");

        try {
            tableelem = getInstanceTable(classname);
            if (tableelem != null) {
                // The search moves the shared table's cursor. It is reset to the first row and
                // left on the matching row, or past the last row when nothing matches.
                tableelem.resetCursor();
                while (tableelem.hasMoreElements()) {
                    if (((String)tableelem.get("id")).equals(instanceId)) {
                        return (tableelem.getInstance());
                    }
                    tableelem.nextElement();
                }
            }
        }
        finally {
        	lock.unlockRead("getInstance");
        }

        // Null when no table exists for the class or when no row's id column equals instanceId.
        return (null);
    }

    public CMInstance getInstance(CMConnection connection,
                                         String instanceId)
            throws IOException, CMException, InterruptedException {
	return(getInstance(connection, instanceId, null));
    }

    boolean existsInstanceTable(String name) {
        lock.read("existsInstanceTable");
        try {
            return (instanceTables.get(name)!= null);
        }
        finally {
        	lock.unlockRead("existsInstanceTable");
        }
    }

    /**
     * Looks only at registered tables, with no views and no class expansion. Any exception is
     * logged at ERROR and turned into a null result.
     */
    public CMInstanceTable getInstanceTable(String name) {
        try {
            return(getInstanceTable(name, false, false));
        } catch (Exception e) {
            CMLog.getDefault().writeException("cmom.context",
                                  CMLog.ERROR,
                                  e,
                                  null);
        }
        return(null);
    }

    // Finds a table.  If it's a view, it will create the view and return it.
    // Otherwise, if it's a class, it will create the table (and return it) if
    // possible.  If no table or view found, return null.
    public CMInstanceTable getInstanceTable(String name, boolean userTable)
        throws IOException, CMException, InterruptedException,
	    CMUnsetQueryVariableException, CMBadSyntaxException,
	    CMObjectNotFoundException, CMObjectExistsException {
	// Views are checked only when userTable is true. useClasses is always true here, so a class
	// name yields a freshly built table rather than the stored one.
	return(getInstanceTable(name, userTable, true));
    }

    CMInstanceTable getInstanceTable(String name, boolean userTable,
	    boolean useClasses)
	        throws IOException, CMException, InterruptedException,
		    CMBadSyntaxException, CMObjectNotFoundException,
		    CMObjectExistsException, CMUnsetQueryVariableException {

        numGetInstanceTable++;

        CMClass classelem=null;
        CMInstanceTable table;
        CMInstanceTable newTable;

        Enumeration en;

        if (name == null) {
            return(null);
        }

	// Find a view with the given name and return it
	if (userTable) {
	    CMView view = getView(name);
	    if (view != null) {
		return(view.getTable());
	    }
	}

        lock.read("getInstanceTable");

        try {
            // With useClasses and a known class name, a new table that is not registered is built.
            // It starts as a copy of the table stored under the class name, and for each subclass
            // it gains the rows of a query selecting the parent's properties from that subclass.
            if (useClasses) {
                classelem = getClass(null, name);
            }

	    if (useClasses && classelem != null) {
                // In order to support polymorphism, we have to get
                // the instances from the subclasses as well.

                newTable = new CMInstanceTable(
			getInstanceTable(name, false, false));
                newTable.setName(name);

                en = classelem.getSubClasses();

                for (; en.hasMoreElements(); ) {
                    CMClass subClass = (CMClass)en.nextElement();
                    // Example: parent Disk with properties name and size and subclass ScsiDisk
                    // gives the query text "name, size from ScsiDisk". Every appended row
                    // therefore carries only the parent's columns.
                    String propertyNames=
				getPropertiesString(classelem,subClass.getName());
                    CMQuery query=new CMQuery(this,
                        new CMStringParser(propertyNames + " from " +
                                           subClass.getName()));
                    try {
                        newTable.appendInstanceTable(query.run());
                    }
                    catch (CMBadTableDefinitionException cmbtde) {
                        // A table-definition, syntax or not-found error in any subclass query
                        // discards the partial table, and the method returns null after logging.
                        // Transaction conflicts and unset query variables become unchecked
                        // exceptions instead.
                        CMLog.getDefault().writeException(
                                "cmom.context",
                                CMLog.ERROR,
                                cmbtde,
                                null);
                        newTable = null;
                        return (null);
                    }
                    catch (CMBadSyntaxException cmbse) {
                        CMLog.getDefault().writeException(
                                "cmom.context",
                                CMLog.ERROR,
                                cmbse,
                                null);
                        newTable = null;
                        return (null);
                    }
                    catch (CMObjectNotFoundException cmonfe) {
                        CMLog.getDefault().writeException(
                                "cmom.context",
                                CMLog.ERROR,
                                cmonfe,
                                null);
                        newTable = null;
                        return (null);
                    }
                    catch (CMTransactionConflictException e) {
                        throw new RuntimeException(e.getMessage());
                    }
		    catch (CMUnsetQueryVariableException e) {
			throw new RuntimeException(e.getMessage());
		    }
                }

                return (newTable);
            }
            else {
                // Without class expansion, the result is the registered table with exactly this
                // name, or null.
                table = (CMInstanceTable)instanceTables.get(name);
            }
        }
        finally {
        	lock.unlockRead("getInstanceTable");
        }

        return (table);
    }

    /**
     * Get number of user tables.
     */
    public int getNumInstanceTables() {
        // Reads the map size without taking the lock.
        return (instanceTables.size());
    }

    /**
     * Get a list of user tables.
     */
    public Enumeration getInstanceTables() {
        // The lock covers only creating the enumeration; the caller walks the map's contents after
        // it has been released.
        lock.read("getInstanceTables");
        try {
            return (instanceTables.elements());
        }
        finally {
        	lock.unlockRead("getInstanceTables");
        }
    }

    /**
     * Enable or disable automatic indexing
     */
    public void setAutomaticIndexingEnabled(boolean autoIndex) {
        automaticIndexing = autoIndex;
    }

    public boolean isAutomaticIndexingEnabled() {
        return(automaticIndexing);
    }

    /**
     * Get information on the properties for the given class
     */
    private String getPropertiesString(CMClass now,
        String otherClassName) {
        // We don't support polymorphism here, just for the class
        // that we've instantiated

        StringBuffer result = new StringBuffer();
        // Builds a comma-separated list of the property names of now, in its enumeration order.
        // Example: properties name and size give "name, size", with a comma and space only between
        // names.
        boolean first = true;
        CMProperty delem;
        Enumeration d;


            d = now.getProperties();

        while (d.hasMoreElements()) {
            delem = (CMProperty)d.nextElement();
            if (!first) {
                result.append(", " + delem.getName());
            }
            else {
                first = false;
                result.append(delem.getName());
            }
        }

        return (result.toString());
    }

    void addInstanceTable(CMInstanceTable tableelem)
	    throws CMTransactionConflictException, CMObjectExistsException,
		IllegalArgumentException {
	// The checks run in this order: a name is set, no view has that name, the table is in no
	// context yet, and the caller is in a transaction. Each failure throws before the table or the
	// maps change.
	if (tableelem.name == null) {
            throw new IllegalArgumentException(
		"Can not add an instance table without a name");
	}
        lock.write("addInstanceTable");
        
        try {
            if (getView(tableelem.name) != null) {
                throw new CMObjectExistsException("A view with the same " +
                            "name, \"" + tableelem.name + "\" already exists");
            }
            if (tableelem.getContext() != null) {
                throw new CMObjectExistsException("Table " + tableelem.name +
                                          " is already in a context");
            }
            if (!inTransaction()) {
                logTransactionCheck();
                throw new CMTransactionConflictException(
                              "Attempting to add table " +
                              tableelem.getName() + " without being " +
                              "in a transaction");
            }
            // The context is attached before the table is claimed for this transaction. If the
            // claim throws, the context is detached again, so the table can still be added to a
            // context later.
            tableelem.setContext(this);
            try {
                tableelem.setTransactionId();
            } catch (CMTransactionConflictException e) {
                tableelem.setContext(null);
                throw e;
            }
            // An existing table with the same name is replaced. It is claimed and removed through
            // removeInstanceTable first, so a replacement also needs the caller's transaction.
            if (existsInstanceTable(tableelem.name)) {
                removeInstanceTable(getInstanceTable(tableelem.name));
            }
            instanceTables.put(tableelem.getName(),tableelem);
        } finally {
        	lock.unlockWrite("addInstanceTable");
        }
    }

    public void addInstanceTable(CMInstanceTable tableelem, String name)
                throws CMException, CMTransactionConflictException,
			CMObjectExistsException, IllegalArgumentException {
	if (tableelem == null) {
            throw new IllegalArgumentException("Cannot add a null table");
	}
	if (name == null) {
            throw new IllegalArgumentException(
                "Cannot have a null table name");
	}
	// Reserved query words, and any character other than a letter, digit or underscore, are
	// rejected before anything changes.
	if (CMQuery.isReservedWord(name)) {
            throw new IllegalArgumentException("Cannot use reserved word \"" +
                name + "\" for table name");
	}

	verifyName(name);
	// The name is written into the table before the context and transaction checks run, so a table
	// that the call below rejects keeps the new name.
	tableelem.name = name;
	addInstanceTable(tableelem);
    }

    public void removeInstanceTable(String name)
		throws CMTransactionConflictException {
        lock.write("removeInstanceTable");
        try {
            // Only registered tables are found; an unknown name is ignored silently.
            CMInstanceTable table = getInstanceTable(name);
            if (table != null) {
                removeInstanceTable(table);
            }
        } finally {
        	lock.unlockWrite("removeInstanceTable");
        }
    }

    public void removeInstanceTable(CMInstanceTable table)
	    throws CMTransactionConflictException {
        lock.write("removeInstanceTable2");
        try {
            // A table that belongs to another context, or to none, is left alone without error.
            if (table.getContext() == this) {
                if (!inTransaction()) {
                    logTransactionCheck();
                    throw new CMTransactionConflictException(
                                  "Attempting to remove table " +
                                  table.getName() + " without being " +
                                  "in a transaction");
                }
                // The claim comes before removal, so if setTransactionId throws, the table stays
                // registered under its name.
                table.setTransactionId();
                instanceTables.remove(table.getName());
                try {
                    // setContext(null) is declared to throw CMObjectExistsException; here that
                    // exception becomes an unchecked one.
                    table.setContext(null);
                } catch (CMObjectExistsException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        } finally {
        	lock.unlockWrite("removeInstanceTable2");
        }
    }

    public void renameInstanceTable(String oldName, String newName)
                throws CMObjectNotFoundException, CMTransactionConflictException,
			CMObjectExistsException, IllegalArgumentException {
	if (oldName == null || newName == null) {
            throw new IllegalArgumentException("Both names must be non-null " +
		"to rename");
	}
	// Only the new name is checked for legal characters; the old name only has to match a
	// registered table.
	verifyName(newName);

        CMInstanceTable table;

        lock.write("renameInstanceTable");

        try {
            table = getInstanceTable(oldName);
            if (table == null) {
                throw new CMObjectNotFoundException("Unable to find table " +
                    oldName + " in context");
            }
            if (getView(newName) != null) {
                throw new CMObjectExistsException("A view with the same " +
                            "name, \"" + newName + "\" already exists");
            }
	    if (CMQuery.isReservedWord(newName)) {
		throw new IllegalArgumentException("Cannot use reserved word \"" +
		    newName + "\" for table name");
	    }
            // The table is claimed for this transaction before any map changes, so a failed claim
            // leaves both names as they were.
            table.setTransactionId();
            // Any table already registered under newName is removed from this context first, so
            // the rename overwrites it. That removal also needs the caller's transaction.
            CMInstanceTable replaced = getInstanceTable(newName);
            if (replaced != null) {
                removeInstanceTable(replaced);
            }
            // The table's own name and its map key change together, so later lookups by the new
            // name find it and lookups by the old name return null.
            table.setName(newName);
            instanceTables.remove(oldName);
            instanceTables.put(newName, table);
        } finally {
        	lock.unlockWrite("renameInstanceTable");
        }
    }


    /**
     * Create a view.
     *
     * @param viewName the name for the view
     * @param connection the connection to be used to retrieve the data
     * @param viewQuery the query which defines the view
     * @param scope the scope to be used to control the query
     */
    public CMView createView(String viewName, CMConnection connection,
	String viewQuery, CMScope scope)
		throws CMBadSyntaxException, CMObjectExistsException {
	if (viewName == null) {
	    throw new IllegalArgumentException("null view name");
	}
	if (viewQuery == null) {
	    throw new IllegalArgumentException("null view query");
	}
	verifyName(viewName);

	// A scope is accepted only together with a connection; a local view with a scope is rejected
	// before the lock is taken.
	if (scope != null && connection == null) {
	    throw new IllegalArgumentException("Scope cannot be set for a " +
			    "local view.");
	}

        lock.write("createView");
	try {
	    // The query is parsed once, only so that syntax errors surface before the view exists. The
	    // parsed query is then dropped, and the view keeps the text.
	    CMQuery query = new CMQuery(this, new CMStringParser(viewQuery));
	    try {
	        query.parseQuery();
	    } catch (CMUnsetQueryVariableException e) {
		// the query variable may not be set yet, so ignore it here
	    }
	    CMView view = new CMView(viewName, connection, viewQuery, scope);
	    // addView runs inside this write lock and rejects a name already used by a table or by
	    // another view.
	    addView(view);
	    return(view);
	} finally {
	    lock.unlockWrite("createView");
        }
    }

    public CMView createView(String viewName, CMConnection connection,
		String viewQuery)
	    throws CMBadSyntaxException, CMObjectExistsException,
		IllegalArgumentException {
	return(createView(viewName, connection, viewQuery, null));
    }

    public CMView createView(String viewName, String viewQuery)
	    throws CMBadSyntaxException, CMObjectExistsException,
		IllegalArgumentException {
	return(createView(viewName, null, viewQuery, null));
    }


    /**
     * Add a view.
     *
     * @param view object.
     */
    private void addView(CMView view) throws CMObjectExistsException {
        numAddView++;

        // Tables and views share one namespace, so an existing table or view with this name blocks
        // the new view.
        if (existsInstanceTable(view.getName()) || getView(view.getName())!= null){
            throw new CMObjectExistsException("View name " +  view.getName() +
                                    " already exists");
        }
        view.setContext(this);

        views.put(view.getName(), view);

        CMConnection connection = view.getConnection();
        // A remote view makes this context listen to its connection and, if set, to its scope. The
        // listeners register with each connection or scope only the first time.
        if (connection!=null) {
            connectionListener.listenToConnection(connection);
        }

        CMScope viewScope=view.getScope();
        if (viewScope!=null) {
            scopeListener.listenToScope(viewScope);

        }
    }

    /**
     * Get a view
     *
     * @return the view object
     */
    public CMView getView(String viewName) {
        lock.read("getView");
        try {
            return ((CMView)views.get(viewName));
        } finally {
        	lock.unlockRead("getView");
        }
    }


    /**
     * Called after a view has been removed. It drops the connection or scope listener once no
     * remaining view refers to that exact object; the comparison is by identity, not equals.
     */
    private void syncListenerStatus(CMConnection conn,CMScope scope) {
       if (conn!=null) {
            boolean stillInUse=false;
            Enumeration en=views.elements();
            while (en.hasMoreElements()) {
                CMView view=(CMView)en.nextElement();
                if (view.getConnection()==conn) {
                    stillInUse=true;
                    break;
                }
            }
            if (stillInUse==false) {
                connectionListener.removeConnection(conn);
            }
        }

        if (scope!=null) {
            boolean stillInUse=false;
            Enumeration en=views.elements();
            while (en.hasMoreElements()) {
                CMView view=(CMView)en.nextElement();
                if (view.getScope()==scope) {
                    stillInUse=true;
                    break;
                }
            }
            if (stillInUse==false) {
                scopeListener.removeScope(scope);
            }
        }
    }

    /**
     * True when any registered view uses this exact scope object; the caller holds the write lock.
     */
    private boolean isScopeInUse(CMScope scopeId) {
        Enumeration en=views.elements();
        while (en.hasMoreElements()) {
            if (((CMView)en.nextElement()).getScope()==scopeId)
                return(true);
        }
        return(false);
    }

    public void removeView(CMView view) {
	lock.write("removeView");

	try {
	    // The scope found here is the tracked scope whose own view is this view, which need not be
	    // the scope the view queries through.
	    CMScope vscope=scopeListener.getScope(view);
	    if (vscope!=null) {
		// The check runs while this view is still registered. So the scope counts as in use when
		// this view or any other queries through it, and that case throws and leaves the view in
		// place.
		if (isScopeInUse(vscope)) {
		    throw new IllegalStateException("Attempt to remove a scope " +
						     "view '" +
						     view.getName() +
						     "' that is still in " +
						     "use.");
		} else {
		    scopeListener.removeScope(vscope);
		}
	    }
	    // After the view is unregistered and detached, the connection and scope listeners are
	    // dropped if this view was their last user.
	    views.remove(view.getName());
	    view.setContext(null);
	    syncListenerStatus(view.getConnection(),view.getScope());
	}
	finally {
	    lock.unlockWrite("removeView");
	}
    }

    public void removeView(String name) {
           // Unknown names are ignored.
           CMView view=getView(name);
           if (view!=null)
               removeView(view);
    }


    /**
     * Execute a given query on the user tables.
     * @param query the query string to be executed
     * @param name the name of the result
     * @return the resulting table
     */
    public CMInstanceTable execSQL(CMConnection connection, String query,
				   String name)
            throws CMBadSyntaxException, IOException,
			CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
			CMUnsetQueryVariableException {
	// Every execSQL overload funnels into the six-argument form. Where not given, scope and log
	// are filled with null, flags with 0 and the result name with null.
	return(execSQL(connection, query, null, 0, name, null));
    }

    public CMInstanceTable execSQL(CMConnection connection, String query,
				   String resultName,CMLog log)
            throws CMBadSyntaxException, IOException,
			CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
			CMUnsetQueryVariableException {
        return(execSQL(connection, query, null, 0, resultName, log));
    }
	    
	
    public CMInstanceTable execSQL(CMConnection connection, String query)
            throws CMBadSyntaxException, IOException,
			CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
			CMUnsetQueryVariableException {
	return(execSQL(connection, query, null, 0, null, null));
    }

    public CMInstanceTable execSQL(CMConnection connection, String query,
                                  CMLog log)
	    throws CMBadSyntaxException, IOException,
		    CMException, CMObjectExistsException,
		    CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
		    CMUnsetQueryVariableException {
	return(execSQL(connection,query,null, 0, null, log));
    }
    

    /**
     * Execute a given query on the user tables.
     * @param query the query string to be executed
     * @return the resulting table
     */
    public CMInstanceTable execSQL(String query)
            throws CMBadSyntaxException, IOException,
			CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
			CMUnsetQueryVariableException {
	return(execSQL(null, query, null, 0, null, null));
    }

    public CMInstanceTable execSQL(CMConnection connection, String query,
				CMScope scope,
				String name)
            throws CMBadSyntaxException, IOException,
			CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
			CMUnsetQueryVariableException {
	return(execSQL(connection, query, scope, 0, name, null));
    }
			
    public CMInstanceTable execSQL(CMConnection connection, String query,
                                   CMScope scope,
                                   String name, CMLog l)
            throws CMBadSyntaxException, IOException,
                        CMException, CMObjectExistsException,
                        CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
                        CMUnsetQueryVariableException {
        return(execSQL(connection, query, scope, 0, name, l));
    }
    

    public CMInstanceTable execSQL(CMConnection connection, String query,
				CMScope scope, long flags,
				String name)
            throws CMBadSyntaxException, IOException,
			CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException, InterruptedException,
			CMUnsetQueryVariableException {
	return(execSQL(connection, query, scope, flags, name, null));
    }

    // If name is specified, results in a global table.  Often is null.
    public CMInstanceTable execSQL(CMConnection connection, String query,
				CMScope scope, long flags,
				String name, CMLog log)
            throws CMBadSyntaxException, IOException, CMException,
	        CMObjectNotFoundException, CMObjectExistsException,
		CMTransactionConflictException, InterruptedException,
		CMUnsetQueryVariableException {
            
        String token, nameString;
        CMQuery selectQuery;
        CMStringParser parser;

        // The query is counted and, when SQL logging is on, written before any validation, so
        // failing queries are logged too. The PrintWriter here has no autoflush, so lines may stay
        // buffered until setSQLLog(null) flushes them.
        numSQL++;

        if (sqlLog != null) {
            sqlLog.println(query);
        }

	// A result name must be a legal, non-reserved identifier; this check runs before either the
	// remote or the local path.
	if (name != null) {
	    verifyName(name);
	    if (CMQuery.isReservedWord(name)) {
		throw new CMBadSyntaxException("Cannot use reserved word \"" +
		    name + "\" as the resulting table name");
	    }
	}



        if (connection != null) {
            String realQuery;

	    // For a remote query, $-variables are substituted locally under the read lock, and only
	    // then is the text sent to the connection.
	    lock.read("execSQL");
	    try {
		realQuery = parseQueryVariables(query);
	    } finally {
		lock.unlockRead("execSQL");
	    }

	    CMInstanceTable results = connection.execSQL(realQuery,
		scope, flags, log);
	    // Naming a result registers it as a table in this context, which requires the caller to be
	    // in a transaction. Unnamed results are only returned.
	    if (results != null && name != null) {
		results.setName(name);
		addInstanceTable(results);
	    }
	    return(results);
        }
        
        // Local commands are dispatched on the first token, compared without regard to case. An
        // empty query is rejected as a missing command.
        parser = new CMStringParser(query);

        if (parser.isFinished()) {
            throw new IllegalArgumentException("Missing SQL command");
        }
        token = parser.getNextToken();

        // SELECT runs outside this method's write lock. The parser is rewound so that CMQuery sees
        // the whole text, including SELECT.
        if (token.equalsIgnoreCase("SELECT")) {
            parser.rewind();
            selectQuery = new CMQuery(this, parser);
            CMInstanceTable results = selectQuery.run(); // Let query manage locks
	    if (results != null && name != null) {
		results.setName(name);
		addInstanceTable(results);
	    }
            return(results);
        }

        CMInstanceTable inst = null;
        // Every other command runs under the write lock and makes the method return null.
        lock.write("execSQL");
        
        try {
            // UPDATE, INSERT and DELETE act only on registered tables: views and class expansion
            // are not considered, and a missing table throws CMObjectNotFoundException.
            if (token.equalsIgnoreCase("UPDATE")) {
                nameString = parser.getNextToken();
                inst = getInstanceTable(nameString, false, false);
                if (inst != null) {
                    inst.update(parser.getRemaining());
                }
                else { // not found, throw an exception
                    throw new CMObjectNotFoundException(
                                  "UPDATE error: table name " + nameString +
                                  " not found");
                }
            }
            else if (token.equalsIgnoreCase("INSERT")) {
                nameString = parser.getNextToken();
                // INTO is optional: "INSERT INTO Disk ..." and "INSERT Disk ..." both target Disk,
                // and the rest of the text goes to insert.
                if (nameString.equalsIgnoreCase("INTO")) {
                    nameString = parser.getNextToken();
                }
                inst = getInstanceTable(nameString, false, false);
                if (inst != null) {
                    inst.insert(parser.getRemaining());
                }
                else { // not found, throw an exception
                    throw new CMObjectNotFoundException(
                                  "INSERT error: table name " + nameString +
                                  " not found");
                }
            }
            else if (token.equalsIgnoreCase("DELETE")) {
                nameString = parser.getNextToken();
                inst = getInstanceTable(nameString, false, false);
                if (inst != null) {
                    inst.delete(parser.getRemaining());
                }
                else { // not found, throw an exception
                    throw new CMObjectNotFoundException(
                                  "DELETE error: table name " + nameString +
                                  " not found");
                }
            }
            else if (token.equalsIgnoreCase("CREATE")) {
                token = parser.getNextToken();
                if (token.equalsIgnoreCase("TABLE")) {
                    nameString = parser.getNextToken();
                    // The new table must not clash with a table or a view. Its definition is the
                    // remaining text, and adding it requires an open transaction.
                    inst = getInstanceTable(nameString, false, false);
                    if (inst != null) {
                        throw new CMObjectExistsException("Table " +
                                              nameString + " already exists");
                    }
                    if (getView(nameString) != null) {
                        throw new CMObjectExistsException("There is already a " +
                                                    "view named " + nameString);
                    }
                    addInstanceTable(new CMInstanceTable(nameString,
                                                    parser.getRemaining()));
                }
		else if (token.equalsIgnoreCase("VIEW")) {
		    nameString = parser.getNextToken();
		    inst = getInstanceTable(nameString, false, false);
		    if (inst != null) {
			throw new CMObjectExistsException("There is already a " +
			    "table named " + nameString);
		    }
		    if (getView(nameString) != null) {
			throw new CMObjectExistsException("View " +
			    nameString + " already exists");
		    }
		    // CREATE VIEW registers a local view, built from the remaining text, through addView,
		    // which rechecks the name.
		    addView(new CMView(this, nameString, parser.getRemaining()));
		} else {
                    throw new CMBadSyntaxException("Unknown SQL create keyword: \"" +
                                  token + "\", \"table\" or \"view\" expected");
                }
            }
            else if (token.equalsIgnoreCase("DROP")) {
                token = parser.getNextToken();
                if (token.equalsIgnoreCase("TABLE")) {
                    // DROP TABLE and DROP VIEW ignore names that do not exist.
                    removeInstanceTable(parser.getNextToken());
                }
		else if (token.equalsIgnoreCase("VIEW")) {
		    removeView(parser.getNextToken());
		} else {
                    throw new CMBadSyntaxException("Unknown SQL drop keyword: \"" +
                                  token + "\", \"table\" or \"view\" expected");
                }
            }
            else if (token.equalsIgnoreCase("BEGIN")) {
                // BEGIN and COMMIT run under this method's write lock. COMMIT is synchronous, so
                // view listeners are notified before execSQL releases its lock.
                beginTransaction();
            }
            else if (token.equalsIgnoreCase("COMMIT")) {
                commitTransaction();
            }
            else {
                throw new CMBadSyntaxException("Unknown SQL command: \"" +
                              token + "\"");
            }
        } finally {
            lock.unlockWrite("execSQL");
        }

        return (null);
    }

    public void setQueryVariable(String name, String value)
	    throws IllegalArgumentException, CMTransactionConflictException {
	QueryVariable var;
	if (name == null) {
	    throw new IllegalArgumentException("Missing query variable name");
	}
	if (value == null) {
	    throw new IllegalArgumentException("Missing query variable value");
	}
	lock.write("setQueryVariable");
	try {
	    // A new variable is claimed before it is added, and an existing one before its value
	    // changes. A thread outside a transaction, or a clash with another transaction, therefore
	    // changes nothing.
	    var = lookupQueryVariable(name);
	    if (var == null) {
		var = new QueryVariable(name, value);
		var.setTransactionId();
		queryVariables.addElement(var);
	    } else {
		var.setTransactionId();
		var.value = value;
	    }
	} finally {
	    lock.unlockWrite("setQueryVariable");
	}
    }

    public void unsetQueryVariable(String name)
	    throws CMTransactionConflictException {
	QueryVariable var;
	if (name == null) {
	    throw new IllegalArgumentException("null name");
	}
	lock.write("unsetQueryVariable");
	try {
	    var = lookupQueryVariable(name);
	    if (var != null) {
		// The variable is claimed before removal; without a transaction, or while another
		// transaction owns it, the variable stays set.
		var.setTransactionId();
		queryVariables.removeElement(var);
	    }
	} finally {
	    lock.unlockWrite("unsetQueryVariable");
	}
    }

    public String parseQueryVariables(String query) throws CMBadSyntaxException, CMUnsetQueryVariableException {
	
    // Substitutes this context's query variables into the text while holding the read lock.
    lock.read("parseQueryVariables");
	try {
	    return(CMQuery.parseQueryVariables(this, query, null, null));
	} finally {
	    lock.unlockRead("parseQueryVariables");
	}
    }

    /**
     * Same substitution with caller-supplied filter lists, but this overload does not take the
     * lock itself.
     */
    public String parseQueryVariables(String query, String[] filterVariables, String[] filterValues) throws CMBadSyntaxException, CMUnsetQueryVariableException {
	return(CMQuery.parseQueryVariables(this, query, filterVariables, filterValues));
    }

    /**
     * Matches the name exactly and with case; callers hold the lock.
     */
    private QueryVariable lookupQueryVariable(String name) {
	Enumeration e;
	QueryVariable var;
	e = queryVariables.elements();
	while (e.hasMoreElements()) {
	    var = (QueryVariable)e.nextElement();
	    if (var.name.equals(name)) {
		return(var);
	    }
	}
	return(null);
    }

    /**
     * Returns null when the variable is not set.
     */
    String getQueryVariableValue(String name) {
	QueryVariable var;
	String out;
	out = null;
	lock.read("getQueryVariableValue");
	try {
	    var = lookupQueryVariable(name);
	    if (var != null) {
		out = var.value;
	    }
	} finally {
	    lock.unlockRead("getQueryVariableValue");
	}
	return(out);
    }


    /**
     * Inner rather than static, so ownership checks can call the enclosing context's inTransaction
     * and logTransactionCheck.
     */
    class QueryVariable {
	String name;
	String value;
	/**
	 * Thread whose open transaction last changed this variable; null when no uncommitted change
	 * exists.
	 */
	private Thread transactionId;

	QueryVariable(String name, String value) {
	    super();
	    this.name = name;
	    this.value = value;
	}

	// Signal ownership by the current transaction.
	void setTransactionId() throws CMTransactionConflictException {
	    // A claim by the thread that already owns the variable returns at once, so one transaction
	    // may change it many times.
	    Thread transaction = Thread.currentThread();
	    if (transactionId == transaction) {
		return;
	    }
	    // A claim needs an open transaction in this thread and no other owner. Otherwise it throws
	    // CMTransactionConflictException and the owner stays as it was.
	    if (!inTransaction()) {
                logTransactionCheck();
		throw new CMTransactionConflictException(
			"Attempting to change query variable " +
		        name + " without being " + "in a transaction");
	    } else if (transactionId != null) {
                throw new CMTransactionConflictException(
                        "Attempting to change query variable " +
			name + " from multiple " + "transactions");
	    } else {
		transactionId = transaction; // now we own it
	    }
	}

	// Clear ownership.
	void clearTransactionId() {
	    // commitTransaction calls this for each variable owned by the committing thread; clearing
	    // a variable with no owner throws.
	    if (transactionId == null) {
		throw new RuntimeException(
			"Clearing null transaction id in table");
	    }
	    transactionId = null;
	}

	Thread getTransactionId() {
	    return(transactionId);
	}
    }


    /*
     * exec a method
     */
    public CMValue execMethod(CMConnection conn,
			      String targetInst,
			      String targetClass,
			      String methodName,
			      Vector naming, // String types
			      Vector vals, // CMValue values
			      CMLog l) 
	throws IOException, CMException, InterruptedException {

	// Method calls are remote only: a null connection is reported as an IOException, and the
	// arguments pass through unchanged.
	if (conn == null) {
	    throw new IOException("Connection is null");
	}

	return conn.execMethod(targetInst,
			       targetClass,
			       methodName,
			       naming,
			       vals,l);
	}

    /*
     * exec a method
     */
    public void execMethod(CMConnection conn,
			   String targetInst,
			   String targetClass,
			   String methodName,
			   Vector naming, // String types
			   Vector vals, // CMValue values
			   CMValue q,
			   CMLog l)
	throws IOException, CMException, InterruptedException {
	
	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	conn.execMethod(targetInst,
			targetClass,
			methodName,
			naming,
			vals,
			q,l);
    }
    
    public void execMethod(CMConnection conn,
			   String targetInst,
			   String targetClass,
			   String methodName,
			   Vector naming, // String types
			   Vector vals, // CMValue values
			   CMValue q) 
	throws IOException, CMException, InterruptedException {
	// The overload without a log passes null.
	execMethod(conn,
		   targetInst,
		   targetClass,
		   methodName,
		   naming,
		   vals,
                   q,null);
    }


    /***** Notification API ***/
    /* requestNotification functions pass the request down to conn. */
    public String requestNotification(CMConnection conn,
				      CMSQLString trigger_spec,
				      CMSQLString cb,
				      int state,CMLog l)
	throws IOException, CMException, InterruptedException {

	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	// Each requestNotification overload forwards to the connection's matching overload. Trigger
	// and callback may each be a CMSQLString or a CMIdString, or the callback may be a listener.
	// Every form needs a connection, and the forms without a log pass null.
	return conn.requestNotification(trigger_spec,
					cb,
					state,l);
    }
	    
    public String requestNotification(CMConnection conn,
				      CMSQLString trigger_spec,
				      CMSQLString cb,
				      int state) 
	throws IOException, CMException, InterruptedException {

	return requestNotification(conn,trigger_spec,cb,state,null);
    }
    
    public String requestNotification(CMConnection conn,
				      CMIdString trigger_spec,
				      CMIdString cb,
				      int state,CMLog l)
	throws IOException, CMException, InterruptedException {
	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	return conn.requestNotification(trigger_spec,
					cb,
					state,l);
    }
    
    public String requestNotification(CMConnection conn,
				      CMIdString trigger_spec,
				      CMIdString cb,
				      int state) 
	throws IOException, CMException, InterruptedException {

	return requestNotification(conn,trigger_spec,cb,state,null);
    }

    public String requestNotification(CMConnection conn,
				      CMSQLString trigger_spec,
				      CMIdString cb,
				      int state,CMLog l)
	throws IOException, CMException, InterruptedException {

	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	return conn.requestNotification(trigger_spec,
					cb,
					state,l);
    }
	    
    public String requestNotification(CMConnection conn,
				      CMSQLString trigger_spec,
				      CMIdString cb,
				      int state) 
	throws IOException, CMException, InterruptedException {

	return requestNotification(conn,trigger_spec,cb,state,null);
    }
    
    public String requestNotification(CMConnection conn,
				      CMIdString trigger_spec,
				      CMSQLString cb,
				      int state,CMLog l)
	throws IOException, CMException, InterruptedException {
	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	return conn.requestNotification(trigger_spec,
					cb,
					state,l);
    }
    
    public String requestNotification(CMConnection conn,
				      CMIdString trigger_spec,
				      CMSQLString cb,
				      int state) 
	throws IOException, CMException, InterruptedException {

	return requestNotification(conn,trigger_spec,cb,state,null);
    }
    
    public String requestNotification(CMConnection conn,
				      CMSQLString trigger_spec,
				      CMEventListener eListener,
				      int state,CMLog l)
	throws IOException, CMException, InterruptedException {

	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	return conn.requestNotification(trigger_spec,
					eListener,
					state,l);
    }
	    
    public String requestNotification(CMConnection conn,
				      CMSQLString trigger_spec,
				      CMEventListener eListener,
				      int state) 
	throws IOException, CMException, InterruptedException {

	return requestNotification(conn,trigger_spec,eListener,state,null);
    }
    
    public String requestNotification(CMConnection conn,
				      CMIdString trigger_spec,
				      CMEventListener eListener,
				      int state,CMLog l)
	throws IOException, CMException, InterruptedException {
	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	return conn.requestNotification(trigger_spec,
					eListener,
					state,l);
    }
    
    public String requestNotification(CMConnection conn,
				      CMIdString trigger_spec,
				      CMEventListener eListener,
				      int state) 
	throws IOException, CMException, InterruptedException {

	return requestNotification(conn,trigger_spec,eListener,state,null);
    }

    /* requestQueryNotification functions pass the request down to conn. */
    public String requestQueryNotification(CMConnection conn,
					   String interest_name,
					   CMSQLString ql,
					   CMEventListener eListener,
					   int state,CMLog l)
	throws IOException, CMException, InterruptedException {
	// Without a scope, the scoped overload is called with a null scope, so the connection check
	// happens there.
	return requestQueryNotification(conn,
					interest_name,
					ql,
					null,
					eListener,
					state,l);
    }
	
	
	
    public String requestQueryNotification(CMConnection conn,
					   String interest_name,
					   CMSQLString ql,
					   CMEventListener eListener,
					   int state)
	throws IOException, CMException, InterruptedException {

	return requestQueryNotification(conn,
					interest_name,
					ql,
					null,
					eListener,
					state,null);
    }

    public String requestQueryNotification(CMConnection conn,
					   String interest_name,
					   CMSQLString ql,
					   CMScope scopeId,
					   CMEventListener eListener,
					   int state,CMLog l)
	throws IOException, CMException, InterruptedException {
	
	if (conn == null) {
	    throw new IOException("Connection is null");
	}

	return conn.requestQueryNotification(interest_name,
					      ql,
					      scopeId,
					      eListener,
					      state,l);
    }
    
    public String requestQueryNotification(CMConnection conn,
					   String interest_name,
					   CMSQLString ql,
					   CMScope scopeId,
					   CMEventListener eListener,
					   int state)
	throws IOException, CMException, InterruptedException {

	return requestQueryNotification(conn,
					interest_name,
					ql,
					scopeId,
					eListener,
					state,null);
    }

    public void cancelNotification(CMConnection conn,
				   CMIdString listener_id,CMLog l)
	throws IOException, CMException, InterruptedException {
	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	conn.cancelNotification(listener_id,l);
    }
    public void cancelNotification(CMConnection conn,
				   CMIdString listener_id)
	throws IOException, CMException, InterruptedException {
	// This log-less form checks the connection itself and calls the connection directly with a
	// null log.
	if (conn == null) {
	    throw new IOException("Connection is null");
	}
	
	conn.cancelNotification(listener_id,null);
    }

    public void cancelNotification(CMConnection conn,
				   CMIdString listener_id,
				   CMEventListener eListener,CMLog l)
	throws IOException, CMException, InterruptedException {
	if (conn == null) {
	    throw new IOException("Connection is null");
	}

	conn.cancelNotification(listener_id,eListener,l);
    }

    public void cancelNotification(CMConnection conn,
				   CMIdString listener_id,
				   CMEventListener eListener)
	throws IOException, CMException, InterruptedException {
	cancelNotification(conn,listener_id,eListener,null);
    }
				   
    
    
    
    /**
     * Get the specified qualifier
     */
    public CMQualifier getQualifier(CMConnection connection,
	String name, CMLog l)
            throws IOException, CMException, InterruptedException {
        CMQualifier qualifierelem=null;
        CMQualifier pis[];
        int i;

	if (name == null) {
	    throw new IllegalArgumentException("null name");
	}

        // A remote lookup fetches the full qualifier list from the connection on every call and
        // matches names exactly. The local cache is neither read nor filled here.
        if (connection != null) {
            pis = connection.getQualifiers(0,l);
	    for (i = 0; i < pis.length; i++) {
		if (pis[i].getName().equals(name)) {
		    return(pis[i]);
		}
	    }
	    return(null);
        }

         lock.read("getQualifier");

         try {
             Enumeration en = qualifiers.elements();
             while (en.hasMoreElements()) {
                 qualifierelem = (CMQualifier)en.nextElement();
                 if (qualifierelem.name.equals(name)) {
                     return (qualifierelem);
                 }
                 // Reset after each mismatch, so the loop ends with null when no name matches.
                 qualifierelem = null;
             }

             return (qualifierelem);
         }
         finally {
         	lock.unlockRead("getQualifier");
         }
    }

    public CMQualifier getQualifier(CMConnection connection, String name)
	    throws IOException, CMException, InterruptedException {
        return(getQualifier(connection, name, null));
    }

    /**
     * Get an enumeration of all qualifiers.
     *
     * @return the enumeration of qualifiers
     */
    public Enumeration getQualifiers(CMConnection connection, CMLog l)
            throws IOException, CMException, InterruptedException {
        int i;
        Vector v;
        CMQualifier pis[];

	// Remote: a fresh vector filled from the connection. Local: an enumeration over the cache
	// vector itself, walked after the lock has been released.
	if (connection != null) {
	    v = new Vector();
	    pis = connection.getQualifiers(0,l);
    	    for (i = 0; i < pis.length; i++) {
    		v.addElement(pis[i]);
		pis[i] = null;
    	    }
	    return(v.elements());
	}

        lock.read("getQualifiers");
        try {
            return (qualifiers.elements());
        }
        finally {
        	lock.unlockRead("getQualifiers");
        }
    }

    public Enumeration getQualifiers(CMConnection connection)
	    throws IOException, CMException, InterruptedException {
	return(getQualifiers(connection, null));
    }

    /**
     * Call internally to get the qualifier vector
     *
     * @return the vector of qualifiers
     */
    Vector seeQualifiers() {
        // Package callers get the live cache vector, not a copy, and without the lock. Anything
        // they add is seen by every later local lookup.
        return (qualifiers);
    }


    /*
     * See if we're already in a transaction
     */
    boolean inTransaction() {
        boolean answer = false;
        Enumeration en;
        Thread t, x;

        // Membership is per thread: the answer is true only when the calling thread itself began a
        // transaction that it has not yet committed.
        lock.read("inTransaction");

        try {

            en = transactions.elements();

            t = Thread.currentThread();
            x = null;


            while (en.hasMoreElements()) {
                x = (Thread)en.nextElement();
                if (x == t) {
                    answer = true;
                    break;
                }
            }

            return (answer);
        }
        finally {
        	lock.unlockRead("inTransaction");
        }
    }

    /*
     * Log transaction problem
     */
    void logTransactionCheck() {
        // Debug trace written just before a transaction conflict is thrown; it lists the calling
        // thread and every thread with an open transaction.
        Enumeration en;
        Thread t, x;

        lock.read("logTransactionCheck");

        try {
            en = transactions.elements();

            t = Thread.currentThread();
            x = null;


            CMLog.getDefault().writemsg("cmom.context.transaction",
                                        CMLog.DEBUG,
                                        "Looking for thread " + t);

            while (en.hasMoreElements()) {
                x = (Thread)en.nextElement();
                CMLog.getDefault().writemsg("cmom.context.transaction",
                                            CMLog.DEBUG,
                                            "Checking thread " + x);
            }

        }
        finally {
        	lock.unlockRead("logTransactionCheck");
        }
    }

    public void beginTransaction()
	    throws CMTransactionConflictException {
	lock.write("beginTransaction");
	try {
	    // Each thread has at most one open transaction. A second begin before commit throws and
	    // leaves the first transaction open.
	    if (inTransaction()) {
	    	throw new CMTransactionConflictException("Nested transactions");
	    }
	    CMLog.getDefault().writemsg("cmom.context.transaction",
					CMLog.TRACE,
					"Begin transaction " +
                                        Thread.currentThread());
	    transactions.addElement(Thread.currentThread());
	} finally {
	    lock.unlockWrite("beginTransaction");
	}
    }

    public void commitTransaction()
	    throws CMTransactionConflictException {
	// The no-argument commit notifies view listeners synchronously, in the calling thread.
	commitTransaction(true);
    }

    /**
     * Each context starts its own notifier, which calls back into it.
     */
    private synchronized void setupViewNotifier() {
	// A daemon thread, so it never keeps the JVM alive; it calls this context's
	// notifyViewListeners for each batch of queued views.
	viewNotifier = new ViewNotifier(this);
	viewNotifier.setDaemon(true);
	viewNotifier.setName("ViewNotifier");
	viewNotifier.start();
    }

    public void commitTransaction(boolean sync)
	    throws CMTransactionConflictException {
        CMView view;
	Vector changedViews = new Vector();

	lock.write("commitTransaction");
        try {
	    boolean inTrans = false;
	    Thread t, x;
	    Enumeration en, tableEnum;

	    t = Thread.currentThread();

	    // A thread with no open transaction gets an exception here, before any ownership is
	    // cleared.
	    en = transactions.elements();
	    while (en.hasMoreElements()) {
		x = (Thread)en.nextElement();
		if (x == t) {
		    inTrans = true;
		    break;
		}
	    }
	    if (!inTrans) {
		throw new CMTransactionConflictException(
			"Transaction commit without begin");
	    }

	    CMLog.getDefault().writemsg("cmom.context.transaction",
					CMLog.TRACE,
					"Commit transaction " + t +
					" sync: " + sync);

	    // Every registered table claimed by this thread is collected and released. Tables claimed
	    // by other threads keep their owner.
	    en = instanceTables.elements();
	    Vector changedTables = new Vector();
	    while (en.hasMoreElements()) {
		CMInstanceTable table = (CMInstanceTable)en.nextElement();
		Thread transaction = table.getTransactionId();
		if (transaction != null && transaction == t) {
		    changedTables.addElement(table);
		    table.clearTransactionId();
                    CMLog.getDefault().writemsg("cmom.context.transaction",
                                                CMLog.TRACE,
                                                "Changed table " +
                                                table.name + " in transaction " + t);
		}
	    }

	    // Query variables get the same treatment: those owned by this thread are collected and
	    // their owner cleared.
	    en = queryVariables.elements();
	    Vector changedVariables = new Vector();
	    while (en.hasMoreElements()) {
		QueryVariable var = (QueryVariable)en.nextElement();
		Thread transaction = var.getTransactionId();
		if (transaction != null && transaction == t) {
		    changedVariables.addElement(var);
		    var.clearTransactionId();
		    CMLog.getDefault().writemsg("cmom.context.transaction",
                            CMLog.TRACE,
                            "Changed query variable " +
                            var.name + " in transaction " + t);
		}
	    }

	    // Find all views directly affected by the query variables and
	    // tables changed in this transaction.

	    outerloop:
	    for (en = views.elements(); en.hasMoreElements(); ) {
		// Each view is added at most once. A matching variable adds it and sets added; the first
		// matching table adds it unless it is already there, then jumps to the next view. Example:
		// a view over table Disk using $limit, in a transaction that changed both, is added by the
		// variable check and not added again by the table check.
		view = (CMView) en.nextElement();
		boolean added = false;

		// check each variable to see if used by this view
		for (tableEnum = changedVariables.elements();
			tableEnum.hasMoreElements(); ) {
		    QueryVariable var = (QueryVariable)tableEnum.nextElement();
		    // Variables are matched by their $-prefixed name: a variable named limit is checked as
		    // "$limit".
		    if (view.checkForQueryVariableNotification("$" +
			    var.name)) {
                        CMLog.getDefault().writemsg("cmom.context.transaction",
                            CMLog.TRACE,
                            "Changed view " +
                            view.getName() + " in transaction " + t);

			changedViews.addElement(view);
			added = true;
			break;
		    }
		}

		// check each changed table to see if it used by this view
		for (tableEnum = changedTables.elements();
			tableEnum.hasMoreElements(); ) {
		    CMInstanceTable table =
			(CMInstanceTable)tableEnum.nextElement();
		    if (view.checkForTableNotification(table.name)) {
                        CMLog.getDefault().writemsg("cmom.context.transaction",
                            CMLog.TRACE,
                            "Changed view " +
                            view.getName() + " in transaction " + t);
			if (!added) {
			    changedViews.addElement(view);
			}
			continue outerloop;
		    }
		}
	    }

	    // Add the views that are built on the changed views.

	    checkNestedViews(changedViews);
            // checkNestedViews above has already appended the views built on changed views. Only
            // then does the thread leave the transaction list, so an exception earlier keeps the
            // transaction open.
            transactions.removeElement(t);
        }
        finally {
        	lock.unlockWrite("commitTransaction");
        }


	// Notification runs after the write lock is released. An asynchronous commit queues the views
	// on the notifier thread, starting it on first use; a synchronous commit calls the listeners
	// in this thread before returning.
	if (!sync) {
	    if (viewNotifier == null) {
		setupViewNotifier();
	    }
	    viewNotifier.addViews(changedViews.elements());
	} else {
	    notifyViewListeners(changedViews);
	}
    }

    void addViewForNotification(CMView view) {
        // Queues one view on the notifier thread, creating the thread if this is its first use.
        if (viewNotifier == null) {
            setupViewNotifier();
        }
	viewNotifier.addView(view);
    }

    private void notifyViewListeners(Vector changedViews) {
	notifyViewListeners(changedViews,false,null);
    }

    private void notifyViewListeners(Vector changedViews,boolean clearCache,CMConnection conn)
    {
	Enumeration en;
	CMView view;

        if (boostLogging) {
        CMLog.getDefault().writemsg("cmom.context.transaction",
                       CMLog.TRACE,
                       "Notifying views");
        }
        // Cache-clearing notifications report progress to a connection, so one must be supplied
        // with them.
        if (clearCache && conn == null) {
            throw new RuntimeException("Internal Error: No connection found on any affected views in clearcache");
        }
	// Views are notified in vector order; checkNestedViews appends each view after the view it is
	// built on. With clearCache, the connection gets progressChanged(1, viewName) after each view.
	for (en = changedViews.elements(); en.hasMoreElements(); ) {
            view = (CMView) en.nextElement();
	    view.notifyListeners(this);
            if (clearCache) {
                conn.progressChanged(1,view.getName());
            }
	}
        if (boostLogging) {
        CMLog.getDefault().writemsg("cmom.context.transaction",
                       CMLog.TRACE,
                       "Notifying views done");
        }
    }

    /**
     * Daemon thread that delivers view notifications for asynchronous commits. It loops forever
     * and so never keeps the JVM alive. It calls back into the context it was built with.
     */
    private static class ViewNotifier extends Thread {
	/**
	 * Monitor for changedViews. Any thread waiting on it is woken whenever views are queued.
	 */
	private Object viewNotifierLock;
	/**
	 * Pending views without duplicates; getViews swaps out the whole vector at once.
	 */
	Vector changedViews;
        private final CMContext context;

	ViewNotifier(CMContext context) {
	    super();
            this.context = context;
	    viewNotifierLock = new Object();
	    changedViews = new Vector();
	}

	void addViews(Enumeration viewEnum) {
	    CMView view;

	    synchronized (viewNotifierLock) {
		while (viewEnum.hasMoreElements()) {
		    view = (CMView)viewEnum.nextElement();
		    // A view that is already pending is not queued twice, so several commits touching it
		    // before delivery produce one notification.
		    if (!changedViews.contains(view)) {
			changedViews.addElement(view);
		    }
		}
		viewNotifierLock.notifyAll();
	    }
	}

	void addView(CMView view) {
            synchronized (viewNotifierLock) {
                if (!changedViews.contains(view)) {
                    changedViews.addElement(view);
                }
                viewNotifierLock.notifyAll();
            }
	}

	private Vector getViews() {
            for (;;) {
                synchronized (viewNotifierLock) {
                if (changedViews.size() != 0) {
                    // Hands the whole pending vector to the caller and installs an empty one.
                    // Queueing can then go on while this batch is notified outside the monitor.
                    Vector out = changedViews;
                    changedViews = new Vector();
                    return(out);
                }
                try {
                    if(boostLogging) {
                        CMLog.getDefault().writemsg("cmom.context.transaction",
                       CMLog.TRACE,
                       "Waiting for views to notify");
                    }
                    // Waits until addViews or addView calls notifyAll. An interruption or any
                    // other exception is logged, and the loop checks the queue again.
                    viewNotifierLock.wait();
                } catch (Exception e) {
                    CMLog.getDefault().writemsg("cmom.context.transaction",
                                                CMLog.TRACE,
                                                "Error:" +
                                                e.getMessage());
                }
            }
        }
    	}

	public void run() {
	    Vector views;

	    // Never returns; each batch goes through the context's synchronous notify path.
	    for (;;) {
		views = getViews();
		context.notifyViewListeners(views);
	    }
	}
    }

/**
 * This class listens to scope change events, and notifies of the
 * needed changes if a view used that scope
 */
private final class CMContextScopeListener implements CMScopeListener {
    /**
     * Map from each listened-to scope to the vector that its next scope event starts from; that
     * vector is replaced by an empty one after each event.
     */
    private Hashtable scopeAffectedViewsList;

    public CMContextScopeListener() {
        scopeAffectedViewsList=new Hashtable();
    }

    /**
     * Query the views that uses this scope, and notify their listeners
     */
    public void scopeChanged(CMScopeEvent ev) {
        Vector affectedViews;

        CMLog.getDefault().writemsg("cmom.context.transaction",
                                    CMLog.TRACE,
                                    "Scope event ");

        // Runs in whatever thread raises the event, and notifies the affected views synchronously.
        affectedViews=getAffectedViews((CMScope)ev.getSource());
        notifyViewListeners(affectedViews);
    }

    /**
     * Get the views and remove the list
     */
   private Vector getAffectedViews(CMScope scope) {
        Vector affectedViews;

        lock.write("ScopeListener::getAffectedViews");

        try {
            // The vector stored for this scope becomes the result, so the scope must have been
            // registered through listenToScope before any of its events is handled.
            affectedViews=(Vector)scopeAffectedViewsList.get(scope);

            for (Enumeration en=views.elements();en.hasMoreElements();) {
                CMView view=(CMView)en.nextElement();

                CMScope viewScope=view.getScope();
                CMConnection conn= view.getConnection();
                // Only remote views with a scope are candidates. A view already listed as pending
                // for its connection in the connection listener is skipped.
                if (viewScope!=null && conn!=null) {
                    Vector viewList=(Vector)connectionListener
                        .connAffectedViewsList.get(conn);

                    if (viewList!=null && viewList.contains(view)) {
                        continue;
                    }
                    // This match uses equals, unlike the identity checks used when views are
                    // removed.
                    if (viewScope.equals(scope) ) {
                        // We have a match: clear the view's cache

                        view.clearCache();
                        if(boostLogging) {
                            CMLog.getDefault().writemsg("cmom.context.transaction",
                                      CMLog.TRACE,
                                      "Changed view " +
                                      view.getName() + " due to scope " + scope);
                        }
                        affectedViews.addElement(view);
                    }
                }
            }
            // Nested views are appended, then a fresh empty vector is stored, so the next event
            // for this scope starts empty.
            checkNestedViews(affectedViews);
            scopeAffectedViewsList.put(scope,new Vector());

            return(affectedViews);
        }
        finally {
        	lock.unlockWrite("ScopeListener::getAffectedViews");
        }
    }

    /**
     * Remove scopes from the list
     */
    void removeScope(CMScope scope) {
        CMLog.getDefault().writemsg("cmom.context.transaction",
                                    CMLog.TRACE,
                          "No views depend on scope "+scope+" anymore.");
        // Stops receiving this scope's events and forgets its pending list.
        scope.removeScopeListener(scopeListener);
        scopeAffectedViewsList.remove(scope);
    }

    /**
     * Add a scope to the list
     */
    private void listenToScope(CMScope scope) {
        // Registers with a scope only the first time any view uses it.
        if (!scopeAffectedViewsList.containsKey(scope)) {
            scopeAffectedViewsList.put(scope, new Vector());
            scope.addScopeListener(scopeListener);
        }
    }

    /**
     * Get the scope id of the associated view.
     */
    private CMScope getScope(CMView view) {
        // Finds the tracked scope whose own view is this view, compared by identity; returns null
        // if there is none.
        for (Enumeration en=scopeAffectedViewsList.keys();
            en.hasMoreElements();)
        {
            CMScope scope=(CMScope)en.nextElement();

            if (scope.getView()==view) {
                return(scope);
            }
        }
        return(null);
    }
    }


    /**
     * This class listens to connection change events, and notifies of the
     * needed changes if a view used that connection
     */
    private final class CMContextConnectionListener implements
                                                       CMConnectionListener {
        /**
         * Map from each listened-to connection to its pending affected-view vector; the scope
         * listener also reads it to skip views.
         */
        Hashtable connAffectedViewsList;

        public CMContextConnectionListener() {
            connAffectedViewsList=new Hashtable();
        }

        /**
         * Query the views that use this connection, and notify their listeners
         */
        public void connectionStatusChanged(CMConnectionEvent ev) {
            Vector affectedViews;

            CMLog.getDefault().writemsg("cmom.context.transaction",
                                        CMLog.TRACE,
                                        "Connection event "+ev.getType());
            // Only CLEARED, READY and SCOPE_CHANGED events cause work; any other event type is
            // only logged.
            if (ev.getType() == CMConnectionEvent.CLEARED ||
                ev.getType() == CMConnectionEvent.READY ||
		ev.getType() == CMConnectionEvent.SCOPE_CHANGED)
            {

                CMConnection conn=(CMConnection)(ev.getSource());
                affectedViews=getAffectedViews(ev.getType(),conn);
                // Nothing is notified when no view is affected.
                if (affectedViews.size() == 0) {
                    return;
                }
                // A scope change notifies without extra reporting. CLEARED and READY notify with
                // cache clearing and progress reports to this connection.
                if (ev.getType() == CMConnectionEvent.SCOPE_CHANGED) {
                    notifyViewListeners(affectedViews);
                } else {
                    notifyViewListeners(affectedViews, true, conn);
                }
            }
        }

        /**
         * Get the views and remove the list
         */
        private Vector getAffectedViews(int evType, CMConnection conn) {
            lock.write("ContextListener::getAffectedViews");

            // Read from the map after the write lock is acquired. As with scopes, the connection
            // must have been registered through listenToConnection first.
            Vector affectedViews=(Vector)connAffectedViewsList.get(conn);

            try {
                for (Enumeration en=views.elements();
                     en.hasMoreElements();) {

                    CMView view=(CMView)en.nextElement();

                    // Each affected view has its cache cleared before it is listed. Nested views
                    // are then appended, and the connection's vector is reset to empty.
                    if (isViewAffected(view, evType, conn)) {
                        view.clearCache();
                        affectedViews.addElement(view);
                    }
                }

                checkNestedViews(affectedViews);
                connAffectedViewsList.put(conn,new Vector());
                return(affectedViews);
            }
            finally {
            	lock.unlockWrite("ContextListener::getAffectedViews");
            }
        }

        private boolean isViewAffected(CMView view, int evType, CMConnection
                                       conn)
        {
            // Local views are never affected by connection events.
            if (view.getConnection() == null) {
                return false;
            } else if (evType == CMConnectionEvent.SCOPE_CHANGED) {
                // On a scope change, only views on this connection without a scope of their own
                // are affected; views with their own scope are collected by the scope listener
                // instead.
                if (view.getScope() == null) {
                    if (view.getConnection() == conn)
                    {
                        if(boostLogging) {
                            CMLog.getDefault().writemsg("cmom.context.transaction",
                                   CMLog.TRACE,
                                   "Changed view " + view.getName() +
                                   " due to scope " + conn.getScope());
                        }
                        return true;
                    }
                }
            }
            else {
                // Any other accepted event affects every view on this connection.
                if (view.getConnection() == conn) {
                    CMLog.getDefault().writemsg("cmom.context.transaction",
                                                CMLog.TRACE,
                                                "Changed view " +
                                                view.getName() + " due to connection " + conn);
                    return true;
                }
            }
            return false;
        }

        public int getNumAffectedViews(CMConnection conn) {
            // Counts by running the same collection an event runs, so the matching views' caches
            // are cleared and this connection's pending vector is reset along the way.
            return(getAffectedViews(3,conn).size());
        }

        /**
         * Add a connection to the list
         */
        private void listenToConnection(CMConnection conn) {
            // Registers with a connection only the first time any view uses it.
            if (!connAffectedViewsList.containsKey(conn)) {
                connAffectedViewsList.put(conn,new Vector());
                conn.addConnectionListener(connectionListener);
            }
        }

        /**
         * Remove a connection from the list
         */
        void removeConnection(CMConnection conn) {
            CMLog.getDefault().writemsg("cmom.context.transaction",
                                        CMLog.TRACE,
                          "No views depend on connection "+conn+" anymore");
            // Stops receiving events from this connection and forgets its pending list.
            conn.removeConnectionListener(connectionListener);
            connAffectedViewsList.remove(conn);
        }
    }

    // Make sure that inner-nested views appear in "changed" before the views
    // they are nested in, so they will be updated first.  To do this, we just
    // check each view in "changed" to see what nested tables it affects, and
    // any additional views that we find, we add to the end of "changed".
    // Repeat as often as necessary to make sure we fill in all tables nested
    // at any level.

    private void checkNestedViews(Vector changed) {
	int i;
	String name;
	CMView view;
	Enumeration en;

	// changed.size() is read again on each pass, so views appended here are themselves checked for
	// views built on them. Example: V1 changed, V2 reads V1 and V3 reads V2 gives V1, V2, V3. The
	// contains test keeps each view once, so the loop ends even when views refer to each other.
	for (i = 0; i < changed.size(); i++) {
	    name = ((CMView)changed.elementAt(i)).getName();
	    for (en = views.elements(); en.hasMoreElements(); ) {
		view = (CMView)en.nextElement();
		if (!changed.contains(view)) {
		    if (view.checkForTableNotification(name)) {
                        CMLog.getDefault().writemsg("cmom.context.transaction",
                                                    CMLog.TRACE,
                                                    "Changed view " +
                        view.getName() + " due to view " + name);
			changed.addElement(view);
		    }
		}
	    }
	}
    }
    
    private void doneLoading(CMMOFReader reader) throws IOException {
	reader.close();
	// Closes the reader and counts one load as finished; dropping below zero means a finish with
	// no matching start.
	mofsLoading--;
	if (mofsLoading < 0) {
	    throw new RuntimeException("mof load completion without begin");
	}
    }

    public void loadMOF(String fileName)
            throws IOException, FileNotFoundException, CMBadSyntaxException,
		CMObjectExistsException, CMException, CMTransactionConflictException {
	loadMOF(fileName, 0);
    }


    public void loadMOF(String fileName, int flags)
            throws IOException, FileNotFoundException, CMBadSyntaxException,
		CMObjectExistsException, CMException, CMTransactionConflictException {
        File theFile;
        URL theURL;

	if (fileName == null) {
	    throw new IllegalArgumentException("null fileName");
	}

        // The path is made absolute and turned into a file URL, then loaded like any other URL.
        theFile=new File(fileName);

        theURL= new URL("file:///"+theFile.getAbsolutePath());
	loadMOF(theURL, flags);
    }


    public void loadMOF(URL fileURL)
            throws IOException, CMBadSyntaxException, CMException,
		CMObjectExistsException, CMTransactionConflictException {
	loadMOF(fileURL, 0);
    }


    private void loadMOF(URL fileURL, int flags)
            throws IOException, CMBadSyntaxException, CMException,
		CMTransactionConflictException, CMObjectExistsException {
        CMClass classelem;
        CMQualifier qualifierelem;
	int last, next, separator;

	CMLog.getDefault().writemsg("cmom.context",
				    CMLog.TRACE,
				    "Loading from " + fileURL);

	// The stream is opened before the write lock is taken, so a URL that cannot be opened fails
	// without touching the context.
	InputStreamReader stringIn = new InputStreamReader(fileURL.openStream());
        CMMOFReader in = new CMMOFReader(stringIn);
        String fileName = fileURL.getFile();

	// Trim fileName to file part without path

	last = fileName.lastIndexOf('/');
	next = fileName.lastIndexOf('\\');
	// Keeps the text after whichever separator comes last. Example: "/a/b/disk.mof" and
	// "C:\a\disk.mof" both give "disk.mof". With no separator, both indices are -1 and the name is
	// kept whole.
	if (last > next) {
	    fileName = fileName.substring(last + 1);
	} else if (next > last) {
	    fileName = fileName.substring(next + 1);
	}

	StringBuffer inputLine = new StringBuffer();

	lock.write("loadMOF2");

        try {
      	    // Loading needs an open transaction. The reader is closed before the exception is
      	    // thrown, and mofsLoading has not yet been incremented.
      	    if (!inTransaction()) {
	        logTransactionCheck();
		in.close();
		throw new CMTransactionConflictException(
		      "Attempting to load file " + fileName +
		      " without being " + "in a transaction");
	    }

	    // Don't reload a file that has already been loaded in this
	    // context, unless RELOAD is given.
	    if (files != null) {
		// Texts are matched by base name only, so two texts with the same name in different
		// directories count as one.
		boolean found = false;
		Enumeration en = files.elements();
		while (en.hasMoreElements()) {
		    String otherFile = (String)en.nextElement();
		    if (otherFile.equals(fileName)) {
			// A name already listed returns early, before mofsLoading is incremented, so
			// only the reader is closed.
			if ((flags & RELOAD) == 0) {
			    in.close();
			    return;
			}
			found = true;
		        break;
		    }
		}
		if (!found) {
		    files.addElement(fileName);
		}
	    } else {
		files = new Vector();
		files.addElement(fileName);
	    }

	    CMProperty prop;

	    // The syntax-error branches below call doneLoading before throwing, which closes the
	    // reader and undoes this increment. Each nested include adds one more while it runs.
	    mofsLoading++;

	    while (!in.atEnd()) {
		in.skipWhitespace();
		if (in.startsWith("//")) {
		    // Single-line comment
		    in.skipThrough('\n',null);
		    continue;
		}
		// Marks the start of the construct, so the branches that hand the reader to an
		// unserializer can rewind with reset before it parses.
		in.mark(20);
		if (in.startsWith("#pragma Include")) {
		    if (!in.skipThrough('\"',",{}[])")) {
			doneLoading(in);
			throw new CMBadSyntaxException(
			"Syntax error in Include, '\"' expected");
		    }
		    inputLine.setLength(0);
	            // fileName was cut to its last segment above, so this prefix is added only when it
	            // still holds a separator. The include then resolves against fileURL through the
	            // two-argument URL constructor. It loads recursively under the same lock and
	            // transaction, with the same flags.
	            separator = fileName.lastIndexOf('/');
	            if (separator == -1) {
			separator = fileName.lastIndexOf('\\');
		    }
		    if (separator >= 0) {
			inputLine.append(fileName.substring(0, separator + 1));
		    }
		    if (!in.readToken(inputLine, "\"", "()[];")) {
			doneLoading(in);
			throw new CMBadSyntaxException(
		    	    "Syntax error in Include, '\"' expected after file "
			    + "name");
		    }
		    loadMOF(new URL(fileURL, inputLine.toString()), flags);
		    in.skipThrough(')', null);
		} else if (in.startsWith("class ") || in.startsWith("[")) {
		    in.reset();
		    try {
		        // The class parser receives the classes map and the qualifier cache. A syntax
		        // error is thrown again with the current line and file name appended.
		        classelem = CMClass.unserializeIn(in, classes,
						      qualifiers);
		    } catch (CMBadSyntaxException e) {
			doneLoading(in);
		        throw new CMBadSyntaxException(e.getMessage() +
				" at line " + in.getCurrentLine() + " in " +
				fileName);
		    }
                    classelem.setMOFFileName(fileName);
		    if (CMQuery.isReservedWord(classelem.getName())) {
			doneLoading(in);
			throw new CMBadSyntaxException("Cannot use reserved word \"" +
				classelem.getName() + "\" as a class name");
		    }
		    // Each class gets an instance table of the same name whose columns copy the class's
		    // properties. A reserved class or property name, or a property listed twice, is a
		    // syntax error.
		    CMInstanceTable tableelem =
			new CMInstanceTable(classelem.getName());
		    Enumeration d = classelem.getProperties();
		    for (; d.hasMoreElements(); ) {
			prop = (CMProperty)d.nextElement();
			if (CMQuery.isReservedWord(prop.getName())) {
			    doneLoading(in);
			    throw new CMBadSyntaxException(
				"Cannot use reserved word \"" +
				prop.getName() + "\" as a property name");
			}
			// The class keeps the qualifiers: a table's text can't name their definitions.
			CMProperty column = new CMProperty(prop);
			column.qualifiers = null;
			try {
			    tableelem.addProperty(column);
			} catch (CMObjectExistsException e) {
			    doneLoading(in);
			    throw new CMBadSyntaxException("Property \"" +
				prop.getName() + "\" is specified more " +
				"than once in class \"" + classelem.getName() +
				"\"");
			}
		    }
		    // The class is stored before its table is added. addInstanceTable replaces any
		    // existing table of that name, so reloading a class gives it a fresh table.
		    classes.put(classelem.getName(), classelem);
		    addInstanceTable(tableelem);
		} else if (in.startsWith("instance of ")) {
		    in.reset();
		    try {
			CMInstance.unserializeIn(in, this, null); /* adds instance to this context */
		    } catch (CMBadSyntaxException e) {
			doneLoading(in);
			throw new CMBadSyntaxException(e.getMessage() +
				" at line " + in.getCurrentLine() + " in " +
				fileName);
		    }
		} else if (in.startsWith("instance table ")) {
		    CMInstanceTable table;
		    in.reset();
		    try {
			table = CMInstanceTable.unserializeIn(in, this);
		    } catch (CMBadSyntaxException e) {
			doneLoading(in);
			throw new CMBadSyntaxException(e.getMessage() +
				" at line " + in.getCurrentLine() + " in " +
				fileName);
		    }
		    // An explicit instance table is registered under its parsed name, replacing any table
		    // that already has that name.
		    addInstanceTable(table);
		} else if (in.startsWith("instance list ")) {
		    in.reset();
		    try {
			CMInstanceTable.unserializeListIn(in, this);
		    } catch (CMBadSyntaxException e) {
			doneLoading(in);
			throw new CMBadSyntaxException(e.getMessage() +
				" at line " + in.getCurrentLine() + " in " +
				fileName);
		    }
		} else if (in.startsWith("Qualifier")) {
		    in.reset();
		    try {
			qualifierelem = CMQualifier.unserializeDefinitionIn(in);
		    } catch (CMBadSyntaxException e) {
			doneLoading(in);
			throw new CMBadSyntaxException(e.getMessage() +
				" at line " + in.getCurrentLine() + " in " +
				fileName);
		    }
		    // Qualifier definitions are appended to the qualifier cache, which local getQualifier
		    // searches from the front.
		    qualifiers.addElement(qualifierelem);
		} else if (!in.atEnd()) {
		    // If we got here, then we hit bad input
		    inputLine.setLength(0);
		    // For unknown text, the rest of the line is read only to include it in the error
		    // message.
		    in.readToken(inputLine, "\n", null);
		    doneLoading(in);
		    throw new CMBadSyntaxException("Unrecognized input (line " +
			    in.getCurrentLine() + " in " + fileName +
			    "): " + inputLine.toString());
		} else {
		    // Reached when only whitespace was left; doneLoading below then closes the reader and
		    // ends the load.
		    break;
		}

	    }
	    doneLoading(in);
	} finally {
	    lock.unlockWrite("loadMOF2");
	}
    }


    public void storeMOF(CMMOFWriter stringOut) throws IOException {

    // Writes qualifier definitions, then classes, then instance tables, then views, all under the
    // read lock, and flushes the writer at the end.
    lock.read("storeMOF");

        try {

            Enumeration en;
            CMClass aclass;
            CMQualifier qualifier;
            CMInstanceTable table;

            try {
                en = getQualifiers(null);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }

            for (; en.hasMoreElements(); ) {
                qualifier = (CMQualifier)en.nextElement();
                qualifier.serializeDefinitionOut(stringOut);
            }

            try {
                // Classes come from the local grouped listing, so each superclass is written
                // before its subclasses. Checked exceptions from the local listings become
                // unchecked ones.
                en = getClasses(null);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }

            for (; en.hasMoreElements(); ) {
                aclass = (CMClass)en.nextElement();
                aclass.serializeOut(stringOut, false);
            }
            en = instanceTables.elements();

            

            for (; en.hasMoreElements(); ) {
                table = (CMInstanceTable)en.nextElement();
                // The last serializeOut flag is true only when the table's name equals the name of
                // its data.
                if (table.getName().equals(table.data.getName())) {
                    table.serializeOut(stringOut, true, true);
                } else {
                    table.serializeOut(stringOut, true, false);
                }
            }

            CMView view;

            en = views.elements();
        for (; en.hasMoreElements(); ) {
            view = (CMView)en.nextElement();
            view.serializeOut(stringOut);
        }
            stringOut.flush();
        }
        finally {
        	lock.unlockRead("storeMOF");
        }
    }

    /**
     * Print out some statistics
     */
    public void dumpStatistics() {
	// Prints the four call counters to standard output.
	System.out.println("GetClass: " + numGetClass);
	System.out.println("GetInstanceTable: " + numGetInstanceTable);
	System.out.println("AddView: " + numAddView);
	System.out.println("SQL: " + numSQL);
    }

    /**
     * Turns SQL logging on with the given writer, or off when it is null.
     */
    public void setSQLLog(Writer log) {
	// A new writer replaces the current one. Passing null flushes and closes the current one, and
	// closing a PrintWriter also closes the Writer it wraps.
	if (log != null) {
	    sqlLog = new PrintWriter(log);
	} else if (sqlLog != null) {
	    sqlLog.flush();
	    sqlLog.close();
	    sqlLog = null;
	}
    }


    // Verify that the name being used is legal
    static void verifyName(String name) throws IllegalArgumentException {
	// Accepts Unicode letters, digits and underscore. Example: "disk_1" passes, while "disk-1"
	// logs an error and throws at '-'.
	char[] array = name.toCharArray();
	for (int i = 0; i < array.length; i++) {
	    if (!Character.isLetterOrDigit(array[i])) {
		if (array[i] != '_') {
		    CMLog.getDefault().writemsg("cmom.context", CMLog.ERROR,
			"Illegal character in name: '" + array[i] + "'");
		    throw new IllegalArgumentException("Illegal character in name: '" + array[i] + "'");
		}
	    }
	}
    }

    // Given a name, return a new name identical to it except with
    // illegal characters changed
    public static String makeValidName(String name) {
	// Example: "disk-1.a" becomes "disk_1_a". A name that is already valid is returned as the same
	// String object.
	char[] array = name.toCharArray();
	boolean modified = false;
	for (int i = 0; i < array.length; i++) {
	    if (!Character.isLetterOrDigit(array[i])) {
		if (array[i] != '_') {
		    array[i] = '_';
		    modified = true;
		}
	    }
	}
	if (!modified) {
	    return(name);
	} else {
	    return(new String(array));
	}
    }

    /**
     * Compare us against another Context and generate a list of commands
     * to transform this Context's instance tables to be like the given one.
     * It is an error if a table of the given Context doesn't exist in
     * this Context.
     *
     * @param context Another CMContext for comparison
     */
    public Vector generateOpList(CMContext context) throws CMObjectNotFoundException {
	CMInstanceTable targetTable, ownTable;
	Vector out;
	Enumeration en;

	out = new Vector();

	lock.read("generateOpList");

	try {

	    // Walks every table of the other context and requires a registered table of the same name
	    // here; tables found only in this context add nothing. The result joins each table's own
	    // op list in the other context's table order.
	    for (en = context.getInstanceTables(); en.hasMoreElements(); ) {
		targetTable = (CMInstanceTable)en.nextElement();
		ownTable = getInstanceTable(targetTable.getName());
		if (ownTable == null) {
		    throw new CMObjectNotFoundException("Table doesn't exist in " +
			"original context");
		}
		out.addAll(ownTable.generateOpList(targetTable));
	    }
	    return(out);

	} finally {
	    lock.unlockRead("generateOpList");
	}
    }
}
