package com.hp.cmomc;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The collection management scope specifies the data collection domain for an
 * instance collection method. This can be a local host, a list of nodes at any
 * location, or a view.
 *
 */
public class CMScope {

    /** An invalid type - typically used as an initialization state. */
    public static final int INVALID = 0;
    private static String INVALID_STR = "invalid";

    /** The node is defined to be just the local host. */
    public static final int LOCAL = 1;
    private static String LOCAL_STR = "local";

    /** The node set is defined to be all nodes. */
    public static final int ALL = 3;
    private static String ALL_STR = "all";

    /**
     * The node set is defined to be a specified set of node names or a view.
     */
    public static final int USER_DEFINED = 4;
    private static String USER_DEFINED_STR = "user defined";

    private int type;
    private CMInstanceTable instanceTable;
    private CMView view;

    private static final String logPath = "cmom.scope";
    private static boolean initialized = false;

    private Vector listeners;

    /**
     * Resets per-instance state on every call; the log path is registered only once per class
     * load, guarded by the static initialized flag.
     */
    private void init()
    {
        type = INVALID;
        instanceTable = null;
        view = null;
        listeners = new Vector();

        if (initialized == true) {
            return;
        }

        initialized = true;

        // A second registration of the same path throws CMObjectExistsException, which is expected
        // here because every scope shares one log path.
        try {
            CMLog.getDefault().addPath(logPath);
        }
        catch (CMObjectExistsException oe) {
            // We want all of the scope objects to log to the same
            // scope path so treat this as non-fatal.
        }
    }

    /**
     * Creates a CMScope object for a non-view scope.
     *
     * @param type Identifies whether the scope is limited to the local node or
     * whether the scope spans nodes on the network.
     */
    public CMScope(int type) {
        init();
        switch (type) {
            case LOCAL:
            case ALL:
                this.type = type;
                break;
            case USER_DEFINED:
                // A USER_DEFINED scope always gets a one-column table whose single string property
                // is "name", which the node-name methods read and write.
                instanceTable = new CMInstanceTable("scopeNodes");
                try {
                    instanceTable
                        .addProperty(new CMProperty("name",
                                                    new CMValue(new CMType("string"))));
                }
                catch (CMObjectExistsException oe) {
                    // A duplicate "name" property is logged as an ERROR and the scope is still
                    // built as USER_DEFINED.
                    CMLog.getDefault().writeException(logPath,
                                                      CMLog.ERROR, oe);
                }
                catch (CMTransactionConflictException e) {
                    throw new RuntimeException(e.getMessage());
                }

                this.type = USER_DEFINED;
                break;
            // INVALID is rejected here, so no constructor yields an INVALID scope; only setType
            // can set it later.
            default:
                throw new IllegalArgumentException("Scope type is unrecognized");
        }
    }

    /**
     * Creates a CMScope object of scope type USER_DEFINED by listing the
     * specific node names in a CMInstanceTable.
     *
     * @param instanceTable List of node names.
     */
    public CMScope(CMInstanceTable instanceTable) 
      throws CMBadTableDefinitionException, 
      UnknownHostException, CMObjectNotFoundException
    {
        // Delegating first builds the empty "name" table that setNodeNames then fills; an empty or
        // multi-column table throws CMBadTableDefinitionException.
        this(USER_DEFINED);
        setNodeNames(instanceTable);
    }

    /**
     * Creates a CMScope object  for a user defined scope of USER_DEFINED type
     * encapsulating a CMView. CMView will contain a scope of nodes rather
     * than a single value on whether to use the local node (LOCAL)
     * or the entire network of known nodes (ALL).
     *
     * @param view A valid CMIC view.
     */
    public CMScope(CMView view) throws IllegalArgumentException {
        // The null check comes after delegation, so an empty instance table is built even when the
        // view is null.
        this(USER_DEFINED);
        if (view == null) {
            throw new IllegalArgumentException("null view");
        }

        this.view = view;
        // Any data change in the view is forwarded to this scope's own listeners.
        view.addDataListener(new ScopeViewListener(), true, false);
    }

    /**
     * Copies a CMScope object.
     *
     * @param scope Returned object is a copy of scope.
     */
    public CMScope(CMScope scope) 
      throws CMBadTableDefinitionException, 
      UnknownHostException, CMObjectNotFoundException
    {
        // The source type selects how the table is built; an empty source table is skipped because
        // setNodeNames rejects empty tables.
        this(scope.type);

        if (scope.instanceTable != null) {
            if (scope.instanceTable.size() > 0) {
                setNodeNames(scope.instanceTable);
            }
        }
        view = scope.view;

        // Reassigned after copying names so the copy keeps the source type.
        type = scope.type;

        // The copy shares the same view object and registers its own listener on it, so both
        // scopes are notified of view changes.
        if (view != null) {
            view.addDataListener(new ScopeViewListener(), true, false);
        }
    }

    /**
     * Adds a data change listener which listens for changes in the
     * scope of a populated instance collection object.
     *
     * @param l The listener to add.
     */
    public void addScopeListener(CMScopeListener l)
        throws IllegalArgumentException
    {
        if (l == null) {
            throw new IllegalArgumentException("Attempt to addNull Listener to the Scope.");
        }
        // Duplicates are refused so one listener is never called twice for a single change.
        if (listeners.contains(l)) {
            throw new IllegalArgumentException("Listener already exists.");
        }
        listeners.addElement(l);

        CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
                                    "Added listener "+l);
    }

    /**
     * Removes a specified scope change listener.
     *
     * @param l The listener to remove.
     */
    public void removeScopeListener(CMScopeListener l)
        throws IllegalArgumentException
    {
        if (l == null) {
            throw new IllegalArgumentException("Null Listener");
        }

        // Removing a listener that was never added is silently ignored.
        if (listeners.removeElement(l) == true) {
            CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
                                        "Removed listener "+l);
        }
    }

    /**
     * Listeners run in the order they were added; a listener that throws stops the rest from being
     * called.
     */
    private void notifyListeners() {
        Enumeration e = listeners.elements();

        CMScopeEvent event = new CMScopeEvent(this);
        while (e.hasMoreElements()) {
            ((CMScopeListener)e.nextElement()).scopeChanged(event);
        }
    }

    private class ScopeViewListener implements CMDataListener {
        public void dataChange(CMDataEvent ev) {
            notifyListeners();
        }
    }

    /**
     * Sets the collection scope of a user defined scope (type USER_DEFINED)
     * by specifying a CMInstanceTable of current node names.
     *
     * @param t The CMInstanceTable of node names.
     *     t must contain at least one element
     */
    public void setNodeNames(CMInstanceTable t)
      throws CMBadTableDefinitionException, 
      UnknownHostException, CMObjectNotFoundException
    {
        changeUserDefinedScope(t, true);
    }

    /**
     * Adds specified nodes to the set of nodes that defines the scope of a
     * populated instance collection object.
     *
     * @param t The CMInstanceTable of node names to add to the scope.
     *     t must contain at least one element
     */
    public void addNodeNames(CMInstanceTable t)
      throws CMBadTableDefinitionException, 
      UnknownHostException, IllegalStateException, CMObjectNotFoundException
    {
        changeUserDefinedScope(t, false);
    }

    /**
     * Adds a single node to a collection object's scope (type USER_DEFINED).
     *
     * @param name Name of another node.
     */
    public final void addNodeName(String name)
      throws UnknownHostException, IllegalStateException, 
      CMObjectNotFoundException
    {
        validateUserDefinedScope();
        try {
            if (name == null) {
                throw new IllegalArgumentException("Null Node Name passed.");
            }
            // The name is wrapped in double quotes inside the insert clause; e.g. "hostA" becomes
            // (name) values ("hostA").
            instanceTable.insert("(name) values (\""+name+"\")");
        } catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        } catch (CMBadSyntaxException e) {
            throw new RuntimeException(e.getMessage());
        }
        notifyListeners();
    }

    /**
     * Node edits need a USER_DEFINED scope with no view and an existing table; the checks run in
     * that order.
     */
    private final void validateUserDefinedScope()
      throws IllegalStateException, CMObjectNotFoundException
    {
        if (type != USER_DEFINED) {
            throw new IllegalStateException("Can only set nodes to a USER_DEFINED scope");
        }
        if (view != null) {
            throw new IllegalStateException("Cannot set  nodes to a USER_DEFINED view scope");
        }
        if (instanceTable == null) {
            throw new CMObjectNotFoundException("No CMScope instance table found. Connection to OM may have been dropped.");
        }
    }

    /**
     * With replace true all existing rows are deleted and then t is copied; with false the rows in
     * t are appended.
     */
    private void changeUserDefinedScope(CMInstanceTable t, boolean replace)
      throws CMBadTableDefinitionException, 
      UnknownHostException, CMObjectNotFoundException {

        validateUserDefinedScope();

        if (t == null)
            throw new CMBadTableDefinitionException("Scope table is null");
        if (t.size() == 0)
            throw new CMBadTableDefinitionException("Scope table is empty");
        // Only the number of columns is checked; a missing "name" column shows up as a null value
        // while rows are read.
        if (t.getNumProperties() != 1)
            throw new CMBadTableDefinitionException("Scope table should have one and only column named 'name.'");

        t.resetCursor();
        try {
            if (replace) {
                // The old rows are deleted before any new row is checked, so a bad row partway
                // through leaves the scope holding only the rows copied so far.
                instanceTable.delete(null);
            }
            while (t.hasMoreElements()) {
                String nodeName = (String) t.get("name");
                if (nodeName == null)
                    throw new CMBadTableDefinitionException("Instance in scope table does not have the \"name\" property");
                
                instanceTable.insert("(name) values (\""+nodeName+"\")");
                t.nextElement();
            }
        } catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        } catch (CMBadSyntaxException e) {
            throw new RuntimeException(e.getMessage());
        } catch (CMUnsetQueryVariableException ee) {
            // ignore - shouldn't happen.
        }
        // Reached after an ignored CMUnsetQueryVariableException too, so listeners are notified
        // even if the copy stopped early.
        notifyListeners();

    }
    /**
     * Removes a single node from a user-defined scope of a populated
     * instance collection object.
     *
     * @param name The name of the node to remove.
     */
    public final void removeNodeName(String name)
      throws IllegalStateException, 
      CMObjectNotFoundException
    {
        validateUserDefinedScope();
        removeNodeNameInternal(name);
        notifyListeners();
    }

    /**
     * Removes a CMInstanceTable of nodes from a user-defined scope of a
     * populated instance collection object.
     *
     * @param t The CMInstanceTable of nodes to remove.
     */
    public void removeNodeNames(CMInstanceTable t)
      throws IllegalStateException, 
      CMObjectNotFoundException, 
      CMBadTableDefinitionException
    {
        validateUserDefinedScope();
        // Names that are not in the scope are skipped without error.
        t.resetCursor();
        while (t.hasMoreElements()) {
            String nodeName = (String) t.get("name");
            if (nodeName == null)
                throw new CMBadTableDefinitionException("Instance in scope table does not have the \"name\" property");
            removeNodeNameInternal(nodeName);
            t.nextElement();
        }
        
        notifyListeners();
    }

    /**
     * Removes only the first row whose name matches and leaves the cursor on that row; a null
     * stored name would throw NullPointerException.
     */
    private void removeNodeNameInternal(String name)
      throws IllegalStateException, 
      CMObjectNotFoundException
    {
        instanceTable.resetCursor();
        while (instanceTable.hasMoreElements()) {
            String nodeName = (String)instanceTable.get("name");
            if (nodeName.equals(name)) {
                try {
                    instanceTable.removeInstance(instanceTable.getInstance());
                } catch (CMTransactionConflictException e) {
                    throw new RuntimeException(e.getMessage());
                }
                return;
            }
            instanceTable.nextElement();
        }
    }

    /**
     * A view-backed scope reads its nodes from the view's table instead of its own.
     */
    CMInstanceTable getTable()
      throws CMObjectNotFoundException
    {
        if (view == null && instanceTable == null)
            throw new CMObjectNotFoundException("No CMScope instance table found. Connection to OM may have been dropped.");

        if (view == null)
            return instanceTable;
        else
            return view.getTable();
    }

    /**
     * Returns the number of nodes in the scope; 1 for a LOCAL scope.
     */
    public int size() throws CMBadSyntaxException, 
      CMObjectNotFoundException, 
      CMUnsetQueryVariableException,
      CMException, IOException
    {
        // ALL is rejected with an unchecked exception even though the method declares many checked
        // ones.
        if (type == ALL)
            throw new IllegalStateException("No size available for ALL scope");

        if (type == LOCAL)
            return 1;
        
        CMInstanceTable t = getTable();
        if (t == null)
            return 0;
        else
            return t.size();
    }

    /**
     * Returns the node name of the node specified by the node number
     * for a scope of type USER_DEFINED.
     *
     * @param nodeNumber The index of the CMScope element to return.
     *
     * @see #size
     */
    public String getNodeNameAt(int nodeNumber) throws CMBadSyntaxException, 
      CMObjectNotFoundException, 
      CMUnsetQueryVariableException,
      CMException, IOException
    {
        if (type != USER_DEFINED)
            throw new IllegalStateException("Can only get nodes for a USER_DEFINED scope");

        // Works for view scopes too, because it reads through getTable.
        return (String)getTable().getInstanceAt(nodeNumber).get("name");
    }

    final CMView getView()
    {
        return view;
    }

    /**
     * Accepts a bare or double-quoted word, e.g. "\"local\"" gives LOCAL; an opening quote with no
     * closing quote is logged and gives INVALID. An empty string throws
     * StringIndexOutOfBoundsException.
     */
    static int getTypeFromString(String type)
    {
        String typeString;
        if (type.charAt(0) == '"') {
            if (type.charAt(type.length() - 1) != '"') {
                CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
                                            "Syntax error in type value: "+
                                            type);
                return INVALID;
            }
            typeString = type.substring(1, type.length() - 1);
        } else {
            typeString = type;
        }
        if (typeString.equals(LOCAL_STR))
            return CMScope.LOCAL;
        else if (typeString.equals(ALL_STR))
            return CMScope.ALL;
        else if (typeString.equals(USER_DEFINED_STR))
            return CMScope.USER_DEFINED;
        else
            return CMScope.INVALID;
    }

    String getTypeAsString()
    {
        switch (type) {
        case LOCAL:
            return LOCAL_STR;
        case ALL:
            return ALL_STR;
        case USER_DEFINED:
            return USER_DEFINED_STR;
        default:
            return INVALID_STR;
        }
    }

    /**
     * Returns the scope type.
     */
    public final int getType()
    {
        return type;
    }

    /**
     * Unlike the constructor this accepts INVALID, and it notifies listeners even when the type
     * does not change.
     */
    void setType(int t)
    {
        if (t != CMScope.INVALID && t != CMScope.LOCAL && 
            t != CMScope.ALL && t != CMScope.USER_DEFINED) {
            throw new IllegalArgumentException("Unable to CMScope.setType : type ["+t+"] is invalid!");
        }
        type = t;
        notifyListeners();
    }

    final void setTypeFromString(String string)
    {
        setType(getTypeFromString(string));
    }

    /**
     * Determines whether two scopes are identical. Returns true if both
     * scopes have the same type. If scope types are USER_DEFINED each scope
     * must have the same size and contain elements which are identical.
     *
     * @param scope Object to compare this one to.
     *
     * @return True or false.
     */
    public boolean equals(CMScope scope)
    {
        if (type != scope.type) {
            return false;
        }

        // Scopes of the same type other than USER_DEFINED are always equal, with no further
        // checks.
        if (type != USER_DEFINED) {
            return true;
        }

        CMInstanceTable mine;
        CMInstanceTable them;

        try {
            mine = getTable();
            them = scope.getTable();
        }
        catch (CMObjectNotFoundException oe) {
            // A scope whose table cannot be found never equals another one.
            return false;
        }

        if (mine == null || them == null) {
            return false;
        }

        if (mine.size() != them.size()) {
            return false;
        }

        return mine.equals(them);
    }


    /**
     * Returns a String representation of the scope.
     */
    public String toString()
    {
        if (type == LOCAL || type == ALL)
            return "type: "+getTypeAsString();

        StringBuffer s = new StringBuffer();
        s.append("type: "+USER_DEFINED_STR);
        if (view != null) {
            s.append("\nscope view : "+view.toCompleteString());
            return s.toString();
        }
        try {
            CMInstanceTable t = getTable();
            if (t == null)
                return s.toString();
            boolean first = true;
            t.resetCursor();
            while (t.hasMoreElements()) {
                // Node names are joined with '|', e.g. a|b|c.
                String nodeName = (String) t.get("name");
                if (!first)
                    s.append('|');
                s.append(nodeName);
                first = false;
                t.nextElement();
            }
        } catch (CMObjectNotFoundException oe) {
            ;
        }
        return s.toString();
    }

    void serializeOut(CMMOFWriter writer) throws IOException
    {
        writer.println("scope {");

        // The type is always written in quotes, which getTypeFromString strips again when reading.
        writer.println("type = \""+getTypeAsString()+"\";");
        
        if (type == LOCAL || type == ALL) {
            writer.println("}");
            return;
        }
            
        try {
            CMInstanceTable t = getTable();
            // A USER_DEFINED scope with no nodes cannot be written; it throws after "scope {" and
            // the type line are already output.
            if (t == null || t.size() == 0)
                throw new RuntimeException("Empty scope: no nodes specified.");
            t.serializeOut(writer, true, true);
        } catch (CMObjectNotFoundException oe) {
            CMLog.getDefault().writeException(logPath, CMLog.ERROR, oe);
        } catch (IOException e) {
            CMLog.getDefault().writeException(logPath, CMLog.ERROR, e);
            throw e;
        }
        writer.println("}");
    }

    static CMScope unserializeIn(CMMOFReader reader) throws IOException, 
      CMBadTableDefinitionException,
      CMBadSyntaxException
    {
        reader.skipWhitespace();
        if (!reader.startsWith("scope ")) {
            throw new CMBadSyntaxException("Missing \"scope\" keyword");
        }

        reader.skipWhitespace();
        if (!reader.skipThrough('{', "}")) {
            throw new CMBadSyntaxException("Syntax error in scope");
        }
        
        reader.skipWhitespace();
        if (!reader.startsWith("type")) {
            throw new CMBadSyntaxException("Missing \"type\" keyword");
        }

        reader.skipWhitespace();
        if (!reader.startsWith("=")) {
            throw new CMBadSyntaxException("Malformed type");
        }

        reader.skipWhitespace();
        StringBuffer b = new StringBuffer(80);
        if (!reader.readToken(b,
                              CMMOFReader.WHITESPACE_STR+";",
                              "{}")) {
            throw new CMBadSyntaxException("Malformed type value");
        }

        reader.skipWhitespace();
        if (!reader.startsWith(";")) {
            throw new CMBadSyntaxException("Malformed type");
        }
        
        reader.skipWhitespace();
        CMInstanceTable t = null;
        // A table with its node rows follows for USER_DEFINED only, matching serializeOut.
        while (!reader.startsWith("}")) {
            try {
                if (t == null) {
                    t = CMInstanceTable.unserializeIn(reader, null);
                } else {
                    CMInstance.unserializeIn(reader, null, t);
                }
            } catch (CMTransactionConflictException e) {
                throw new RuntimeException(e.getMessage());
            }
            reader.skipWhitespace();
        }
        
        int myType = getTypeFromString(b.toString());
        CMScope scope;
        // An unknown type string gives INVALID, which the int constructor rejects with
        // IllegalArgumentException.
        if (myType != CMScope.USER_DEFINED) {
            scope = new CMScope(myType);
        } else {
            try {
                scope = new CMScope(t);
                scope.setType(myType);
            } catch (CMObjectNotFoundException oe) {
                throw new RuntimeException(oe.getMessage());
            }
        }
        return scope;
    }
}
