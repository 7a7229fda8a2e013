package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
  * A CMProperty is a class that blends a CMValue instance and the composite
  * pieces of a Property: Type, Name and Qualifiers.
  */
public class CMProperty {
   String name;
   CMValue value;
   Vector qualifiers;
   Object container;        // the object (e.g. a CMInstance) that holds the property

   /**
     * Create a new CMProperty instance.
     *
     * @param name the name of the property.
     * @param value the CMValue object of the new property.
     * @exception IllegalArgumentException if the argument is null
     * @exception CMObjectExistsException if the value already belongs to
     *    another property
     */
   CMProperty(String name, CMValue value) 
         throws CMObjectExistsException 
   {
      if (name == null || value == null) {
         throw new IllegalArgumentException
            ("Unable to construct CMProperty : Argument(s) is null!");
      }
      this.name = name;
      this.value = value;
      // Registering this property on the value first means a value already owned by another
      // property fails here, before any field is assigned.
      this.value.setProperty(this);
      this.qualifiers = null;
      this.container = null;
   }

   CMProperty(CMProperty prop) {
      this.name = prop.name;
      // The value is deep-copied so the copy can own it; sharing prop.value would fail
      // setProperty, since that value already belongs to prop.
      this.value = new CMValue(prop.value);
      try {
         // The fresh CMValue has no owner yet, so CMObjectExistsException cannot arise here and is
         // rethrown unchecked.
         this.value.setProperty(this);
      }
      catch(CMObjectExistsException e) {
         // should never happen
         throw new RuntimeException(e.getMessage());
      }
      if(prop.qualifiers == null)
         this.qualifiers = null;
      else
         this.qualifiers = (Vector)prop.qualifiers.clone();
      // The copy starts uncontained, so it can be put into a different object than the original
      // without tripping setContainer.
      this.container = null;
   }

   /**
     * Returns the name of the given property.
     *
     * @return The string name of the property.
     */
   public String getName() {
      return(this.name);
   }

   /**
     * This is called to set the CMInstance of this property.
     *
     * @param container an Object that contains this property.
     * @exception CMObjectExistsException if this property is already contained
     *    within another object.
     */
   void setContainer(Object container) throws CMObjectExistsException {
      // Re-setting the same container and clearing with null both pass; only a move to a second
      // container is refused.
      if(this.container != null && container != null
            && this.container != container) {
         throw new CMObjectExistsException
                ("Cannot put property inside multiple objects");
      }
      this.container = container;
   }


   /**
    * Determine if the value is already set for this property or not
    * 
    * @return true if set; false if not set
    */
   public boolean isValueSet() {
      return value.isSet();
   }
   
   
   /**
     * Gets the value object of the property.
     */
   public CMValue getValue() {
      return(this.value);
   }

   /**
     * Gets the value type of the property.
     */
   public CMType getType() {
      return(this.value.type);
   }

   /**
    * Sets the value type of the property as well as the underlying value
    * 
    * @param type the type to set
    */
   public void setType(CMType type) {
      this.value.setType(type);
   }
   
   
   /**
     * Set the value object of this property to the new value.
     *
     * This is internal and should not be used by user code.
     *
     * @param newValue A CMValue reference.
     */
   void setValue(CMValue newValue) 
         throws CMObjectExistsException, CMTransactionConflictException {
      this.value = newValue;
      // This throws if newValue already belongs to another property, but by then this.value has
      // already been replaced.
      this.value.setProperty(this);            // need to add this property
      // After the value swap, an enclosing CMInstance's transaction id is set, which may raise a
      // conflict.
      setTransactionId();
   }
 
   /**
     * Gets the Object data of the property no matter what the type.
     *
     * @return an Object holding the value of this property.
     */
   public Object get() {
      return(this.value.get());
   }
   
   /**
    * Set the value of this property from a string.
    *
    * @param s the string presentation of the value
    * @exception CMBadTypeException if the CMType is not supported
    * @exception CMTransactionConflictException if transactions are used and
    *    this property is associated with an object's (class or instance)
    *    transaction and does not match
    */
   void set(String s) 
         throws CMBadTypeException, CMTransactionConflictException 
   {
      this.value.set(s);
   }   
 
   /**
     * Sets the value of the property no matter what type using an Object.
     *
     * @param data the Object holding the value for this property.
     * @exception CMBadTypeException if the Object type does not match
     *    the type of this property
     * @exception CMTransactionConflictException if transactions are used and
     *    this property is associated with an object's (class or instance)
     *    transaction and does not match
     */
   void set(Object data) 
         throws CMBadTypeException, CMTransactionConflictException 
   {
      this.value.set(data);
   }

   /**
    * Determine if this property is the same definition as the property passed
    * in.  This compares name and type.
    */
   boolean isSame(CMProperty prop2) {
      if(prop2 == null)
         return(false);
      if(!this.name.equals(prop2.name))
         return(false);
      // Only the types are compared here; the values themselves are left to equals.
      if(!this.value.type.equals(prop2.value.type))
         return(false);
      return(true);
   }


   /**
     * Compares two properties.
     *
     * @param prop2 the CMProperty to compare against.
     * @return boolean value: false if prop2 is null, the names or types
     *    differ, or the values cannot be compared.  true if this and the
     *    passed in parameter are the same type and name and the values
     *    are equal.
     */
   boolean equals(CMProperty prop2) {
      // check for incompatible properties
      if(prop2 == null) {
         return(false);
      } 
      if(isSame(prop2) == false) {
         return(false);
      }
      // compare values
      int val = 0;
      try {
         val = this.value.compare(prop2.value);
      }
      catch(CMBadTypeException e) {
         // Values that cannot be compared count as unequal instead of raising an error.
         return (false);
      }
      // return(true) if the comparison excluded differences
      return(val == 0);
   }
  

   /**
     * Are the properties comparable?
     * 
     * @param prop2 the property to compare to
     * 
     * @return true if they are comparable; else false
     */
   public boolean isComparable(CMProperty prop2) {
      if (prop2 == null) { 
         return false; 
      } 
      return this.value.isComparable(prop2.value);
   }
   
   boolean isAssignable(CMProperty prop2) {
      if (prop2 == null) {
         return false;
      }
      return this.value.isAssignable(prop2.value);
   }
   
   //-----------------------------------------------------------------------
   //          interface between instances
   //-----------------------------------------------------------------------
   void setTransactionId() throws CMTransactionConflictException {
      // Only a CMInstance container takes part in transactions; any other container, or none, is
      // ignored.
      if(container != null && container instanceof CMInstance) {
         ((CMInstance)container).setTransactionId();
      }
   }

   /**
    * Return the named qualifier.  Null is returned if the qualifier could not
    * be found.
    *
    * @param qualName the name of the qualifier
    * @exception IllegalArgumentException if qualName is null
    */
   public CMQualifier getQualifier(String qualName) {
      if (qualName == null) {
         throw new IllegalArgumentException("null name");
      }
      if (this.qualifiers == null) {  // no qualifiers
         return null;
      }
      CMQualifier q;
      Enumeration e = this.qualifiers.elements();
      while (e.hasMoreElements()) {
         q = (CMQualifier)e.nextElement();
         // The name match is case-sensitive, and the first match wins if duplicates were added.
         if (q.name.equals(qualName)) {
            return q;
         }
      }
      return null;
   }

   /**
    * Get the named qualifier's value
    * 
    * @param qualName the name of the qualifier
    * @return an Object holding the value of the qualifier
    * @exception IllegalArgumentException if name is null or the named
    *    qualifier could not be found
    */
   public Object getQualifierValue(String qualName)
         throws IllegalArgumentException 
   {
      if (qualName == null) {
         throw new IllegalArgumentException("null name");   
      }
      CMQualifier qual = getQualifier(qualName);
      if (qual == null) {
         throw new IllegalArgumentException("\"" + qualName 
               + "\" is not a valid qualifier");
      }
      return qual.getValue().get();
   }
   
   
   /**
     * Returns an Enumeration of CMQualifier objects.
     *
     * @return an enumeration containing CMQualifier objects.
     */
   public Enumeration getQualifiers() { 
      // Asking for the qualifiers creates the list, so afterwards qualifiers is never null.
      if(this.qualifiers == null)
         this.qualifiers = new Vector();
      return(this.qualifiers.elements());
   }

   /**
    * Add the qualifier (no duplication check is done)
    */
   void addQualifier(CMQualifier qualifier) {
      if(this.qualifiers == null)
         this.qualifiers = new Vector();
      this.qualifiers.addElement(qualifier);
   }

   /**
     * Remove the given qualifier; does nothing if the specified qualifier
     * is not found
     *
     * @param name the name of the qualifier to be removed
     */
   void removeQualifier(String name) {
      CMQualifier qualifier = getQualifier(name);
      if (qualifier != null) {
         // The element that getQualifier found is removed, so with duplicate names only the first
         // one goes.
         this.qualifiers.removeElement(qualifier);
      }
   }

   /**
    * Return the corresponding "Values" qualifier value by looking up the
    * valueMap qualifier value.
    */
   String valueMap(String key) throws CMException {
      CMQualifier mapQualifier, valuesQualifier;
      mapQualifier = getQualifier("ValueMap");
      valuesQualifier = getQualifier("Values");
      if (mapQualifier == null) {
         throw new CMException("Property '" + name + "' has no "
               + "'values' qualifier");
      }
      if (valuesQualifier == null) {
         throw new CMException("Property '" + name + "' has no "
               + "'values' qualifier");
      }
      CMValue mapValue = mapQualifier.getValue();
      CMValue valuesValue = valuesQualifier.getValue();
      // Both qualifiers have to hold String arrays; any other value type causes a
      // ClassCastException.
      String[] mapKeys = (String[])mapValue.get();
      String[] mapValues = (String[])valuesValue.get();
      int max = mapKeys.length;
      int maxValue = mapValues.length;
      // The two arrays run in parallel, so mapKeys[i] maps to mapValues[i]; a length mismatch or
      // empty arrays are rejected. Example: ValueMap {"1","2"} with Values {"Up","Down"} maps "2"
      // to "Down".
      if (max != maxValue || max == 0 || maxValue == 0) {
         throw new CMException("'ValueMap' entries (" +  max + "). "
               + "'Values' entries (" +  maxValue + ")");
      }
      for (int i = 0;  i < maxValue;  i++) {
         if (mapKeys[i].equals(key)) {
            return mapValues[i];
         }
      }
      // A key that is not present returns null rather than an exception.
      return null;
   }

   /**
     * Converts this CMProperty to a string.
     *
     * @return a string representation of this object.
     */
   public String toString() {
      StringWriter writer = new StringWriter();
      CMMOFWriter mof_writer = new CMMOFWriter(new BufferedWriter(writer));
      try {
         serializeOut(mof_writer, false);
      }
      catch (Exception e) {
         return "Error while converting to String: " + e.getMessage();
      }
      // Flushing the StringWriter alone does not push out the text the BufferedWriter is holding,
      // so the output depends on serializeOut or CMMOFWriter flushing it.
      writer.flush();
      return writer.toString();  
   }
 
   /**
    * Serialize the contents into the specified BufferedWriter in MOF syntax.
    *
    * A note about the includeType parameter:  This call is used both for
    * writing out properties in a class or instance.  The difference is, in
    * a class, the property declaration should include the basic datatype,
    * for example "string Records".  However, in an instance, the property's
    * type is already specified in the class, so only the property name
    * need be written (for example, "Records").  The includeType parameter 
    * addresses this distinction.
    *
    * @param writer the BufferedWriter object to serialize to
    * @param includeType if true, the type information is included; else not
    */
   void serializeOut(CMMOFWriter writer, boolean includeType) throws IOException {
      if(this.qualifiers != null && this.qualifiers.size() > 0) {
         writer.print("    ");
         CMQualifier.serializeListOut(writer, qualifiers.elements());
         writer.println();
      }
      writer.print(" ");
      if (includeType) {
         writer.print(this.value.type.toString() + " ");
      }
      writer.print(this.name);
      // An unset value is written as a bare declaration with no "= ...".
      if (this.value.set) {
         writer.println(" = " + this.value.toSerializeString() + ";");
      }
      else {
         writer.println(";");
      }
   }


   /**
    * Unserialize a Property from the CMMOFReader stream and return the 
    * CMProperty instance.   
    *
    * @param reader the MOF filtered reader to unserialize from
    * @param hasType true if the serialized string should contain a CMType
    * @param tableProperties enumeration of CMProperty objects which describe
    *    the property types for this property
    * @return return the unserialized CMProperty that was just read
    * @exception IOException if an I/O error occurred
    * @exception IllegalArgumentException if there was an error parsing the
    *    serialized data
    * @exception CMBadSyntaxException if the serialized data is not syntacticly
    *     valid; the MOF file is incorrect
    */
   static CMProperty unserializeIn(CMMOFReader reader, 
                                   boolean hasType, 
                                   Enumeration tableProperties)
         throws IOException, CMBadSyntaxException, CMTransactionConflictException {
      CMProperty property = null;
      CMType type = null;
      reader.skipWhitespace();
      if(hasType) {
         type = CMType.unserializeIn(reader);
      }
      reader.skipWhitespace();
      StringBuffer nameBuf = new StringBuffer(80);
      // The name ends at whitespace, ';' or '='; characters inside "{}" are not treated as
      // delimiters.
      if(!reader.readToken(nameBuf, CMMOFReader.WHITESPACE_STR + ";=", "{}")) {
         throw new CMBadSyntaxException("Syntax error in property name: " + nameBuf.toString());
      }
      CMValue value = null;
      String name = nameBuf.toString();
      if(type == null) {
         while(tableProperties.hasMoreElements()) {
            property = (CMProperty)tableProperties.nextElement();
            if(property.name.equals(name)) {
               // When there is no type, the table property's existing CMValue object is reused,
               // not copied. Later value.set calls change that shared object, and the table
               // property itself is returned.
               value = property.value;
               break;
            }
         }
         if(value == null) {
            throw new CMBadSyntaxException("Unable to find type for property " + name);
         }
      } else {
         // A serialized type always produces a new standalone CMValue and a new CMProperty.
         value = new CMValue(type);
      }
      reader.skipWhitespace();
      // startsWith consumes the ';', so this branch returns without calling skipThrough.
      if(reader.startsWith(";")) {
         // no value
         if(property == null) {
            try {
               property = new CMProperty(name, value);
            } catch(CMObjectExistsException e) {
               throw new RuntimeException(e.getMessage());
            }
         }
         return(property);
      } else if(reader.startsWith("=")) {
         reader.skipWhitespace();
         // an embedded instance table
         if(value.type.type == CMType.INSTANCE_TABLE) {
            boolean oldStyle = false;
            if(reader.startsWith("\"")) {
               oldStyle = true;
               reader.skipWhitespace();
            }
            CMInstanceTable instanceTable;
            instanceTable = CMInstanceTable.unserializeIn
                  (reader, null);
            reader.skipWhitespace();
            // The mark allows a reset, so the instance parser reads its own "instance " keyword; 9
            // is that keyword's length.
            reader.mark(9);
            while(reader.startsWith("instance ")) {
               reader.reset();
               CMInstance.unserializeIn
                     (reader, null, instanceTable);
               reader.skipWhitespace();
            }
            reader.skipWhitespace();
            if(oldStyle && !reader.startsWith("\"")) {
               throw new CMBadSyntaxException("Syntax error in property value for (" + name + "), '\"' expected");
            }
            try {
               value.set(instanceTable);
            } catch(CMTransactionConflictException e) {
               throw new RuntimeException(e.getMessage());
            }
         } else {
            // handle all non-instance types
            nameBuf.setLength(0);
            if(!reader.readToken(nameBuf, CMMOFReader.WHITESPACE_STR + ";", 
                  "{}")) {
               throw new CMBadSyntaxException
                     ("Syntax error in property value for (" + name + "), ';' expected");
            }
            try {
               // A NumberFormatException is rethrown with the property name added, so the caller
               // knows which property failed.
               value.setSerialized(nameBuf.toString());
            } catch(NumberFormatException e) {
               throw new NumberFormatException(
                     "Failed to set value for property (" + name + ").  " +
                     "Exception : " + e.getMessage());
            } catch(CMTransactionConflictException e) {
               throw new RuntimeException(e.getMessage());
            }
         }
      } else {
         throw new CMBadSyntaxException("Syntax error in property (" + name + "), '=' expected");
      }
      // A value must be followed by ';', skipping over any "{}" groups in between.
      if(!reader.skipThrough(';', "{}")) {
         throw new CMBadSyntaxException("Syntax error in property for (" + name + "), ';' expected");
      }
      if(property == null) {
         try {
            property = new CMProperty(name, value);
         } catch(CMObjectExistsException e) {
            throw new RuntimeException(e.getMessage());
         }
      }
      return(property);
   }

}
