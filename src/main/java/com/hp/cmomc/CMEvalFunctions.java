package com.hp.cmomc;

import java.util.Enumeration;
import java.util.Vector;

class CMEvalFunctions {

    /**
     * Get an eval property by table/property name.
     * This will return the result property that contains the join
     * name or null if it cannot be found.
     * TODO: Should there be exceptions for this kind of thing?
     */
    static CMResultProperty getEvalProperty(Vector v, 
					    String tableName, 
					    String propertyName) {

	CMResultProperty property = null;
	Enumeration e = v.elements();

	// empty strings
	if (tableName == null) {
	    tableName = "";
	}
	if (propertyName == null) {
	    propertyName = "";
	}

	while (e.hasMoreElements()) {
	    property = (CMResultProperty)e.nextElement();
	    if (tableName.equals(property.getTableName()) &&
		propertyName.equals(property.getPropertyName())) {
		return property;
	    }
	}

	return null;

    }

    /**
     * Get a result property by table/property name.
     * This will return the result property that contains the join
     * name or null if it cannot be found.
     * TODO: Should there be exceptions for this kind of thing?
     */
    static CMResultProperty getResultPropertyByTablePropertyName(Vector v, 
								 String tableName, 
								 String propertyName) {

	CMResultProperty property = null;
	Enumeration e = v.elements();

	while (e.hasMoreElements()) {
	    property = (CMResultProperty)e.nextElement();
	    if (tableName.equals(property.getTableName()) &&
		propertyName.equals(property.getPropertyName())) {
		return property;
	    }
	}

	return null;

    }

    /**
     * Get a result property by join property name.
     * This will return the result property that contains the join
     * name or null if it cannot be found.
     * TODO: Should there be exceptions for this kind of thing?
     */
    static CMResultProperty 
	getResultPropertyByJoinName(Vector v, String joinPropertyName) {

	CMResultProperty property = null;
	Enumeration e = v.elements();

	while (e.hasMoreElements()) {
	    property = (CMResultProperty)e.nextElement();
	    if (joinPropertyName.equals(property.getJoinPropertyName())) {
		return property;
	    }
	}

	return null;

    }


    /**
     * Validate the properties by entering the table name (if
     * necessary) and make sure that each one has a result property.
     */
    static void validate(Vector eval, Vector res) 
	throws CMBadSyntaxException {
	
	boolean tablesSpecified = false;
	CMResultProperty property = null, rProperty;
	Enumeration e;
	String tableName;

	for (e = eval.elements(); e.hasMoreElements();) {
	    property = (CMResultProperty)e.nextElement();
	    // If any property has no table, every result property (except those with setNew) must come
	    // from one table, and that table's name is filled in. Properties that already name a table
	    // are left as they are.
	    if (property.getTableName() == null) {
		tablesSpecified = true;
		break;
	    }
	}
	if (tablesSpecified) {
	    e = res.elements();
	    // This should never happen
	    if (!e.hasMoreElements()) {
		throw new CMBadSyntaxException("No result " + 
					       "properties found");
	    }
	    // Get the first property that is not setNew to see the tableName
	    rProperty = (CMResultProperty)e.nextElement();
	    while (rProperty.setNew && e.hasMoreElements()) {
		rProperty = (CMResultProperty)e.nextElement();
	    }
	    tableName = rProperty.getTableName();
	    // (Note: I am not checking count(*,*) which would be an error)
	    for (; e.hasMoreElements();) {
		rProperty = (CMResultProperty)e.nextElement();
		if (!rProperty.setNew && 
		    !tableName.equals(rProperty.getTableName())) {
		    throw new CMBadSyntaxException("No table " + 
						   "specified for " + 
						   "property " + 
						   property.getPropertyName());
		}
	    }
	    for (e = eval.elements(); e.hasMoreElements();) {
		property = (CMResultProperty)e.nextElement();
		if (property.getTableName() == null) {
		    property.tableName = tableName;
		}
	    }
	}
	// Every property must then match a result property by table and property name.
	for (e = eval.elements(); e.hasMoreElements();) {
	    property = (CMResultProperty)e.nextElement();
	    if (getResultPropertyByTablePropertyName(res, 
						     property.getTableName(), 
						     property.getPropertyName()) == null) {
		throw new CMBadSyntaxException("Could not find " + 
					       "result property for " + 
					       property.getTableName() + 
					       "." + property.getPropertyName());
	    }
	}

    }

    static class Count {
	Vector evalProperties;
	boolean distinct;
	boolean all;

	Vector victim;

	public Count() {
	    evalProperties = new Vector();
	    distinct = false;
	    all = false;
	    victim = null;
	}
    }

    /**
     * Parses a count string and returns a vector of properties
     * associated with the count.  The CountParse must make sure
     * that the count fails in a variety of different ways, possible
     * failures:
     *  count(, property)
     *  count(property,)
     *  count(,)
     *  count(x,y z)
     *  count( x,y, z)
     */
    static Vector countParse(String countString) 
	throws CMBadSyntaxException {

	return _countParse(countString).evalProperties;

    }

    private static Count _countParse(String countString) 
	throws CMBadSyntaxException {

	CMStringParser parser = new CMStringParser(countString);
	Count count = new Count();
	String token;
	CMResultProperty property;
	boolean isComma = false;

	// We need to parse with care
	while (!parser.isFinished()) {

	    token = parser.getNextToken();
	    
	    //
	    // Check for the distinct keyword
	    // TODO: Do we need anything like normal table.property parsing here?
	    // (what if you wanted to call a property DISTINCT?)
	    //

	    if (token.equalsIgnoreCase("DISTINCT")) {
		if (count.distinct) {
		    throw new CMBadSyntaxException("Syntax error in COUNT, " + 
						   "duplicate \"distinct\" unexpected");
		}
		// DISTINCT must come first and only once.
		if (count.evalProperties.size() != 0 || isComma) {
		    throw new CMBadSyntaxException("Syntax error in COUNT, " + 
						   token + " unexpected");
		}
		count.distinct = true;
		continue;
	    }

	    //
	    // Look for spurious commas
	    //

	    if (token.equals(",")) {
		// A comma may not come twice in a row or follow "*".
		if (isComma || count.all) {
		    throw new CMBadSyntaxException("Syntax error in COUNT, " + 
						   token + " unexpected: ");
		}
		isComma = true;
		continue;
	    }

	    //
	    // The token will always represent a property and with that comes some special requirements
	    //

	    // Not a comma
	    if (count.evalProperties.size() > 0 && !isComma) {
		throw new CMBadSyntaxException("Syntax error in COUNT, " + 
					       token + " unexpected: " + 
					       "Expecting comma.");
	    }
	    // A comma before any property
	    if (count.evalProperties.size() == 0 && isComma) {
		throw new CMBadSyntaxException("Syntax error in COUNT, " + 
					       token + " unexpected: " + 
					       "Cannot specify * and " + 
					       "property");
	    }

	    //
	    // Maybe this is * OK
	    //

	    if (token.equals("*")) {
		count.all = true;
	    }

	    property = new CMResultProperty(token);
	    isComma = false;
	    count.evalProperties.addElement(property);

	}

	// A comma after the last property
	if (isComma) {
	    throw new CMBadSyntaxException("Syntax error in COUNT, " + 
					   "property expected after ','");
	}

	// No properties at all
	if (count.evalProperties.size() == 0) {
	    throw new CMBadSyntaxException("Syntax error in COUNT, " + 
					   "missing properties");
	}

	return count;

    }

    /**
     * Counts the rows or the distinct values of the properties
     */
    static CMValue countTransform(CMInstanceTable t, 
				  String countStatement, 
				  Vector resProperties) 
	throws CMBadSyntaxException {

	CMValue value = null;
	CMType type = new CMType("uint32");
 	
	Count count = _countParse(countStatement);
	
	// Without DISTINCT every row counts, so the properties listed are ignored. DISTINCT * counts
	// distinct rows of the whole table.
	if (!count.distinct) {
	    value = new CMValue(type, new Long(t.size()));
	}
	else if (count.all) {
	    value = new CMValue(type, new Long(t.distinctSize()));
	}
	else {
	    validate(count.evalProperties, resProperties);

	    CMProperty property;
	    CMResultProperty resProperty;
	    String joinPropertyName;
	    Enumeration e = t.getProperties();

	    // Collect the table properties that are not counted
	    count.victim = new Vector();
	    while (e.hasMoreElements()) {
		property = (CMProperty)e.nextElement();
		resProperty = getResultPropertyByJoinName(resProperties, 
							  property.getName());
		// Every table column must map to a result property by join name, otherwise the count
		// cannot be built.
		if (resProperty == null) {
		    throw new CMBadSyntaxException("Count not find property " + 
						   property.getName() + 
						   " in result properties");
		}
		if (getEvalProperty(count.evalProperties, 
				    resProperty.getTableName(), 
				    resProperty.getPropertyName()) == null) {
		    joinPropertyName = resProperty.getJoinPropertyName();
		    count.victim.addElement(joinPropertyName);
		}
	    }	    	    
	    // Remove them from a copy of the table before counting
	    if (count.victim.size() > 0) {
		CMInstanceTable copy = new CMInstanceTable(t);
		for (e=count.victim.elements();e.hasMoreElements();) {
		    String joinProperty = (String)e.nextElement();
		    property = copy.getTableProperty(joinProperty);
		    try {
			// Removing a column is not expected to conflict on this private copy; any conflict is
			// rethrown unchecked.
			copy.removeProperty(property);
		    } catch (CMTransactionConflictException ex) {
			throw new RuntimeException(ex.getMessage());
		    }
		}
		value = new CMValue(type, new Long(copy.distinctSize()));
	    }
	    else {
		value = new CMValue(type, new Long(t.distinctSize()));
	    }

	}		

	return value;

    }

    /**
     * Parses a max/min string and returns a vector of properties
     * associated with the max or min (will be of size 1).  The
     * parser must make sure that the query fails for the following cases:
     *
     * prop1 ',' prop2
     * nothing
     */
    static Vector maxMinParse(String maxMinString) 
	throws CMBadSyntaxException {

	return _maxMinParse(maxMinString);

    }

    private static Vector _maxMinParse(String s) 
	throws CMBadSyntaxException {

	String token = null;
	Vector v = new Vector();
	CMStringParser parser = new CMStringParser(s);

	while (!parser.isFinished()) {
	    token = parser.getNextToken();
	    // Exactly one property is accepted: a second token, including a comma, is an error.
	    if (v.size() == 1) {
		throw new CMBadSyntaxException("Syntax error in MAX/MIN, " + 
					       token + ". Only one property " + 
					       "allowed");
	    }
	    v.addElement(new CMResultProperty(token));
	}
	if (v.size() == 0) {
	    throw new CMBadSyntaxException("Syntax error in MAX/MIN, " + 
					   token + " No property found");
	}

	return v;

    }

    /**
     * Given a max or min statement, this function will transform
     * the statement based upon the result properties.
     */
    static CMValue maxMinTransform(CMInstanceTable resTable, 
				   String maxMinStatement, 
				   Vector resProperties,
				   boolean max) 
	throws CMBadSyntaxException, CMObjectNotFoundException {

	Vector evalProperties = _maxMinParse(maxMinStatement);

	validate(evalProperties, resProperties);

	CMValue v = null;
	CMResultProperty eProperty 
	    = (CMResultProperty)evalProperties.elementAt(0), rProperty;

	rProperty = 
	    getResultPropertyByTablePropertyName(resProperties, 
						 eProperty.getTableName(), 
						 eProperty.getPropertyName());
	if (rProperty == null) {
	    throw new CMBadSyntaxException("Could not find " + 
					   eProperty.getTableName() + "." + 
					   eProperty.getPropertyName() + 
					   " in result properties");
	}

	// The max or min is looked up on the result table column named by the join property name.
	String joinPropertyName = rProperty.getJoinPropertyName();
	if (max) {
	    v = resTable.getMaxValue(joinPropertyName);
	}
	else {
	    v = resTable.getMinValue(joinPropertyName);
	}
	return v;

    }
    

}
