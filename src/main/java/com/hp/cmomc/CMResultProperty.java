/*
 * Describes one column of a query's select list. A column named "table.property" or "property" is
 * bound by validate to its source table's property index, and validate adds an empty copy of that
 * property to the join table under a name made unique with a numeric suffix. A computed column,
 * held in resultProperty, is instead added by addNew under its as name or a generated "expr_N"
 * name. resultProperty and id can each be set only once.
 */
package com.hp.cmomc;

import java.util.Enumeration;
import java.util.Vector;

class CMResultProperty {

    /**
     * Holds the column text, either as given or built as "table.property".
     */
    String content;

    String tableName = null;
    String propertyName;
    CMQueryTable queryTable;
    int propertyIndex;
    CMProperty joinProperty;
    int joinPropertyIndex;
    String joinPropertyName;
    /**
     * When non-null, it is used in place of propertyName as the base of the join table column
     * name.
     */
    String asName = null;
    /**
     * When true, validate forces the copied join column to type string.
     */
    boolean valueMap = false;
    boolean setNew = false;
    /**
     * -1 marks an unset id, which setId uses to refuse a second assignment.
     */
    int id = -1;
    
    //
    // we support queries like
    // select abc.numberX as number from abc where ...
    //
    // "as" field is important when select mentions two different
    // groups and they have identically named properties -
    // e.g. select abc.name XYZ.name from XYZ join abc ...

    // if resultProperty != null, we are resulting an expression, or
    // a new value.  
    
    CMProperty resultProperty;
    
    CMResultProperty(String prop) {
	content = prop;
	// The text is split at the first dot: "abc.numberX" gives table "abc" and property "numberX".
	// "name" leaves tableName null, and "a.b.c" gives table "a" and property "b.c".
	int dot = content.indexOf('.');
	if (dot == -1) {
	    propertyName = content;
	} else {
	    tableName = content.substring(0,dot);
	    propertyName = content.substring(dot+1);
	}
    }

    CMResultProperty(String tableName, String propertyName) {
	content = tableName + "." + propertyName;
	this.tableName = tableName;
	this.propertyName = propertyName;
    }

    String getTableName()
    {
	return tableName;
    }
    String getJoinPropertyName()
    {
	return joinPropertyName;
    }
    String getPropertyName()
    {
	return propertyName;
    }

    void setProperty(CMProperty ap)
    {
	// A column's computed property may be set only once; a second call throws.
	if (resultProperty != null)
	    throw new RuntimeException("Attempt to set " +
					   tableName + "." +
					   propertyName +
					   " twice");
	resultProperty = ap;
    }
    CMProperty getProperty()
    {
	return resultProperty;
    }

    // for new properties

    void setId(int i) {
	if (id != -1) // -1 is invalid id
	    throw new RuntimeException("Internal Error: Cannot set " +
					   tableName + "." +
					   propertyName +
					   " to " +
					   i +
					   " already set to " +
					   id);
	id = i;
    }

    int getId()
    {
	return id;
    }
    //
    // ip receives a copy of the property under a unique name
    //
    void validate(CMQueryTable qt, CMInstanceTable ip)
    {
	queryTable = qt;
	// The index is looked up by name in the query table's underlying table, and -1 means no such
	// property, which is logged.
	propertyIndex = qt.table.getTablePropertyIndex(propertyName);
	if (propertyIndex == -1) {
		CMLog.getDefault().writemsg("cmom.query", 
				     CMLog.ERROR, 
				     "Unable to find an index for property " + 
				     propertyName +
				     " in " +
				     qt.name +
				     "?");
	    }

	// in order to have unique names for properties in the
	// join table, names may be modified
	
	if (asName != null)
	    joinPropertyName = asName;
	else
	    joinPropertyName = propertyName;
	// Suffixes are tried in order from the base name: if the join table already has "name" and
	// "name_1", the loop settles on "name_2".
	int numUniq = 0;
	while (true) {
	    CMProperty prop = ip.getTableProperty(joinPropertyName);
	    if (prop == null)
		break;
	    numUniq++;
	    if (asName != null) 
		joinPropertyName = asName + "_" + numUniq;
	    else
		joinPropertyName = propertyName + "_" + numUniq;
	}

	CMProperty sourceProp = qt.table.getTableProperty(propertyIndex);
	if (sourceProp == null)
	    CMLog.getDefault().writemsg("cmomd.query", 
				     CMLog.ERROR, 
				     "No property at " + propertyIndex + " in " +
				     qt.name);
	// The source property is copied and its value set to null, so the join column starts empty. A
	// bad type is logged and the method returns without adding the column.
	CMProperty qp = new CMProperty(sourceProp);
	try {
	    qp.set(null);
	} catch (CMBadTypeException e)
	    {
		CMLog.getDefault().writeException("cmom.query", 
			     CMLog.ERROR, e, "while creating query output");
		return;
	    }
	catch (CMTransactionConflictException e)
	    {
		throw new RuntimeException(e.getMessage());
	    }
	qp.name = joinPropertyName;
	if (valueMap)
	    {
		if (!qp.getType().equals(new CMType("string")))
		    qp.setType(new CMType("string"));
	    }
	try {
	    ip.addProperty(qp);
	}
	catch (CMObjectExistsException e)
	    {
		throw new RuntimeException("Unexpected CMObjectExistsException while creating query output");
	    }
	catch (CMTransactionConflictException e)
	    {
		throw new RuntimeException(e.getMessage());
	    }
	// The added property and its index in the join table are cached for later lookups of this
	// column's values.
	joinProperty = qp;
	joinPropertyIndex = ip.getTablePropertyIndex(qp.name);
    }

    void addNew(CMQuery q) 
    {
	CMInstanceTable ip = q.joinTable;
	// asName itself is extended with a numeric suffix until no property of the join table has that
	// name.
	if (asName != null) {
	    int numUniq = 0;
	    CMProperty prop;
	    while (true) {
		prop = ip.getTableProperty(asName);
		if (prop == null)
		    break;
		numUniq++;
		asName = asName + "_" + numUniq;
	    }

	    }
	else {
	    // Without an as name, the query's counter supplies the name and is post-incremented: with
	    // q.num at 3, the name is "expr_3" and q.num becomes 4.
	    asName = "expr" + "_" + q.num++;
	}

	joinPropertyName = asName; // for the join table
	// The same property object is added to the join table, so the join and result columns share
	// this one name.
	resultProperty.name = asName; // for the result table
	try {
	    ip.addProperty(resultProperty);
	} catch (CMObjectExistsException cme) {
	    // should never occur
	    print(q.resultProperties);
	    throw new RuntimeException("Internal Error: property " +
						 asName + 
						 " already exists");
	} catch (CMTransactionConflictException ce) {
	    throw new RuntimeException("Internal Error " +
						 ce.getMessage());
	}
    }



    
    /**
     * Prints each column with toString; it is used to dump the select list when adding a computed
     * column fails.
     */
    static void print(Vector v)
    {
	for (Enumeration e = v.elements() ; e.hasMoreElements() ;) {
	    CMResultProperty f =
		(CMResultProperty)e.nextElement();
	    System.out.println(f);
	}
    }

    public String toString()
    {
	return (new StringBuffer()).
	    append("tn ").append(tableName).append(",").
	    append("pn ").append(propertyName).append(",").
	    append("as ").append(asName).append(",").
	    append("jpn ").append(joinPropertyName).append(",").
	    append("jpi ").append(joinPropertyIndex).append(",").
	    append("id ").append(id).toString();
    }

}
