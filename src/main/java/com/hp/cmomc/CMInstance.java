package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The CMInstance class provides an object representation of a CIM instance.
 * <p>
 * CMInstance objects allow users to access instance data.
 * <p>
 * In order to access instance data, you can call the
 * {@link CMInstance#getValue CMInstance.getValue} method to get the
 * instance data as a CMValue object, or call the
 * {@link CMInstance#get CMInstance.get} method to get a property's value as a
 * simple Object. In both cases, you need to specify the name of the property
 * whose value you want to retrieve. If it does not exist, the returned value
 * for both methods is <i>null</i>.
 * <p>
 * The {@link CMInstance#getId} method returns the value of the "id" property
 * of an instance, and the {@link CMInstance#getClassName} method returns the
 * name of the class to which an instance belongs, taken from that ID.
 * @see CMValue
 */
public class CMInstance 
{
	private CMProperty[] properties;
	private CMInstanceTableData table;
	
	/**
	 * Deep copy: each property is copied and re-pointed at this instance, and the copy starts
	 * outside any table. A setContainer failure on a fresh copy is treated as an internal error.
	 */
	CMInstance(CMInstance instance)
	{
		if(instance.properties != null)
		{
			this.properties = new CMProperty[instance.properties.length];
			for(int ctr=0; ctr<this.properties.length; ctr++)
			{
				this.properties[ctr] = new CMProperty(instance.properties[ctr]);
				try{this.properties[ctr].setContainer(this);}
				catch(CMObjectExistsException e)
				{throw new RuntimeException("Internal Error: "+e.getMessage());}
			}
		}
		this.table = null;
	}
	
	CMInstance()
	{
		this.properties = null;
		this.table = null;
	}
	
	/**
	 * An instance belongs to at most one table. Null detaches it, the same table again is a no-op,
	 * and moving it straight from one table to another is refused.
	 */
	void setInstanceTable(CMInstanceTableData table)throws CMObjectExistsException
	{
		if(table == null || this.table == null || table == this.table)
			this.table = table;
		else
			throw new CMObjectExistsException("Cannot put instance in two tables");
	}
	
	/**
	 * Called before every change to the property array, so a transaction conflict aborts the
	 * change before anything is modified. Detached instances record nothing.
	 */
	void setTransactionId()throws CMTransactionConflictException
	{if(this.table != null) this.table.setTransactionId();}
	
	/**
	 * True only while the array is null. Removing the last property resets it to null, but
	 * addProperties with an empty vector leaves a zero-length array, for which this returns false.
	 */
	boolean isEmpty()
	{
		if(this.properties == null)
			return true;
		return false;
	}
	
	/**
	 * Gets the number of properties available within the CMInstance object.
	 * Use this method along with {@link CMInstance#getPropertyAt
	 * CMInstance.getPropertyAt()} if you want to retrieve all properties in
	 * a given instance.
	 * <p>
	 * You can also use the {@link CMInstance#getProperties
	 * CMInstance.getProperties()} method to get all the property objects in the
	 * exact same order.
	 * @return The number of properties of the selected instance.
	 * @see CMInstance#getPropertyAt
	 * @see CMInstance#getProperties
	 */
	public int getPropertyCount()
	{
			if(this.properties == null)
				return 0;
			else
				return this.properties.length;
	}

	/**
	 * Gets the property object in the specified position.
	 * @param index Zero-based position of the property that is to be retrieved.
	 * @return The CMProperty object in the specified position.
	 * @throws IndexOutOfBoundsException If index is out of range (index < 0 || index &gt;= getPropertyCount()).
	 * @see CMInstance#getPropertyCount
	 * @see CMInstance#getProperties
	 */
	public CMProperty getPropertyAt(int index)throws IndexOutOfBoundsException 
	{
		if(this.properties == null || index < 0 || index >= this.properties.length)
			throw new IndexOutOfBoundsException("Instance does not have a property at index "+index);
		else
			return this.properties[index];
	}

	/**
	 * Gets the properties available within this object.
	 * <p>
	 * All elements in the returned Enumeration are of type CMProperty.
	 * <p>
	 * Use {@link CMInstance#getPropertyCount CMInstance.getPropertyCount} method
	 * if you want to use the {@link CMInstance#getPropertyAt
	 * CMInstance.getPropertyAt()} method instead to get all the property objects
	 * in the exact same order.
	 * @return An Enumeration with all the properties for this instance.
	 * @see CMProperty
	 * @see CMInstance#getValue
	 * @see CMValue
	 * @see CMInstance#getPropertyValue
	 * @see CMInstance#get
	 * @see CMInstance#getPropertyAt
	 */
	public Enumeration getProperties()
	{
		// The Vector is a snapshot of the array, so later adds and removes do not affect an
		// enumeration already handed out. The CMProperty objects themselves are shared, not
		// copied.
		Vector vector;
		if(this.properties != null)
		{
			vector = new Vector(this.properties.length);
			for(int ctr=0; ctr<this.properties.length; ctr++)
				vector.addElement(properties[ctr]);
		}
		else
			vector = new Vector();
		return vector.elements();
	}

	/**
	 * Obtains the specified property inside the instance data object.
	 * <p>
	 * If you want to get the value of this property, use the
	 * {@link CMInstance#getPropertyValue CMInstance.getPropertyValue} method.
	 * @param property The name of the property that is to be retrieved from the instance.
	 * @return The CMProperty object in the given instance that matches the specified input argument.
	 * If no property exists with such name, the method returns null.
	 * @see CMProperty#getName
	 * @see CMProperty#getType
	 * @see CMInstance#getProperties
	 * @see CMInstance#getPropertyAt
	 */
	public CMProperty getProperty(String property)
	{
		if(this.properties == null)
			return null;

		// Exact, case-sensitive name match; the first matching property wins.
		for(int ctr=0; ctr<this.properties.length; ctr++)
			if(this.properties[ctr].name.equals(property))
				return this.properties[ctr];
			
		return null;
	}

	/**
	 * Obtains the data in the specified property inside the instance data object.
	 * If you want to get a reference to the underlying property, use the
	 * {@link CMInstance#getProperty CMInstance.getProperty} method instead.
	 * <p>
	 * If you need to get the property value, use the {@link CMInstance#get
	 * CMInstance.get} method instead.
	 * @param property The name of the property whose data is to be retrieved from the instance.
	 * @return The CMValue object that contains the data of this property.
	 * If no such a property exists in the instance, the client gets a null
	 * pointer.
	 * @see CMProperty#getName
	 * @see CMProperty#getType
	 * @see CMInstance#getProperties
	 * @see CMInstance#getProperty
	 * @see CMInstance#getPropertyAt
	 */
	public CMValue getValue(String property)
	{
		CMProperty prop = getProperty(property);
		if(prop == null)
			return null;
		else
			return prop.getValue();
	}

	/**
	 * Obtains the value of the specified property inside the instance data object.
	 * <p>
	 * If you want to get a CMValue object for this property, then
	 * use the {@link CMInstance#getValue CMInstance.getValue} method instead. If you want to get a reference
	 * to the CMProperty object itself, then use the
	 * {@link CMInstance#getProperty CMInstance.getProperty} method.
	 * @param property The name of the property whose value is to be retrieved from the instance.
	 * @return The Object that contains the value of this property.
	 * If no such a property exists in the instance, the client gets a null
	 * pointer.
	 * @see CMProperty#getName
	 * @see CMProperty#getType
	 * @see CMInstance#getProperties
	 * @see CMInstance#getProperty
	 * @see CMInstance#getPropertyAt
	 */
	public Object get(String property)
	{
		CMProperty prop = getProperty(property);
		if(prop == null)
			return null;
		else
			return prop.get();
	}
	
	/**
	 * Obtains the value of the specified property inside the instance data object.
	 * Same as {@link CMInstance#get CMInstance.get}.
	 * @param property The name of the property whose value is to be retrieved from the instance.
	 * @return The Object that contains the value of this property.
	 * If no such a property exists in the instance, the client gets a null
	 * pointer.
	 * @see CMInstance#get
	 * @see CMInstance#getValue
	 * @see CMInstance#getProperty
	 */
	public Object getPropertyValue(String property)
	{return get(property);}
	
	 //Adds a new property to the current CMInstance.
	 //@param property The property to be added to the CMInstance.
	void addProperty(CMProperty property)throws CMTransactionConflictException, CMObjectExistsException 
	{
			CMProperty[] newList;

			if (property == null)
				throw new IllegalArgumentException("Unable to add property CMInstance.addProperty: property is null");
			
			// The duplicate check runs before setTransactionId, so a rejected add leaves
			// transaction state untouched.
			if(getProperty(property.getName()) != null)
				throw new CMObjectExistsException("Instance already has a property called \""+property.getName()+"\"");

			setTransactionId();
			if (this.properties == null)
			{
				newList = new CMProperty[1];
				newList[0] = property;
			}
			
			else
			{
				newList = new CMProperty[this.properties.length+1];
				System.arraycopy(this.properties,0,newList,0,this.properties.length);
				newList[newList.length-1] = property;
			}
			
			// If setContainer throws, the old array stays in place and the instance is unchanged.
			property.setContainer(this);
			this.properties = newList;
	}

	/**
	 * Each element is copied, so the caller's objects are never attached here. Elements must be
	 * CMProperty. Names are not checked against existing ones. Example: 2 existing plus 3 new
	 * gives an array of 5, with the copies at 2..4.
	 */
	void addProperties(Vector propertiesVector)throws CMTransactionConflictException, CMObjectExistsException
	{
			CMProperty[] newList;
			int index;

			if (propertiesVector == null)
				throw new IllegalArgumentException("Unable to add properties vector CMInstance.addProperties: propertiesVector is null");
			
			setTransactionId();
			if(this.properties == null)
			{
				newList = new CMProperty[propertiesVector.size()];
				index = 0;
			}
			else
			{
				newList = new CMProperty[this.properties.length + propertiesVector.size()];
				System.arraycopy(this.properties , 0 , newList , 0 , properties.length);
				index = properties.length;
			}
			for(Enumeration enumeration = propertiesVector.elements(); enumeration.hasMoreElements();)
			{
				newList[index] = new CMProperty((CMProperty)enumeration.nextElement());
				try{newList[index++].setContainer(this);}
				catch(CMObjectExistsException e)
				{throw new RuntimeException(e.getMessage());}
			}
			this.properties = newList;
	}

	 //Deletes a property from the current CMInstance.
	 //@param property Property to be deleted from the CMInstance.
	 void removeProperty(CMProperty property)throws CMTransactionConflictException 
	 {
		 CMProperty[] newList;
	     int indexe, indexn;
	     boolean  found = false;
	    
	     // Properties are matched by identity (isSame), not by name. A property that is not found
	     // returns without touching the transaction.
	     for (indexe = 0; indexe < this.properties.length; indexe++)
	     {
	    	 if (this.properties[indexe].isSame(property))
	    	 {
	    		 found = true;
	    		 break;
	    	 }
	     }
	     if (!found) return;  //Property is not in this instance object
	    
	     setTransactionId();
	     
		try{property.setContainer(null);}
		catch(CMObjectExistsException e)
		{throw new RuntimeException(e.getMessage());}
		
		//Removing the last property from object
		if (this.properties.length == 1)
		{
			this.properties = null;
			return;
		}
	     
	    // Example: [a,b,c] removing b. a goes to slot 0; at b, indexn steps back so slot 1 is
	    // reused; c lands in slot 1. The result is [a,c].
	    newList = new CMProperty[this.properties.length - 1];
	    indexn = 0; indexe = 0;
	    
	    //shift data into new object
	    while(indexn < newList.length)
	    {
	    	if (!this.properties[indexe].isSame(property))
	    		newList[indexn] = this.properties[indexe];
	    	else indexn--;
	    	indexn++; indexe++;
	    }
	     
	    this.properties = newList;
	}

	//Inserts a new property in the specified position to the current CMInstance object.
	// @param property The property to be added to the CMInstance.
	// @param index The position in which this property will be inserted.
	void insertProperty(CMProperty property , int index)
			throws CMTransactionConflictException, CMObjectExistsException
	{
		CMProperty[] newList;
		
		if (property == null)
			throw new IllegalArgumentException("Unable to insert property at " + index + " CMInstance.addProperty: property is null");
		
		if(getProperty(property.getName()) != null)
			throw new CMObjectExistsException("Instance already has a property called \""+property.getName()+"\"");

		if(index < 0)
			throw new IllegalArgumentException("Unable to insert property at " + index);

		// Example with 3 properties and index 1: slot 0 is copied, the new property goes to slot
		// 1, and the old slots 1..2 move to 2..3. When the array is null, the index is ignored.
		setTransactionId();
		// An index past the end appends the property.
		if(this.properties == null)
		{
			newList = new CMProperty[1];
			newList[0] = property;
		}
		else
			if (index >= this.properties.length) 
			{
				newList = new CMProperty[properties.length + 1];
				System.arraycopy(this.properties , 0 , newList , 0 , properties.length);
				newList[properties.length] = property;
			}
			else
			{
				newList = new CMProperty[this.properties.length + 1];
				System.arraycopy(this.properties , 0 , newList , 0 , index);
				newList[index] = property;
				System.arraycopy(this.properties , index , newList , index + 1 , this.properties.length - index);
			}

		property.setContainer(this);
		this.properties = newList;

	}

	/**
	 * Removes the specified property from the instance data object.
	 * @param property The name of the property to be deleted from the instance.
	 * @see CMInstance#insertProperty
	 * @see CMInstance#addProperty
	 * @see CMProperty#getName
	 */
	void removeProperty(String property)throws CMTransactionConflictException
	{
		CMProperty prop = getProperty(property);
		if(prop != null)
			removeProperty(prop);
	}
	
	/**
	 * Sets the data of the specified property inside the instance object
	 * from its String representation.
	 * <p>
	 * You can use the {@link CMInstance#set(String, Object)
	 * CMInstance.set} method instead if the data type of the input value is not String.
	 * @param propertyName The name of the property whose data needs to be updated.
	 * @param value The new String representation of such property value.
	 * @throws CMObjectNotFoundException If the property does not exist.
	 * @see CMProperty#getName
	 * @see CMProperty#getType
	 * @see CMInstance#getProperties
	 * @see CMInstance#getProperty
	 * @see CMInstance#getPropertyAt
	 */
	void set(String propertyName, String value)
			throws CMObjectNotFoundException, CMBadTypeException, CMTransactionConflictException
	{
		// A missing name throws instead of creating the property. Type conversion is left to
		// CMProperty.set.
		CMProperty property = getProperty(propertyName);
		if(property == null)
			throw new CMObjectNotFoundException("Property \""+propertyName+"\" does not exist");
		property.set(value);
	}

	/**
	 * Sets the data of the specified property inside the instance object.
	 * <p>
	 * Use this method instead of 
	 * <i>{@link CMInstance#set(String, String) CMInstance.set}</i>
	 * if data type of the input value is not String.
	 * @param propertyName The name of the property whose data needs to be updated.
	 * @param value The new value of such property.
	 * @throws CMObjectNotFoundException If the property does not exist.
	 * @see CMProperty#getName
	 * @see CMProperty#getType
	 * @see CMInstance#getProperties
	 * @see CMInstance#getProperty
	 * @see CMInstance#getPropertyAt
	 */
	void set(String propertyName, Object value)
			throws CMObjectNotFoundException, CMBadTypeException, CMTransactionConflictException
	{
		CMProperty property = getProperty(propertyName);
		if(property == null)
			throw new CMObjectNotFoundException("Property \""+propertyName+"\" does not exist");
		property.set(value);
	}
	
	/**
	 * Retrieves the unique identifier of the instance,
	 * stored in its "id" property.
	 * @return The ID of the instance, or null if there is no "id" property.
	 */
	public String getId()
	{
		// The "id" value is cast to String, so an "id" property holding another type throws
		// ClassCastException.
		CMProperty prop = getProperty("id");	//Default property name
		if(prop != null)
			return (String)prop.getValue().get();
		else
			return null;
	}
	
	/**
	 * Retrieves the class name of the instance from its ID.
	 * @return The class name of the instance.
	 */
	public String getClassName()
	{
		String id = getId();
		if(id == null)
			return null;
		return getClassNameFromId(id);
	}
	
	/**
	 * Retrieves the class name of an instance given its ID,
	 * that is the part of the ID before the first ':'.
	 * @return The class name of the instance, or null if the ID has no ':'.
	 */
	public static String getClassNameFromId(String id)
	{
		if(id == null)
			return null;
		
		// Example: "Disk:42" gives "Disk", ":7" gives "", and "Disk" with no colon gives null.
		int idx = id.indexOf(':');
		if(idx == -1)
			return null;
		
		return id.substring(0, idx);
	}
	
	/**
	 * Compares every property in this instance with another
	 * instance to determine if they are equal.
	 * @param instance The CMInstance with which to compare.
	 * @return <tt>true</tt> if the instances are equal, the
	 * <tt>false</tt> otherwise.
	 */
	
	public boolean equals(CMInstance instance)
	{
		// This overloads rather than overrides Object.equals, so collections and equals(Object)
		// calls still compare by reference. Properties are matched by name, so their order does
		// not matter.
		if(properties == null && instance.properties == null)
			return true;
		if(properties == null || instance.properties == null)
			return false;
		if(properties.length != instance.properties.length)
			return false;
			
		for(int ctr=0; ctr<properties.length; ctr++)
		{
			CMProperty prop1 = properties[ctr];
			CMProperty prop2 = instance.getProperty(prop1.name);
			
			if(prop1.equals(prop2) == false)
				return false;
		}
		
		return true;
	}
	
	public void serializeOut(CMMOFWriter writer)throws IOException
	{serializeOut(writer, false);}
	
	/**
	 * The class name appears in the header only when forceInstance is false and the table has a
	 * name. CMProperty.serializeOut gets true exactly when the header carries no class name.
	 * Properties whose value is not set are skipped.
	 */
	public void serializeOut(CMMOFWriter writer, boolean forceInstance)throws IOException
	{
		if(forceInstance == false && table != null && table.getName() != null)
			writer.println("instance of "+table.getName()+" {");
		else
			writer.println("instance {");
		if(properties != null)
			for(int ctr=0; ctr<properties.length; ctr++)
			{
				if(properties[ctr].value.set)
				{
					writer.print(" ");
					if(forceInstance == false && table != null && table.getName() != null)
						properties[ctr].serializeOut(writer, false);
					else
						properties[ctr].serializeOut(writer, true);
				}
			}
		writer.println("};");
		// Writers may wrap a buffer, as in toString, so this flush is what pushes the text out to
		// the target.
		writer.flush();
	}
	
	public String toString()
	{
		StringWriter sw = new StringWriter();
		CMMOFWriter writer = new CMMOFWriter(new BufferedWriter(sw));
		try
		{serializeOut(writer, null);}
		catch(Exception e)
		{return "Error while converting to String: "+e.getMessage();}
		sw.flush();
		return sw.toString();
	}
	
	public void serializeOut(CMMOFWriter writer, String className)throws IOException
	{
		if(className != null)
			writer.println("instance of "+className+" {");
		else if(table != null && table.getName() != null)
			writer.println("instance of "+table.getName()+" {");
		else
			writer.println("instance {");
		if(properties != null)
			for(int ctr=0; ctr<properties.length; ctr++)
			{
				if(properties[ctr].value.set)
				{
					if(className == null && (table == null || table.getName() == null))
						properties[ctr].serializeOut(writer, true);
					else
						properties[ctr].serializeOut(writer, false);
				}
			}
		writer.println("};");
		writer.flush();
	}
	
	//Unserializes a single instance in MOF format into this instance
	void unserializeIn(CMMOFReader reader)
			throws IOException,CMBadSyntaxException,CMTransactionConflictException
	{
		unserializeIn(reader, null, null, this);
	}
	
	//Unserializes a single instance in MOF format into a table
	static CMInstance unserializeIn(CMMOFReader reader, CMContext context, CMInstanceTable instTable)
			throws IOException,CMBadSyntaxException,CMTransactionConflictException
	{
		return unserializeIn(reader, context, instTable, null);
	}
	
	//Unserializes a single instance in MOF format
	//If a context is specified, the 'of' clause selects the instance table
	//If an existing instance is specified, the properties are read into it
	static CMInstance unserializeIn(CMMOFReader reader, CMContext context, CMInstanceTable instTable, CMInstance existInst)
			throws IOException,CMBadSyntaxException,CMTransactionConflictException
	{
		// Three modes: into an existing instance, into a table (instTable, or the table named by
		// 'of' when a context is given), or a new detached instance.
		CMInstance newInstance = null;
		
		reader.skipWhitespace();
		// A successful startsWith consumes the matched text, which lets "of " be tested next. The
		// keyword must be followed by a space.
		if(!reader.startsWith("instance "))
			throw new CMBadSyntaxException("Missing \"instance\" keyword");
		
		CMInstanceTable table = instTable;
		StringBuffer className = new StringBuffer(80);
		if(reader.startsWith("of "))
		{
			reader.skipWhitespace();
			// The class name ends at whitespace or '{'.
			if(!reader.readToken(className, CMMOFReader.WHITESPACE_STR+"{", "};"))
				throw new CMBadSyntaxException("Syntax error in instance, '{' expected");
			if(context != null)
			{
				try{
					table = context.getInstanceTable(className.toString(), false, false);
				}
				catch(CMException e){throw new RuntimeException("CMException during getInstancetable: "+e.getMessage());}
				catch(InterruptedException e){throw new RuntimeException("Unexpected exception "+e.getMessage());}
				catch(CMObjectNotFoundException e){throw new RuntimeException("Unexpected exception "+e.getMessage());}
				catch(CMObjectExistsException e){throw new RuntimeException("Unexpected exception "+e.getMessage());}
				catch(CMUnsetQueryVariableException e){throw new RuntimeException("Unexpected exception "+e.getMessage());}
				if(table == null)
					throw new CMBadSyntaxException("Cannot have an instance of unknown class or instance table: "+className.toString());
			}
			else if(table == null && existInst == null)
				CMLog.getDefault().writemsg("cmom.instance", CMLog.ERROR, "The 'of' clause is specified but no into table is specified.");
		}
		
		if(!reader.skipThrough('{', "};"))
			throw new CMBadSyntaxException("Syntax error in instance, '{' expected");
		
		if(existInst != null)
			newInstance = existInst;
		else if(table != null)
			newInstance = table.addInstance();
		else
			newInstance = new CMInstance();
		
		// The loop ends only on '}' or an exception.
		do{
			reader.skipWhitespace();
			if(reader.startsWith("}"))
			{
				// The ';' after '}' is optional.
				reader.startsWith(";");
				return newInstance;
			}
			
			if(reader.startsWith("//"))
			{
				reader.skipThrough('\n', "");
				continue;
			}
			
			CMProperty prop;
			// In table or existing-instance mode, properties are read against the instance's
			// current properties and not added here. Only detached mode adds them, and a duplicate
			// name becomes a syntax error.
			if(table == null && existInst == null)
				prop = CMProperty.unserializeIn(reader, true, null);
			else
				prop = CMProperty.unserializeIn(reader, false, newInstance.getProperties());
			
			if(table == null && existInst == null)
				try{newInstance.addProperty(prop);}
				catch(CMObjectExistsException e){throw new CMBadSyntaxException(e.getMessage());}
		} while(true);
	}
	
        //
        // Build one SQL update statement for each property of the given
        // instance whose value differs from the same property in this instance.
        //
        Vector generateOpList(CMInstance modifiedInst) throws CMObjectNotFoundException
        {
            // One update per property whose value differs. A property missing from this instance
            // throws. The table must be set, and the modified instance must have an "id". Example:
            // update Disk set size = <value> where id = <id>.
            Vector vector = new Vector();
            
            for(Enumeration e = modifiedInst.getProperties(); e.hasMoreElements();)
            {
            	CMProperty prop = (CMProperty)e.nextElement();
            	CMProperty oldProp = this.getProperty(prop.getName());
            	if(oldProp == null)
            		throw new CMObjectNotFoundException(prop.getName()+" not found in original instance.");
            	if(oldProp.equals(prop))
            		continue;
            		
                // Values are written quoted and escaped, as the statement parser reads them back.
                String sql = "update " + table.getName() + " set " +
                             prop.getName() + " = ";
                sql = sql + prop.getValue().toSerializeString();
                sql += " where id = " + modifiedInst.getProperty("id").getValue().toSerializeString();
                CMLog.getDefault().writemsg("cmom.instance", CMLog.TRACE, "CMInstance update: " + sql);
                vector.addElement(sql);
            } // for
            
            return vector;
         } // generateOpList    


	//Return a SQL "insert into" statement to add the instance.
        String SQLize()
        {
            // Properties whose get() is null are left out. Example: a=1, b unset, c=2 gives
            // "insert into T (a, c) values (1, 2)" in serialized form. If nothing is set, the
            // result is "() values ()".
            String sql, names, vals;
            int nameIdx = 0;
            CMProperty prop;
            
            // insert into tablename
            sql = "insert into " + table.getName() + " ";
            
            // (name1, name2) values (value1, value2)
            names = "("; vals = "(";
            
            for(Enumeration p = this.getProperties(); p.hasMoreElements();)
            {
                prop = (CMProperty)p.nextElement();
                if(prop.get() == null)
                    continue;
                    
                // A comma goes before every column after the first.
                if(nameIdx++ >= 1)
                {
                	names += ", ";
                	vals += ", ";
                }
                  
                names += prop.getName();
                vals += prop.getValue().toSerializeString();
            } // for properties
                        
            names += ")";
            vals += ")";
            sql = sql + names + " values " + vals;
            CMLog.getDefault().writemsg("cmom.instance", CMLog.TRACE, "CMInstance SQLized = " + sql);
            return sql;
        } // SQLize
}
