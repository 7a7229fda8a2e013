package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The in-memory representation of a CMOMS instance table... a collection of Instances (@see CMInstance).
 * <p>The representation of a CMOMS instance table consists of CMInstanceTableData together with a name.
 * CMInstanceTableData is a class shared with the context.  See a detailed description in the
 * CMContext documentation.
 * <p>For convenience, and for consistency, the CMInstanceTable class is implemented as a wrapper
 * around CMInstanceTableData.  This is the class intended to be manipulated from outside the package.
 * <p>Most notable differences between this class (A wrapper) and CMInstanceTableData (a helper)
 * are that this class has a notion of a cursor into a table.
 *
 * @see CMInstance
 * @see CMInstanceTableData
 */

public class CMInstanceTable implements Enumeration {

/**
 * One parsed "property = value" pair of an UPDATE statement. The value is kept as the raw
 * serialized text and is applied to each matching instance through setSerialized.
 */
private class SetClause {
    String property;
    String value;
}

/**
 * used for the purpose of enumerating the instances of a table
 */
int cursor;


/**
 * A local name assigned to this table.  Aliases share the data of another table but keep
 * their own name here.
 */
String name;

/**
 * Shared with the context and with every alias of this table, so changes made through any wrapper
 * are visible to all. The cursor and the name stay per wrapper.
 */
CMInstanceTableData data;

/**
 * Kernel of constructors.
 */
private void init() {
    // The cursor belongs to this wrapper, so every new wrapper, alias or copy starts enumerating
    // from the first instance.
    cursor = 0;
}

/**
 * Construct an anonymous and empty instance table.
 */
CMInstanceTable () {
    init();
    this.data = new CMInstanceTableData();
}

/**
 * Construct an anonymous instance table from the given instance table data.
 */
private CMInstanceTable (CMInstanceTableData data) {
    // Wraps existing data without copying it. reduceByIndex uses this to return its result as a
    // table. The name stays null, so the table counts as anonymous when serialized.
    init();
    this.data = data;
}

/**
 * Construct an instance table with the requested name.
 *
 * @param    name    the requested name
 *
 */
CMInstanceTable (String name) {
    init();
    this.name = name;
    data = new CMInstanceTableData(name);
}

/**
 * Construct an instance table as an alias to another table.  That is, <code>aliasTableName</code> is
 * the name of the alias... not the name of the table of which this table is an alias.
 *
 * @param    aliasTableName      the requested name of the alias to be created
 * @param    aliasForTable       the table to which this table shall alias
 */
CMInstanceTable (String aliasTableName, CMInstanceTable aliasForTable) {
    init();
    this.name = aliasTableName;
    // The data is shared, not copied, so both tables see the same instances and definition.
    // Because the name differs from data.getName(), serializeOut writes this table as an alias.
    this.data = aliasForTable.data;
}

/**
 * Construct an anonymous instance table that is a duplicate of another table.
 *
 * @param    table    the table to copy
 *
 */
CMInstanceTable (CMInstanceTable table) {
    init();
    this.name = null;
    // A new data object, so later changes to this copy do not reach the source table. The name is
    // null, so the copy is anonymous.
    this.data = new CMInstanceTableData(table.data);
}

/**
 * Construct an anonymous instance table with the definition of another table and the given instances.
 */
CMInstanceTable (CMInstanceTable table, CMInstance[] instances) {
    init();
    name = null;
    data = new CMInstanceTableData(table.data, instances);
}

/**
 * This constructor takes a such-called "essential create" that contains only a list of properties
 * and their types.  This is the constructor used with the CREATE command.
 */
CMInstanceTable (String tableName, String essentialCreate) throws CMBadSyntaxException {
    // Checked before any state is set up, so a reserved name never produces a partly built table.
    if (CMQuery.isReservedWord(tableName)) {
        throw new CMBadSyntaxException("Cannot use reserved word \"" + tableName + "\" as a table name");
    }
    init();
    name = tableName;
    this.data = new CMInstanceTableData(name);
    try {
        create(essentialCreate);
    }
    catch (CMObjectExistsException e) {
            // The table was just created with no properties, so create() cannot find it already
            // defined. The checked exception is rethrown unchecked only to satisfy the signature.
            throw new RuntimeException(e.getMessage());
    }
}


/**
 * Parses "( name type [, name type ...] )" and adds one property per pair. A type may hold several
 * words separated by blanks; each run of blanks is kept as one space. For example, "(a int, b
 * unsigned long)" gives a with type "int" and b with type "unsigned long". Text after the closing
 * ')' is ignored. The character array is indexed without bounds checks, so input with no closing
 * ')' ends in ArrayIndexOutOfBoundsException rather than CMBadSyntaxException.
 */
void create (String essentialCreate) throws CMObjectExistsException, CMBadSyntaxException {
    // A table can be defined only once. Any existing property counts as a definition.
    if (getPropertyCount() > 0) {
        throw new CMObjectExistsException("Cannot re-create a table");
    }
        char[] element = new char[essentialCreate.length()];
        StringBuffer type = new StringBuffer();
            StringBuffer property = new StringBuffer();

        try {
                    // Claims the table for the current thread before the definition changes.
                    setTransactionId();
                }
                catch (CMTransactionConflictException e) {
                    throw new RuntimeException(e.getMessage());
                }

            int index = 0;
            essentialCreate.getChars(0, essentialCreate.length(), element, 0);

            // skip blanks
            while(Character.isWhitespace(element[index])) {
                index++;
            }

            // expect '('
            if (element[index++] != '(') {
                    throw new CMBadSyntaxException("Missing '(' in CREATE command");
            }
            // skip blanks
            while(Character.isWhitespace(element[index])) {
                index++;
            }
            // An empty list "()" is accepted and adds no properties.
            while (element[index] != ')') {

                // read one property name and its type
                while (true) {
                    // A name followed directly by ')' or ',' has no type. Such input is reported
                    // as a syntax error instead of adding an untyped property.
                    if (element[index] == ')') {
                        throw new CMBadSyntaxException("Missing property type in CREATE");
                    }
                    if (element[index] == ',') {
                        throw new CMBadSyntaxException("Missing property type in CREATE");
                    }
                    // The first blank after the name ends the name, so a property name cannot
                    // contain blanks.
                    if (Character.isWhitespace(element[index])) {
                        // type found

                        index++;
                        // skip blanks
                        while(Character.isWhitespace(element[index])) {
                            index++;
                        }

                        // The reserved-word check runs only once the name is complete, that is,
                        // when the first blank after it is reached.
                        if (CMQuery.isReservedWord(property.toString())) {
                            throw new CMBadSyntaxException("Cannot use reserved word \"" + property +
                                                                            "\" as a property name");
                        }

                        while (element[index] != ')') {
                            if (element[index] == ',') {
                                index++;
                                break;
                            }
                            if (Character.isWhitespace(element[index])) {
                                index++;

                                // skip blanks
                                while(Character.isWhitespace(element[index])) {
                                    index++;
                                }
                                    // A blank run before ',' or ')' ends the type without adding a
                                    // trailing space. A blank run followed by more type text
                                    // becomes a single space.
                                    if (element[index] == ',') {
                                        index++;
                                        break;
                                    }
                                if (element[index] == ')') {
                                    break;
                                }
                                type.append(' ');
                            }
                            type.append(element[index++]);
                        }

                        CMProperty tempProperty = new CMProperty(property.toString(),
                                                                 new CMValue(new CMType(type.toString())));
                        try {
                            addProperty(tempProperty);
                        }
                        catch (CMObjectExistsException except) {
                            // A repeated property name is a mistake in the CREATE text, so it is
                            // reported as a syntax error, not as an existence conflict.
                            throw new CMBadSyntaxException("Property " + property.toString() +
                                                " specified twice");
                        }
                        catch (CMTransactionConflictException  e) {
                            throw new RuntimeException(e.getMessage());
                        }
                        // Both buffers are reused for the next pair and must be emptied here.
                        // Otherwise names and types would run together.
                        type.setLength(0);
                        property.setLength(0);

                        // skip blanks
                        while(Character.isWhitespace(element[index])) {
                            index++;
                        }
                        // Leaves the inner loop once a pair is finished. The outer loop then stops
                        // if the next character is ')'.
                        break;
                    }
                    else {
                        property.append(element[index++]);
                    }

                }
            }



}

/**
 * Construct a table backed by the given file.  If the file is not empty the table definition
 * is read from it; otherwise an empty table of the given name is created and its definition
 * is written to the file.
 */
CMInstanceTable (String name, File indexedTableFile, int indexOption)
                    throws IOException, FileNotFoundException, CMBadSyntaxException {
    init();

    // get whole ddl
    CMInstanceTable table;
    // A non-empty file is taken to already hold a table definition, and that definition wins over
    // the requested name. The requested name is still applied below through setName.
    if (indexedTableFile.length() > 0) {
        InputStreamReader fin = new FileReader(indexedTableFile);
        try {
            table = CMInstanceTable.unserializeIn(new CMMOFReader(fin), null);
        } finally {
            fin.close();
        }
    }
    else {
        // For an empty file, the definition of a new empty table is written first, so the file is
        // never left empty after construction.
        table = new CMInstanceTable(name);
        BufferedWriter infoStream = new BufferedWriter(new FileWriter(indexedTableFile));
        // The definition is written without instances.
        table.serializeOut( new CMMOFWriter(infoStream), true, false);
        infoStream.close();
    }

    // Only the definition of the temporary table is carried into the file-backed data. The
    // temporary table itself is then discarded.
    data = new CMInstanceTableData(table.data, indexedTableFile, indexOption);
    // Sets the name on both the wrapper and the shared data. Any alias that shares this data then
    // sees the new data name.
    setName(name);
}

/**
 * Make sure any required state is saved before the table is closed.
 */
void close() {
    data.close();
}

/**
 * Set the local table name to the specified String.
 *
 * @param    name    the new local name of the table
 */
void setName (String name) {
    this.name = name;
    // The data name is shared by all aliases. serializeOut compares it with the local name to
    // decide whether this table is an alias.
    data.setName(name);
}


/**
 *  Return the local table name.
 *
 * @return the local table name
 */
public  String getName () {
    return this.name;
}


/**
 * Return whether it is valid to add an instance to this table.  The intent is to be
 * able to tell ahead of time whether the add will succeed or not.
 *
 * @param    instance    the proffered instance
 *
 * @return whether it is valid to add the instance
 */
boolean canAddInstance (CMInstance instance) {
    // Passes null as the second argument, so this check runs the same as for a plain add.
    return data.canAddInstance(instance, null);
}


/**
 * Add a new instance to this table.
 */
CMInstance addInstance()throws CMTransactionConflictException {
    CMInstance instance = new CMInstance();
    try {
        // The instance is new, so an existence or not-found error here would be an internal
        // inconsistency. Such errors are rethrown unchecked.
        data.addInstance(instance, true);
    }

    catch (CMObjectExistsException e)    {  // internal error
            throw new RuntimeException(e.getMessage());
    }

    catch (CMObjectNotFoundException e)    {  // internal error
            throw new RuntimeException(e.getMessage());
    }

    return instance;
}


/**
 * Add a specified instance to the set of instances defining this table.
 *
 * @param    instance    the instance to add
 */
void addInstance (CMInstance instance) throws CMObjectExistsException, CMObjectNotFoundException, CMTransactionConflictException {
    data.addInstance(instance, true);

}

/**
 * Remove an instance.
 */
void removeInstance(CMInstance instance) throws CMTransactionConflictException {
    data.removeInstance(instance);
}


/**
 * Return the instance at the current cursor position.
 *
 * @return the instance indexed by the instance cursor
 */
public CMInstance getInstance() {

        try {
            // Returns null instead of throwing when the cursor is past the end. This happens after
            // enumeration finishes or on an empty table.
            return data.getInstance(cursor);
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
}


/**
 * Return the instance at a specific position.
 *
 * @param    which    the position of an instance to return
 *
 * @return the specific instance
 */
public CMInstance getInstanceAt (int which) throws IndexOutOfBoundsException {
    return data.getInstance(which);
}


/**
 * Return a CMInstance array of the instances in this table.  This  is
 * convenient for sorting.
 *
 * @return an array of the CMInstances
 */
CMInstance[] getInstancesForSorting () {
    return data.getInstancesForSorting();
}


/**
 * Return an Enumeration over all instances in this table.
 *
 * @see CMInstance
 *
 * @return an Enumeration over all instances in this table
 */
Enumeration getInstances () {
    return data.getInstances();
}


/**
 * Return the number of instances in this table.
 *
 * @return the number of instances in this table
 */
public int size() {
    return data.size();
}


/**
 * Return the number of distinct instances in this table.
 *
 * @return the number of distinct instances in this table
 */
public int distinctSize() {
    // Quadratic in the number of instances: each instance is compared with every distinct one
    // found so far. Equality is CMInstance.equals, not identity.
    Enumeration ins = data.getInstances();
    Vector distinctInstances = new Vector();
    while (ins.hasMoreElements()) {
        CMInstance cmInst = (CMInstance) ins.nextElement();
        // see if we've seen it
        Enumeration isInst = distinctInstances.elements();
        boolean alreadyInSet = false;
        while (isInst.hasMoreElements()) {
            CMInstance distinctInst = (CMInstance) isInst.nextElement();
            if(cmInst.equals(distinctInst)) {
                alreadyInSet = true;
                break;
            }
        }
        if (!alreadyInSet) {
            distinctInstances.addElement(cmInst);
        }
    }
    return distinctInstances.size();
}


/**
 * Return a CMValue representing the maximum value found when scanning this table for a given property
 *
 * @param    propertyName    the name of the property to scan for
 *
 * @return the larges value for "propertyName" for this property in this table
 */
CMValue getMaxValue (String propertyName) throws CMObjectNotFoundException {
    // The property must be defined in the table even when the table has no instances.
    if (getTablePropertyIndex(propertyName) == -1) {
        throw new CMObjectNotFoundException("Property " + propertyName + " not found in table");
    }
    // For an empty table the result is a value of the property's type with no value set, not null.
    if (size() == 0) {
        CMValue tableValue = getTableProperty(propertyName).getValue();
        CMValue result = new CMValue(tableValue);
        try {
            result.set(null);
        }
        catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        }
        return result;
    }
    // Uses and moves this table's own cursor. After the scan the cursor is at the end, and any
    // enumeration in progress is lost.
    this.resetCursor();
    CMValue max = ((CMInstance) nextElement()).getValue(propertyName);
    try {
        while (hasMoreElements()) {
            CMValue next = ((CMInstance) nextElement()).getValue(propertyName);
            if (next.compare(max) > 0) {
                // Only the reference is kept here. The copy is made once, at the return.
                max = next; // The CMValues are live, so copy
            }
        }
    }
    catch (CMBadTypeException e) {
        // A comparison the type cannot support makes this method return null instead of throwing.
        // The log text names getMinValue.
        CMLog.getDefault().writemsg("cmom.table", CMLog.ERROR,
                    "Internal Error: Could not compare in getMinValue");
        return null;
    }
    // Instance values are live objects, so a copy is returned. Later updates to the instance then
    // do not change the result.
    return new CMValue(max); // Prevent dangling reference
}


/**
 * Return a CMValue representing the minimum value found when scanning this table for a given property
 *
 * @param    propertyName    the name of the property to scan for
 *
 * @return the smallest value for "propertyName" for this property in this table
 */
CMValue getMinValue (String propertyName) throws CMObjectNotFoundException {
    if (getTablePropertyIndex(propertyName) == -1) {
        throw new CMObjectNotFoundException("Property " + propertyName + " not found in table");
    }

    // For an empty table the result is a value of the property's type with no value set, not null.
    if (size() == 0) {

        CMValue tableValue = getTableProperty(propertyName).getValue();
        CMValue result = new CMValue(tableValue);
        try {
            result.set(null);
        }
        catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        }
        return result;
    }
    // Uses and moves this table's own cursor. After the scan the cursor is at the end.
    this.resetCursor();
    CMValue min = ((CMInstance) nextElement()).getValue(propertyName);
    try {
        while (hasMoreElements()) {
            CMValue next = ((CMInstance) nextElement()).getValue(propertyName);
            if (next.compare(min) < 0) {
                min = next; // The CMValues are live, so copy
            }
        }
    }
    catch (CMBadTypeException e) {
        CMLog.getDefault().writemsg("cmom.table", CMLog.ERROR,
                "Internal Error: Could not compare in getMinValue");
        return null;
    }
    // Returns a copy so later updates to the instance do not change the result.
    return new CMValue(min); // Prevent dangling reference
}


/**
 * XXXXX This seems to be non-threadsafe.
 * <p> This Enumeration implementation does not conform to the Enumeration specification.
 *
 * @see Enumeration
 *
 * @return true if there another instance to be enumerated
 */
public boolean hasMoreElements() {
    int size = data.size();
    // There are more elements exactly when cursor < size. A table whose size shrinks below the
    // cursor reports no more elements.
    if (size>0 && cursor < size) {
        return true;
    }
    else {
        return false;
    }
}

/**
 * XXXXX This seems to be non-threadsafe.
 * This Enumeration implementation does not conform to the Enumeration specification.
 *
 * @see Enumeration
 *
 * @return the next instance to be enumerated
 */
public Object nextElement () {
        CMInstance instance = null;
        // Returns null at the end instead of throwing NoSuchElementException, so callers must
        // check hasMoreElements or test for null.
        if (cursor >= data.size()) {
            return null;
        }
        try {
            instance = data.getInstance(cursor);
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
        // The cursor moves only when an instance is returned.
        cursor++;
        return instance;
}

/**
 * Reset the instance iterator to position 0.
 */
public void resetCursor() {
    cursor = 0;
}


/**
 * Increment the instance iterator to the next valid position in the instance list.
 */
void advanceCursor() {
    // The cursor never moves past size(), so repeated calls at the end are harmless.
    if (cursor >= data.size()) {
        return;
    }
    cursor++;
}


/**
 * Place the instance iterator at the specified position.
 * @exception IndexOutOfBoundsException    If index is not a valid index into the instance list.
 *
 * @param    index    index into the list of instances in this table
 *
 */
public void setCursor (int index) throws IndexOutOfBoundsException{
    // Unlike the iteration methods, which stop at size(), this setter accepts only 0..size()-1. An
    // empty table therefore accepts no index.
    if (index < 0 || index >= data.size()) {
        throw new IndexOutOfBoundsException();
    }
    cursor = index;
}


/**
 * Return the position of the instance iterator.
 *
 * @return the position of the instance iterator
 */
public int getCursor() {
    return cursor;
}


/**
 * Return the property of the given name of the instance at the cursor.
 *
 * @return the instance property matching propertyName, or null if none found
 */
public CMProperty getProperty(String propertyName) {
    // Reads from the instance at the cursor, not from the table definition. At the end of the
    // table, or when the table is empty, the result is null.
    CMInstance instance = this.getInstance();
    if (instance != null) {
        return instance.getProperty(propertyName);
    }
    else {
        return null;
    }
}

/**
 * Return the property at a specific position in the list.
 * @exception IndexOutOfBoundsException    If index is not a valid index into the property list.
 *
 * @param    index    index into the list of properties
 *
 */
CMProperty getPropertyAt(int index) throws IndexOutOfBoundsException {
    // The index is checked against the table definition, but the property is taken from the
    // instance at the cursor.
    if (index < 0  || index >= getPropertyCount()) {
        throw new IndexOutOfBoundsException("Table does not have a property at index " + index);
    }
    CMInstance instance = null;
    try {
        instance = data.getInstance(cursor);
    }
       catch (IndexOutOfBoundsException e) {
           // When the cursor has no instance, the result is null rather than an exception.
           return null;
    }
    return instance.getPropertyAt(index);
}


/**
 * Return an Enumeration object containing the properties of this class.
 *
 * @return an Enumeration object containing the properties of the table
 */
public Enumeration getProperties () {
    return data.getProperties();
}


/**
 * Return the number of properties in the definition of this table.  This is
 * an internal call.  External users should call getPropertyCount.
 *
 * @see CMProperty
 * @see getPropertyCount
 *
 * @return the number of properties in this table
 */
int getNumProperties() {
    return data.getNumProperties();
}


/**
 * Return the number of properties in the definition of this table.
 *
 * @see CMProperty
 *
 * @return the number of properties in the definition of this table
 */
public int getPropertyCount() {
    // Same result as getNumProperties. This is the public name for it.
    return data.getNumProperties();
}


/**
 * Return the table's definition of a property.
 *
 * @param    propertyName    the name of the property
 *
 * @return the table's definition of a property
 */
CMProperty getTableProperty (String propertyName) {
    // Returns the definition held in the table data, not the property of an instance.
    return data.getProperty(propertyName);
}


/**
 * Return the specified property in this table.
 *
 * @param    which    the position of the property to return
 *
 * @return the specified property
 */
CMProperty getTableProperty (int which) {
    return data.getProperty(which);
}


/**
 * Return the index of a given table's given property.
 *
 * @param    propertyName    property to find
 *
 * @return    index of property, or -1 on not found
 */
int getTablePropertyIndex (String propertyName) {
    return data.getPropertyIndex(propertyName);
}


/**
 * Add a given property to this table.
 *
 * @param    newProp    the new property (must not be already defined)
 */
void addProperty (CMProperty newProp) throws CMObjectExistsException, CMTransactionConflictException {
    data.addProperty(newProp);

}

/**
 * Insert a property at the specified position.
 *
 * @param    newProp    the new property to insert; must have a name different than the other properties of this table
 * @param    where    the requested position... held at the risk of the caller!!
 */
void insertProperty (CMProperty newProp, int where) throws CMObjectExistsException, CMTransactionConflictException {
    // The position is passed through unchecked. See the parameter note above.
    data.insertProperty(newProp, where);
}


/**
 * Remove a property from this instance table... thus destroying a column in the table.  This is
 * an internal, unprotected call.
 *
 * @param    deadProp    the property to remove
 */
void removeProperty(CMProperty deadProp)  throws CMTransactionConflictException {
    data.removeProperty(deadProp);
}


/**
 * Rename a property of this table.
 *
 * @param    property    the property to rename
 * @param    newName    the new property name
 */
void renameProperty (CMProperty property, String newName) throws CMTransactionConflictException {
    data.renameProperty(property, newName);
}


/**
 * This is a convenience function that returns the value for a property of a
 * given name, or null if there is no such property.
 *
 * @param    propertyName    the name of the property
 *
 * @return the value or null
 */
public CMValue getValue (String propertyName) {
    // Reads from the instance at the cursor. A missing property and a cursor past the end are both
    // reported as null.
    CMProperty givenProperty = getProperty (propertyName);
    if (givenProperty == null) {
        CMLog.getDefault().writemsg("cmom.table", CMLog.TRACE, "Table " + name +
                        " does not have a property called " + propertyName + "(CMInstanceTable.getValue())");
           return null;
    }
    return givenProperty.getValue();
}


/**
 * This is a convenience function approximately equivalent to calling
 * table.getValue().get().  This gets the property value by name as an object.
 * null is returned if there isn't such a property.
 *
 * @param    propertyName    the name of the desired property
 *
 * @return the desired property's value
 */
public Object get (String propertyName) {
    CMValue val = getValue(propertyName);
    if (val == null) {
        return null;
    }
    return val.get();
}


/**
 * Append the data of the indicated table to this table.
 */
public void appendInstanceTable (CMInstanceTable table) throws CMBadTableDefinitionException, CMTransactionConflictException {
    // Instances are appended into this table's data, so any alias of this table sees them as well.
    data.appendTable(table.data);
}

void setContext(CMContext context) throws CMObjectExistsException {
    // Delegates to the shared data, so the context is also set for every alias of this table.
    data.setContext(context);
}

CMContext getContext() {
    return data.getContext();
}

void setTransactionId() throws CMTransactionConflictException {
    // Claims the shared data for the current thread. A conflicting claim makes this throw
    // CMTransactionConflictException.
    data.setTransactionId();
}

void clearTransactionId() {
    data.clearTransactionId();
}

Thread getTransactionId() {
    return data.getTransactionId();
}

/**
 * Parses a comma-separated list after an opening '(' that the caller has already read. The
 * position of the first character goes in; the position just after the closing ')' comes out.
 * Items may be quoted with '"'. A backslash makes the next character literal. An item ends at an
 * unquoted ',', ')' or blank. The quote marks are kept in the stored item, so "a b" is stored with
 * its quotes.
 */
private int parseStringList(char[] insertString, int position, Vector elemList) throws CMBadSyntaxException {
        StringBuffer item = new StringBuffer();
        boolean isFirst = true;

        while (true) {
                // skip blanks
                if (Character.isWhitespace(insertString[position])) {
                        position++;
                        if (position >= insertString.length) {
                                throw new CMBadSyntaxException("Missing ')' in SQL insert \"" +
                                                new String(insertString) + "\"");
                        }
                        continue;
                }
                if (insertString[position] == ')') {
                        position++;
                        return position;
                }
                // Every item after the first must be preceded by a comma.
                if (!isFirst) {
                        if (insertString[position] != ',') {
                                throw new CMBadSyntaxException("Syntax error in insert, ',' or ')' expected. \"" +
                                           new String(insertString) + "\"");
                        }
                        position++;

                        if (position >= insertString.length) {
                                throw new CMBadSyntaxException("Missing ')' in SQL insert \"" + new String(insertString) +
                                                              "\"");

                        }
                        while (Character.isWhitespace(insertString[position])) {
                                position++;
                                if (position >= insertString.length) {
                                        throw new CMBadSyntaxException("Missing ')' in SQL insert \"" +
                                                            new String(insertString) + "\"");
                                }
                        }
                }
                item.setLength(0);
                boolean quoted = false;
                if (insertString[position] == '"') {
                        quoted = true;
                }
                // Loops until an unquoted ',', ')' or blank. Inside quotes these characters are
                // part of the item.
                while(!((!quoted) &&
                           (insertString[position] == ',' || insertString[position] == ')' || Character.isWhitespace(insertString[position])))) {
                        // An unquoted ';' or '(' inside an item is treated as a syntax error.
                        if (!quoted && (insertString[position] == ';' || insertString[position] == '('))  {
                                throw new CMBadSyntaxException("Syntax error in insert, ',' or ')' expected. \"" +
                                                 new String(insertString) + "\"");
                        }
                        // a backslash takes the next character literally; both are kept for
                        // setSerialized, which removes the backslash
                        if (insertString[position] == '\\') {
                                item.append(insertString[position++]);
                                if (position >= insertString.length) {
                                        throw new CMBadSyntaxException("Missing ')' in SQL insert \"" +
                                                new String(insertString) + "\"");
                                }
                        }
                        item.append(insertString[position++]);
                        // Any item must be followed by more input, ending at least in ')'. Running
                        // off the end means the list was never closed.
                        if (position >= insertString.length) {
                                throw new CMBadSyntaxException("Missing ')' in SQL insert \"" + new String(insertString) +
                                                             "\"");
                        }

                        // a following '"' ends the quoted part
                        if (quoted && insertString[position] == '"') { quoted = false; }
                }
                elemList.addElement(item.toString());
                isFirst = false;
        }
}
/**
 * Perform an SQL-like insert: an optional parenthesized list of property names, the keyword
 * VALUES and a parenthesized list of values.
 *
 * @param    insertString    the statement to perform
 */
public void insert(String insertString) throws CMBadSyntaxException, CMTransactionConflictException {
        // Accepts "[(p1, p2, ...)] VALUES (v1, v2, ...)". Values are matched to the named
        // properties by position; without a property list, to all properties in table order.
        char[] element = new char[insertString.length()];
        // Claims the table for the current thread before anything is parsed or added.
        setTransactionId();

        CMLog.getDefault().writemsg("cmom.table", CMLog.DEBUG, "Insert: " + insertString);
        Vector propertyList = new Vector();
        Vector valueList = new Vector();
        int index = 0;
        insertString.getChars(0, insertString.length(), element, 0);

        // skip blanks
        while (Character.isWhitespace(element[index])) {
                index++;
        }

        // check for property selection
        if (element[index] == '(') {
                index++;
                index = parseStringList(element, index, propertyList);
        }

        // get values for insert
        while (Character.isWhitespace(element[index])) {
            index++;
        }
        // The keyword is compared without regard to case. Fewer than six characters left after the
        // property list makes substring throw StringIndexOutOfBoundsException.
        if (!insertString.substring(index, index +6).equalsIgnoreCase("values")) {
                throw new CMBadSyntaxException("Syntax error in insert: \"values\" expected. \""+
                         insertString + "\"");
        }
        index += 6;

        // skip blanks
        while (Character.isWhitespace(element[index])) {
                index++;
        }

        // insert values
        if (element[index] == '(') {
                index++;
                index = parseStringList(element, index, valueList);
        }

        // With no property list the values are matched to all of the table's properties, in
        // order. A property list and a value list of different lengths are rejected.
        if (propertyList.size() == 0) {
                for (Enumeration e = getProperties(); e.hasMoreElements(); ) {
                        propertyList.addElement(((CMProperty) e.nextElement()).getName());
                }
        }
        if (propertyList.size() != valueList.size()) {
                throw new CMBadSyntaxException("Syntax error in insert: number of values (" +
                        valueList.size() + ") does not match number of properties (" +
                        propertyList.size() + "). \"" +
                        insertString + "\"");
        }

        CMInstance newInstance = new CMInstance();
        // Gives the new instance this table's properties before values are set, so the names can
        // be looked up on it.
        data.setupInstance(newInstance);

        for (int j = 0; j < propertyList.size() && j < valueList.size(); j++) {
            // set field values

            CMProperty prop = newInstance.getProperty((String) propertyList.elementAt(j));
            if (prop == null) {
                throw new CMBadSyntaxException("Table " + name + " does not have a" +
                                    " property called " + propertyList.elementAt(j) +
                                    ". \"" + insertString + "\"");

            }
            CMValue prop_value = prop.getValue();
            if (prop_value == null) {
                throw new RuntimeException("Failed to get value for property " + propertyList.elementAt(j));


            }

            try {
                // Values are parsed from their serialized text. Only NumberFormatException is
                // turned into a syntax error.
                prop_value.setSerialized((String)valueList.elementAt(j));
            }
            catch (NumberFormatException e) {
                throw new CMBadSyntaxException("Unable to set " + propertyList.elementAt(j) + " to " + valueList.elementAt(j) +
                                           "in new instance of table " + name + ". \"" + insertString + "\"");
            }
        }
       // insert into instance table
            try {
                // Added without the extra check, because each property was already looked up on
                // the instance built from this table's definition.
                data.addInstance(newInstance, false);  // skip warning, since verified
            }
            catch (CMObjectExistsException e) {
                throw new RuntimeException(e.getMessage()); // not expected, this is new
            }
            catch (CMObjectNotFoundException e) {
                throw new RuntimeException(e.getMessage());
            }
        // Indexes are rebuilt after every insert, so lookups through indexes include the new
        // instance.
        data.redoIndexes();
}


 /**
  * The SQL "update" statement: SET property = value [, property = value ...] [WHERE ...].
  */
public void update(String updateString) throws CMBadSyntaxException, CMObjectNotFoundException, CMTransactionConflictException, CMUnsetQueryVariableException {

        // Accepts "SET p = v [, p = v ...] [WHERE cond]". Every set clause is parsed and the where
        // clause is validated before any instance changes, so a syntax error leaves the table
        // unchanged. A failure while values are being set can still leave earlier instances
        // updated.
        setTransactionId();

        Vector setList = new Vector();
        try {
                CMMOFReader rd = new CMMOFReader(new StringReader(updateString));

                StringBuffer buf = new StringBuffer();
                for (;;) {
                    rd.skipWhitespace();

                    // set
                    boolean haveSet = rd.startsWithIgnoreCase("set");
                    // SET must come first and appear exactly once. After a ',' the next clause
                    // must not repeat SET.
                    if (!haveSet && (setList.size() == 0)) throw new CMBadSyntaxException("Syntax error in update: \"SET\" expected");
                    if (haveSet && (setList.size() > 0)) throw new CMBadSyntaxException("Syntax error in update: redundant \"SET\"");

                    // property name
                    SetClause set = new SetClause();
                    rd.skipWhitespace();
                    buf.setLength(0);
                    // The property name ends at a blank or '='. A ',' inside the name is rejected.
                    if (!rd.readToken(buf, CMMOFReader.WHITESPACE_STR + "=", ","))
                    throw new CMBadSyntaxException("Syntax error in update: set property name");
                        if (buf.length() == 0) throw new CMBadSyntaxException("Syntax error in update: missing property name");
                    set.property = buf.toString();
                        if (getTableProperty(set.property) == null) throw new CMBadSyntaxException("Syntax error in update: " + set.property + " is not a valid property name");

                    // =
                    rd.skipWhitespace();
                    if (!rd.startsWith("=")) throw new CMBadSyntaxException("Syntax error in update: \"=\" expected");

                    // value
                    rd.skipWhitespace();
                    buf.setLength(0);
                    // A value ends at a blank or ','. Reaching the end of input is also a valid
                    // end for the last value.
                    if (!rd.readToken(buf, CMMOFReader.WHITESPACE_STR + ",", null) && !rd.atEnd())
                    throw new CMBadSyntaxException("Syntax error in update: to value");
                    if (buf.length() == 0) throw new CMBadSyntaxException("Syntax error in update: missing value for \"" + set.property + "\"");
                    set.value = buf.toString();

                    setList.addElement(set);

                    // more?
                    rd.skipWhitespace();
                    // A ',' means another clause follows; anything else ends the SET list.
                    if (rd.startsWith(",")) continue;

                    break;
                }

                CMWhere where = null;
                // where
                rd.skipWhitespace();
                if (rd.startsWithIgnoreCase("where")) {
                    rd.skipWhitespace();
                    buf.setLength(0);
                    // The where clause takes the rest of the input. It must not be empty.
                    if (!rd.readToken(buf, "", null) && buf.length() == 0)
                    throw new CMBadSyntaxException("Missing where arguments");

                    // parse
                    CMStringParser toke = new CMStringParser(buf.toString());

                    where = new CMWhere(toke);
                    where.parse (data.getContext(), false);

                    // validate
                    CMQueryTable[] queryTables = new CMQueryTable[1];
                    // The where clause is checked against this table under its local name, so
                    // column references resolve against this wrapper.
                    queryTables[0] = new CMQueryTable(this.name);
                    queryTables[0].table = this;
                    where.validate (queryTables, data.getContext());
                }
                rd.skipWhitespace();
                // Any text left after the SET list and the optional where clause is an error. The
                // usual cause is a missing ','.
                if (!rd.atEnd()) throw new CMBadSyntaxException("Syntax error in update: possibly missing ','");

// verify sets

                for (Enumeration e = setList.elements(); e.hasMoreElements(); ) {
                       SetClause set = (SetClause) e.nextElement();
                          if (getTableProperty(set. property) == null) throw new CMObjectNotFoundException("Property " + set.property + " does not exist to be updated");
                    }



                // where.test() evaluates against the instance at this table's cursor, so the
                // cursor is moved by nextElement only.
                resetCursor();
                // whether any value was set
                boolean found = false;

                // update
                while (hasMoreElements()) {
                    boolean w=true;

                    // where
                    if (where != null) w = where.test ();

                    if (w) {
                        // all set clauses
                        for (Enumeration e = setList.elements(); e.hasMoreElements(); ) {
                               SetClause set = (SetClause) e.nextElement();

                           // find property
                               CMProperty prop = getProperty(set.property);

                               // set value
                               try {
                               // Values are parsed from text for each matching instance. A value
                               // that will not parse stops the update part-way.
                               prop.getValue().setSerialized(set.value);
                                   found = true;
                           }
                           catch (NumberFormatException ex) {
                               throw new CMBadSyntaxException("Unable to update " + set.property + " with " + set.value);
                           }

                        }
                    }
                    nextElement();
                }
                // Only indexes on the updated properties are rebuilt, and only when at least one
                // instance was changed.
                if (found) {
                    for (Enumeration e = setList.elements(); e.hasMoreElements(); ) {
                        SetClause set = (SetClause) e.nextElement();
                        data.redoIndex(set.property);
                    }
                }
        }
        catch (IOException e) {
                throw new CMBadSyntaxException("Unexpected IOException parsing insertString");
        }

}




/**
 * Delete the instances matching an optional where clause, or all instances if there is none.
 */
public void delete(String deleteString) throws CMBadSyntaxException, CMObjectNotFoundException, CMTransactionConflictException, CMUnsetQueryVariableException {
        // A null or blank delete string removes every instance.
        CMWhere where = null;
        setTransactionId();
        if (deleteString != null) {
                try {
                        CMMOFReader rd = new CMMOFReader(new StringReader(deleteString));
                        StringBuffer buf = new StringBuffer();

                        // parse
                        rd.skipWhitespace();
                        if (! rd.atEnd()) {
                                // expect keyword
                                if (!rd.startsWithIgnoreCase("where")) throw new CMBadSyntaxException("Syntax error in delete: \"where\" expected");
    
                                // get where string
                                        rd.skipWhitespace();
                                        buf.setLength(0);
                                        // The where clause takes the rest of the input. It must
                                        // not be empty.
                                        if (!rd.readToken(buf, "", null) && buf.length() == 0) throw new CMBadSyntaxException("Missing where arguments");
    
                                // parse it
                                CMStringParser toke = new CMStringParser(buf.toString());
                                where = new CMWhere(toke);
                                where.parse (data.getContext(), false);
                       
                                // validate
                                CMQueryTable[] queryTables = new CMQueryTable[1];
                                queryTables[0] = new CMQueryTable(this.name);
                                queryTables[0].table = this;
                                // Positions the cursor on the first instance before validation, so
                                // any instance read during validation is the first one.
                                resetCursor();
                                where.validate (queryTables, data.getContext());
                        }
                }
                catch (IOException e) {
                        throw new CMBadSyntaxException("Unexpected IOException parsing insertString");
                }
        }

        // do the delete!
        resetCursor();
        // The cursor is not advanced after a removal, because the next instance moves down into
        // the current position. Advancing there would skip an instance.
        while (hasMoreElements()) {
                boolean w = true;

                // where
                if (where != null) w = where.test();

                // delete
                if (w) removeInstance(getInstance());
                else advanceCursor();
        }
    // Indexes are rebuilt once after all removals.
    data.redoIndexes();
}

public boolean equals (CMInstanceTable table) {
    // Compares the table data only, so a table and its alias are equal regardless of their names.
    return data.equals (table.data);

}

/**
 * This is intended specifically for instance tables that resolve to a single boolean value.
 *
 * @return Returns the logically true/false value of this instance table.
 */
public boolean booleanValue() throws CMBadTypeException, IllegalArgumentException, IllegalStateException {
    // Reads the first property of the instance at the cursor, which for a fresh table is the first
    // instance. The table must not be empty, and that value must be set.
    if (this.data.size() == 0) {
        throw new IllegalArgumentException("Empty table");
    }
    // Relies on the cursor still pointing at an instance. If the cursor is at the end, getInstance
    // returns null and this line throws NullPointerException.
    CMProperty p = getInstance().getPropertyAt(0);
    if (!p.getType().equals(CMType.BOOLEAN, null)){
        throw new CMBadTypeException("Not a boolean property");
    }
    if (!p.isValueSet()) {
        throw new IllegalStateException("The value is not set");
    }
    return ((Boolean) p.get()).booleanValue();
}

/**
 * This is intended specifically for instance tables that resolve to a single int value.
 *
 * @return Returns the logically int value of this instance table.
 */
public int intValue() throws CMBadTypeException, IllegalArgumentException, IllegalStateException {
    if (this.data.size() == 0) {
        throw new IllegalArgumentException("Empty table");
    }
    CMProperty p = getInstance().getPropertyAt(0);
    if (!p.getType().equals(CMType.INT32, null)){
        throw new CMBadTypeException("Not an int property");
    }
    if (!p.isValueSet()) {
        throw new IllegalStateException("The value is not set");
    }
    return ((Integer) p.get()).intValue();
}

/**
 * This is intended specifically for instance tables that resolve to a single long value.
 *
 * @return Returns the logically long value of this instance table.
 */
public long longValue() throws CMBadTypeException, IllegalArgumentException, IllegalStateException {
    if (this.data.size() == 0) {
        throw new IllegalArgumentException("Empty table");
    }
    CMProperty p = getInstance().getPropertyAt(0);
    // The integer types are accepted: an int32 holds an Integer, the others a Long.
    if (!p.getType().equals(CMType.INT32, null) &&
        !p.getType().equals(CMType.UINT32, null) &&
        !p.getType().equals(CMType.INT64, null) &&
        !p.getType().equals(CMType.UINT64, null)) {
        throw new CMBadTypeException("Not a long property");
    }
    if (!p.isValueSet()) {
        throw new IllegalStateException("The value is not set");
    }
    return ((Number) p.get()).longValue();
}

/**
 * This is intended specifically for instance tables that resolve to a single string value.
 *
 * @return Returns the logically string value of this instance table.
 */
public String stringValue() throws CMBadTypeException, IllegalArgumentException, IllegalStateException {
    if (this.data.size() == 0) {
        throw new IllegalArgumentException("Empty table");
    }
    CMProperty p = getInstance().getPropertyAt(0);
    // Three types are accepted, and the value is cast to String.
    if (!p.getType().equals(CMType.STRING, null) && 
        !p.getType().equals(CMType.CLASS_REF, null) &&
        !p.getType().equals(CMType.DATETIME, null)){
        throw new CMBadTypeException("Not a string property");
    }
    if (!p.isValueSet()) {
        throw new IllegalStateException("The value is not set");
    }
    return (String) p.get();
}

/**
 * Create an index for this instance table on the given property series.
 *
 * @param propertySeries the property series.  The compound index will be created in the order in which properties are declared
 *           in the table.
 */
public void createIndex(String propertySeries) throws CMObjectNotFoundException  {
    data.createIndex(propertySeries);
}

/**
 * Delete the given index from this instance table (if it exists).
 *
 * @param propertySeries the property series specifying the index, which may be simple or compound
 * @see createIndex
 */
public void deleteIndex(String propertySeries) throws CMObjectNotFoundException {
    data.deleteIndex(propertySeries);
}

/**
 * Returns the instances whose values for the property series match the given value, as an
 * anonymous table over new data. The result is null when the data returns null.
 */
CMInstanceTable reduceByIndex(String propertySeries, Object propertyValue) {
    CMInstanceTableData m=this.data.reduceByIndex(propertySeries, propertyValue);
    if( m == null )
        return null;
    return new CMInstanceTable(m);
}

/**
 * Return a string representation of this table.
 *
 * @return a String representation of this table
 */
public String toString () {
    StringWriter strWriter = new StringWriter();
    // Writes both the definition and the instances. An IOException while writing is logged and
    // returns null instead of a string.
    CMMOFWriter printOut = new CMMOFWriter(new BufferedWriter(strWriter));
    try {
        this.serializeOut(printOut, true, true);
        printOut.flush();
    } catch (IOException e) {
           CMLog.getDefault().writeException("cmom.table", CMLog.ERROR, e);
           return null;
    }
    return strWriter.toString();
}

/**
 * Serialize out this table
 */
public void serializeOut (CMMOFWriter writer) throws IOException {
    // Writes only the instances, without the definition, and flushes the writer.
    serializeOut (writer, false, true);
    writer.flush();
}


/**
 * Serialize out this table, optionally with its definition.
 */
public void serializeOut (CMMOFWriter writer, boolean serializeOutDefinition) throws IOException {
    serializeOut (writer, serializeOutDefinition, true);
    writer.flush();
}

/**
 * Serialize out this table, optionally with its definition and its instances.
 */
void serializeOut (CMMOFWriter writer, boolean serializeOutDefinition, boolean serializeOutInstances) throws IOException {

    // check if alias
    if ((this.name == null && this.data.getName() == null) ||
        (this.name != null && this.data.getName() != null && this.name.equals(this.data.getName()))) {
        // Both names null, or both equal, means this table is not an alias, so the data writes
        // itself directly.
        data.serializeOut (writer, serializeOutDefinition, serializeOutInstances);
    }
    else {
        if (serializeOutDefinition) {
            // An alias writes only an alias line as its definition, as unserializeIn reads it.
            writer.println("instance table " + this.name + " alias of " + data.getName() + ";");
        }
        if (serializeOutInstances) {
            // Instances of an alias are written through the shared data. The data's own definition
            // is written along with them when a definition is requested.
            data.serializeOut (writer, serializeOutDefinition, true);
        }
    }
}

/**
 * Reads "instance table name { property; ... }" or "instance table name alias of other;". A
 * regular table gets only its definition here; no instances are read. An empty name gives an
 * anonymous table.
 */
static CMInstanceTable unserializeIn(CMMOFReader rd, CMContext context)
throws IOException, CMBadSyntaxException {
    // check for keywords
    rd.skipWhitespace();
    if (!rd.startsWith("instance table ")) {
        throw new CMBadSyntaxException("Missing \"instance table\" keywords");
    }
    rd.skipWhitespace();

    // read to name
    StringBuffer nameBuf = new StringBuffer(80);
    // The name ends at a blank or '{'. ':', ';' and '}' inside the name are errors.
    if (!rd.readToken(nameBuf, CMMOFReader.WHITESPACE_STR + "{", ":;}")) {
        throw new CMBadSyntaxException("Syntax error in instance table name");
    }
    if (CMQuery.isReservedWord(nameBuf.toString())) {
        throw new CMBadSyntaxException("Cannot use reserved word \"" + nameBuf.toString() +
                "\" as a table name");
    }

    CMInstanceTable table;

    // check for alias
    rd.skipWhitespace();
    if (rd.startsWith("alias of ")) {
        rd.skipWhitespace();

        // read to aliased name
        StringBuffer aliasBuf = new StringBuffer(80);
        if (!rd.readToken(aliasBuf, CMMOFReader.WHITESPACE_STR + ";", ":{}")) {
               throw new CMBadSyntaxException("Syntax error in instance table alias for name");
        }

        // get aliased table
        if (context != null) {
            // With a null context the existence check is skipped, and the next call on context
            // throws NullPointerException.
            if (!context.existsInstanceTable(aliasBuf.toString())) {
                throw new CMBadSyntaxException ("Instance table \"" +
                                                aliasBuf.toString() +
                                                "\" does not exist to alias to \"" +
                                                nameBuf.toString());
            }
        }
        CMInstanceTable aliasTable;
        try {
            // The alias shares the named table's data, as in the alias constructor.
            aliasTable =  context.getInstanceTable(aliasBuf.toString(),
            false, false);
        }
        catch (CMException e) {
            throw new RuntimeException("CMException during getInstanceTable: "+ e.getMessage());
        }
        catch (InterruptedException e) {
            throw new RuntimeException("Unexpected exception " + e.getMessage());
        }
        catch (CMObjectNotFoundException e) {
            throw new RuntimeException("Unexpected exception " + e.getMessage());
        }
        catch (CMObjectExistsException e) {
            throw new RuntimeException("Unexpected exception " + e.getMessage());
        }
        catch (CMUnsetQueryVariableException e) {
            throw new RuntimeException("Unexpected exception " + e.getMessage());
        }
        // create the table; the alias line that serializeOut writes ends at its ';'
        table = new CMInstanceTable (nameBuf.toString(), aliasTable);
        rd.skipWhitespace();
        if (rd.startsWith(";")) {
            return table;
        }
    }
    // create regular table
    else {
        if (nameBuf.length() == 0) {
            table = new CMInstanceTable();
        }
        else {
            table = new CMInstanceTable(nameBuf.toString());
        }
    }

    // read properties
    if (!rd.skipThrough('{', "}")) {
        throw new CMBadSyntaxException("Syntax error in instance table \"" + table.name + "\"");
    }

    while (true) {

        // finished?
        rd.skipWhitespace();
        if (rd.startsWith("}")) {
            // A ';' after the closing brace is optional and is consumed if present.
            rd.startsWith(";");
            return table;
        }

        // Lines starting with "//" inside the braces are skipped as comments.
        if (rd.startsWith ("//")) { rd.skipThrough ('\n', ""); continue; }

        // read property
        CMProperty tempProp;
        try {
            tempProp = CMProperty.unserializeIn(rd, true, null);
        }
        catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        }

        // The reserved-word check runs after the property is parsed, so such a property is
        // rejected before it is added.
        if (CMQuery.isReservedWord(tempProp.getName())) {
                throw new CMBadSyntaxException("Cannot use reserved word \"" + tempProp.getName() +
                                                                "\" as a property name");
        }

        // add to set
        try {
            table.addProperty(tempProp);
        }
        catch (CMObjectExistsException e) {
            // A property given twice in the text is reported as a syntax error in that text.
            throw new CMBadSyntaxException("Property \"" + tempProp.getName() + "\" is specified more than " +
            "once in instance table \"" + table.name + "\"");
        }
        catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}

/**
 * Reads "instance list { instance ... }". With a context each instance goes into the table that
 * its 'of' clause names, as it is read; without one they are added to an anonymous table.
 */
static CMInstanceTable unserializeListIn(CMMOFReader rd, CMContext context)
throws IOException, CMBadSyntaxException {
    // check for keywords
    rd.skipWhitespace();
    if (!rd.startsWith("instance list ")) {
        throw new CMBadSyntaxException("Missing \"instance list\" keywords");
    }
    rd.skipWhitespace();

    CMInstanceTable table = new CMInstanceTable();

    // read instances
    if (!rd.skipThrough('{', "}")) {
        throw new CMBadSyntaxException("Syntax error in instance list");
    }

    while (true) {

        // finished?
        rd.skipWhitespace();
        if (rd.startsWith("}")) {
            // A ';' after the closing brace is optional.
            rd.startsWith(";");
            return table;
        }

        if (rd.startsWith ("//")) { rd.skipThrough ('\n', ""); continue; }

        // read instance
        CMInstance tempInstance;
        try {
            tempInstance = CMInstance.unserializeIn(rd, context, null);
        }
        catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        }

        // add instance to set
        if (context != null) {
            continue;
        }
        try {
            table.addInstance(tempInstance);
        }
        catch (CMObjectExistsException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (CMObjectNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (CMTransactionConflictException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}

    /**
     * Lists the statements that turn this table's instances into those of the given table,
     * matching instances by id. The list starts with a delete for each id missing from the target.
     * Then, for each target instance, it adds an insert if the id is new here, or the per-instance
     * operations if it already exists. The check for an "id" property is made on this table only.
     */
    Vector generateOpList(CMInstanceTable table) throws CMObjectNotFoundException {
        // tables without an "id" property produce no operations
        Vector opList = new Vector();
        if (getTableProperty("id") == null) return opList;
        Enumeration ins = getInstances();
        while (ins.hasMoreElements()) {
            CMInstance instance = (CMInstance) ins.nextElement();
            // An instance with no id can't be matched or named, and is passed over.
            if (instance.getId() != null && table.getInstanceById(instance.getId()) == null) {
                // The delete uses the target table's name and writes the id quoted and escaped.
                opList.addElement("delete " + table.getName() + " where id = " +
                    instance.getProperty("id").getValue().toSerializeString());
            }
        }
        ins = table.getInstances();
        while (ins.hasMoreElements()) {
            CMInstance instanceB = (CMInstance) ins.nextElement();
            CMInstance instanceA = getInstanceById(instanceB.getId());
            if (instanceA == null) {
                opList.addElement(instanceB.SQLize());
                continue;
            }
            opList.addAll(instanceA.generateOpList(instanceB));
        }
        return opList;
    }

    /**
     * Linear scan, returning the first instance whose id matches. Instances with no id are passed
     * over.
     */
    CMInstance getInstanceById(String id) {
        Object instanceId = null;
        CMInstance returnInstance = null;
        Enumeration ins = this.getInstances();
        while (ins.hasMoreElements()) {
            returnInstance = (CMInstance) ins.nextElement();
            instanceId = returnInstance.getId();
            if (instanceId == null) {
                continue;
            }
            if (instanceId.equals(id)) {
                return returnInstance;
            }
        }
        return null;
    }
}
