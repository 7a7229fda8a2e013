/*
 * Models one Composite Model parameter type as an int code plus, for class references and class
 * instances, a class name. A type is built from its text form, either by the public constructor or
 * by unserializeIn reading MOF text, and toString and serializeOut write the same form back, so
 * "Node ref" parses to CLASS_REF with class name "Node" and prints as "Node ref" again. equals,
 * isComparable and isAssignable group the codes into numeric and string-like families for type
 * checks. getTypeJavaClass maps each code to a Java wrapper class, loaded once and cached in
 * static fields.
 */
package com.hp.cmomc;

import java.io.IOException;

/**
 * holds OpenView Composite Model Framework parameter types
 *
 * <p>The following types are defined:
 * <ul>
 * 	<li>Invalid</li>
 * 	<li>String</li>
 * 	<li>Boolean</li>
 * 	<li>StringArray</li>
 * 	<li>Int32</li>
 * 	<li>UInt32</li>
 * 	<li>Int64</li>
 * 	<li>UInt64</li>
 * 	<li>Float32</li>
 * 	<li>Float64</li>
 * 	<li>Float128</li>
 * 	<li>Datetime</li>
 * 	<li>ClassReference</li>
 * 	<li>ClassInstance</li>
 * 	<li>InstanceTable</li>
 * 	<li>Void</li>
 * </ul></p>
 * 
 * 
 * @see			CMAttribute
 */
public final class CMType
{
    /**
     * One of the int codes below; the public constructor sets it from typeOf and throws rather
     * than keep -1.
     */
    int type;
    /**
     * Set only for CLASS_REF and CLASS_INST, otherwise null; equals and toString read it only for
     * those two codes.
     */
    String class_name;
    
    public static final int INVALID = 0;
    public static final String INVALID_STR = "invalid";
    public static final int BOOLEAN = 1;
    public static final String BOOLEAN_STR = "boolean";
    public static final int STRING = 2;
    public static final String STRING_STR = "string";
    // String array is only for command parameters
    public static final int STRING_ARRAY = 3;
    public static final String STRING_ARRAY_STR = "string[]";
    public static final int INT32 = 4;
    public static final String INT32_STR = "int32";
    public static final int UINT32 = 5;
    public static final String UINT32_STR = "uint32";
    public static final int INT64 = 6;
    public static final String INT64_STR = "int64";
    public static final int UINT64 = 7;
    public static final String UINT64_STR = "uint64";
    public static final int FLOAT32 = 8;
    public static final String FLOAT32_STR = "float32";
    public static final int FLOAT64 = 9;
    public static final String FLOAT64_STR = "float64";
    public static final int FLOAT128 = 10;
    public static final String FLOAT128_STR = "float128";
    public static final int DATETIME = 11;
    public static final String DATETIME_STR = "datetime";
    public static final int CLASS_REF = 12;
    private static final String CLASS_REF_SUFFIX = "ref";
    public static final int CLASS_INST = 13;
    private static final String CLASS_INST_SUFFIX = "obj";
    public static final int INSTANCE_TABLE = 14;
    public static final String INSTANCE_TABLE_STR = "insttable";
    public static final int VOID = 15;
    public static final String VOID_STR = "void";

    /**
     * Wrapper classes cached by classOf, each loaded on first request and reused afterwards.
     */
    static Class booleanClass;
    static Class stringClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class stringArrayClass;
    static Class objectClass;

    private CMType()
    {
    }

    /**
     * Maps a type string to its code by trying each exact name first, then the "ref" and "obj"
     * suffixes, so any string ending in those is taken as a class type; for example "Node ref"
     * yields CLASS_REF. Returns -1 for unmatched text, which the constructor turns into an
     * exception, and a null argument throws NullPointerException at the first equals call.
     */
    static int typeOf(String typestring)
    {
	if (typestring.equals(STRING_STR))
	    return STRING;
	else if (typestring.equals(BOOLEAN_STR))
	    return BOOLEAN;
	else if (typestring.equals(INT32_STR))
	    return INT32;
	else if (typestring.equals(UINT32_STR))
	    return UINT32;
	else if (typestring.equals(INT64_STR))
	    return INT64;
	else if (typestring.equals(UINT64_STR))
	    return UINT64;
	else if (typestring.equals(FLOAT32_STR))
	    return FLOAT32;
	else if (typestring.equals(FLOAT64_STR))
	    return FLOAT64;
	else if (typestring.equals(FLOAT128_STR))
	    return FLOAT128;
	else if (typestring.equals(DATETIME_STR))
	    return DATETIME;
	else if (typestring.equals(STRING_ARRAY_STR))
	    return STRING_ARRAY;
	else if (typestring.endsWith(CLASS_REF_SUFFIX))
	    return CLASS_REF;
	else if (typestring.endsWith(CLASS_INST_SUFFIX))
	    return CLASS_INST;
	else if (typestring.equals(INSTANCE_TABLE_STR))
	    return INSTANCE_TABLE;
	else if (typestring.equals(INVALID_STR))
	    return INVALID;
	else if (typestring.equals(VOID_STR))
	    return VOID;
	else
	    return -1;
    }

    /**
     * Returns the Java wrapper for a code: STRING, CLASS_REF and DATETIME share String, UINT32 and
     * both 64-bit codes share Long, FLOAT64 and FLOAT128 share Double, and every other code,
     * including CLASS_INST, INSTANCE_TABLE, VOID and INVALID, falls to Object.
     */
    private static Class classOf(int type)
    {
	switch (type)
	{
	case STRING:
	case CMType.CLASS_REF:
	case CMType.DATETIME:
	    if (stringClass == null)
		stringClass = loadClass("java.lang.String");
	    return stringClass;
	case BOOLEAN:
	    if (booleanClass == null)
		booleanClass = loadClass("java.lang.Boolean");
	    return booleanClass;
	case STRING_ARRAY:
	    if (stringArrayClass == null)
		stringArrayClass = loadClass("[Ljava.lang.String;");
	    return stringArrayClass;
	case INT32:
	    if (integerClass == null)
		integerClass = loadClass("java.lang.Integer");
	    return integerClass;
	// UINT32 values above Integer.MAX_VALUE do not fit an int, so it is grouped with the 64-bit
	// codes.
	case UINT32:
	case INT64:
	case UINT64:
	    if (longClass == null)
		longClass = loadClass("java.lang.Long");
	    return longClass;
	case FLOAT32:
	    if (floatClass == null)
		floatClass = loadClass("java.lang.Float");
	    return floatClass;
	case FLOAT64:
	case FLOAT128:
	    if (doubleClass == null)
		doubleClass = loadClass("java.lang.Double");
	    return doubleClass;
	default:
	    if (objectClass == null)
		objectClass = loadClass("java.lang.Object");
	    return objectClass;

	}
    }

    /**
     * Parses a type string into its code and, for class types, its class name; unknown text throws
     * IllegalArgumentException. Example: "Node ref" has trimmed length 8, not below the minimum of
     * 4, and lastIndexOf("ref") is 5, so the class name is substring(0, 4) = "Node", dropping the
     * separating space.
     */
    public CMType(String typestring)
    {
	type = typeOf(typestring);
	if (type == -1)
	    throw new IllegalArgumentException(
		"Cannot create type for \"" + typestring + "\"");
	if (type == CLASS_REF)
	{
	    // Rejects strings too short to hold at least one character before the suffix, such as
	    // "ref" alone.
	    if (typestring.trim().length() < CLASS_REF_SUFFIX.length() + 1)
		throw new IllegalArgumentException(
		    "Cannot create type for \"" + typestring + "\"");
	    class_name = typestring.substring(
		0, typestring.lastIndexOf(CLASS_REF_SUFFIX) - 1);
	}
	else
	{
	    if (type == CLASS_INST)
	    {
		if (typestring.trim().length() < CLASS_INST_SUFFIX.length() + 1)
		throw new IllegalArgumentException(
		    "Cannot create type for \"" + typestring + "\"");
	    class_name = typestring.substring(
		0, typestring.lastIndexOf(CLASS_INST_SUFFIX) - 1);

	    }
	}
    }

    /**
     * Requires the same code, and for class types also equal class names, while other codes ignore
     * class_name. This overloads rather than overrides Object.equals, so equals(Object) and
     * hash-based collections still compare by identity.
     */
    public boolean equals(CMType t)
    {
	if (type == t.type)
	    if (type == CLASS_REF || type == CLASS_INST)
	    {
		if (class_name.equals(t.class_name))
		    return true;
		else
		    return false;
	    }
	    else
		return true;
	else
	    return false;
    }

    /**
     * Same test as equals(CMType) but against a raw code and class name, so callers need not build
     * a CMType.
     */
    public boolean equals(int atype, String cname)
    {
	if (type == atype)
	    if (type == CLASS_REF || type == CLASS_INST)	    {
		if (class_name.equals(cname))
		    return true;
		else
		    return false;
	    }
	    else
		return true;
	else
	    return false;
    }

    // function to make sure two types can be compared
    // strings can be compared to class refs
    public boolean isComparable(CMType t)
    {
	// Comparable when equal, when both are numeric in any mix of integer and float codes (for
	// example INT32 and FLOAT64), or when both are in the string family of STRING, CLASS_REF and
	// DATETIME.
	if (equals(t))
	    return true;
	else if ((type == INT32 || type == UINT32 || type == INT64
		  || type == UINT64 || type == FLOAT32 || type == FLOAT64
		  || type == FLOAT128)
	    &&
	    (t.type == INT32 || t.type == UINT32 || t.type == INT64
	     || t.type == UINT64 || t.type == FLOAT32 || t.type == FLOAT64
	     || t.type == FLOAT128))
	    return true;
	else if ((type == STRING || type == CLASS_REF || type == DATETIME)  &&
		 (t.type == STRING || t.type == CLASS_REF || t.type == DATETIME))
	    return true;
	else
	    return false;
    }

    /**
     * Stricter than isComparable: numeric codes must match exactly, so INT32 against FLOAT64 is
     * comparable but not assignable, while STRING, CLASS_REF and DATETIME stay interchangeable.
     */
    boolean isAssignable(CMType t)
    {
	if (equals(t))
	    return true;
	else if ((type == STRING || type == CLASS_REF || type == DATETIME) &&
		 (t.type == STRING || t.type == CLASS_REF || t.type == DATETIME))
	    return true;
	else
	    return false;
    }

    /** @return the type of the receiver
     */
    public int getTypeNumber()
    {
	return type;
    }

    /** @return the class name for object instances or class refs
     */
    public String getTypeClassName()
    {
	// Null unless the type is CLASS_REF or CLASS_INST.
	return class_name;
    }

    /** @return the Java class wrapper for the CM property type
     */
    public Class getTypeJavaClass()
    {
	return classOf(type);
    }

	/**
	 * Rebuilds the text typeOf accepts; class types join the class name and suffix with one space,
	 * the form the constructor parses back.
	 */
	public String toString(){
	    String typeStr;
	    switch (type)
	    {
	    case INVALID: typeStr = INVALID_STR; break;
	    case BOOLEAN: typeStr = BOOLEAN_STR; break;
	    case STRING: typeStr = STRING_STR; break;
	    case STRING_ARRAY: typeStr = STRING_ARRAY_STR; break;
	    case INT32: typeStr = INT32_STR; break;
	    case UINT32: typeStr = UINT32_STR; break;
	    case INT64: typeStr = INT64_STR; break;
	    case UINT64: typeStr = UINT64_STR; break;
	    case FLOAT32: typeStr = FLOAT32_STR; break;
	    case FLOAT64: typeStr = FLOAT64_STR; break;
	    case FLOAT128: typeStr = FLOAT128_STR; break;
	    case DATETIME: typeStr = DATETIME_STR; break;
	    case CLASS_REF: typeStr = class_name + " " + CLASS_REF_SUFFIX; break;
	    case CLASS_INST: typeStr = class_name + " " + CLASS_INST_SUFFIX; break;
	    case INSTANCE_TABLE: typeStr = INSTANCE_TABLE_STR; break;
	    case VOID: typeStr = VOID_STR; break;
	    default: typeStr = null; break;
	    }

	    return typeStr;
	}

    /**
     * True for the seven integer and float codes, the same set isComparable treats as numeric.
     */
    boolean isArithmetic()
    {
	if (type == FLOAT128 || type == FLOAT64 || type == FLOAT32
	    || type == UINT64 || type == INT64 || type == UINT32
	    || type == INT32)
	    return true;
	else
	    return false;
    }

     /**
      * Writes the toString form, which unserializeIn can read back.
      */
     void serializeOut(CMMOFWriter writer) throws IOException
    {
	writer.print(toString());
    }

    /**
     * Reads one type from MOF text: first a token that stops at whitespace, comma or semicolon,
     * then a possible "ref " or "obj " suffix. Because class types put a space before the suffix,
     * the suffix lies outside the first token and must be read separately. Example: for input
     * "Node ref x" the token is "Node", the next four characters are "ref ", and the built string
     * "Node ref" yields CLASS_REF with class name "Node".
     */
    static CMType unserializeIn(CMMOFReader reader)
	throws IOException, CMBadSyntaxException
    {
	reader.skipWhitespace();
	StringBuffer typestr = new StringBuffer(80);
	// fill a buffer with the type string
	// this needs to support multiword type strings
	if (!reader.readToken(
		typestr,
		CMMOFReader.WHITESPACE_STR + ",;" , "{}"))
	    throw new CMBadSyntaxException(
		"Syntax error in type name");

	reader.skipWhitespace();
	// test for the class ref or class instance suffix
	char[] suffix = new char[4];
	// Marks before peeking four characters so that, when they are not a suffix, reset returns them
	// to the stream for the next reader.
	reader.mark(4);
	reader.read(suffix, 0, 4);
	String suffix_str = new String(suffix);
	// The comparison ignores case and needs the trailing space, so "REF " matches but "ref;" or
	// "reference" do not.
	if (suffix_str.equalsIgnoreCase(CLASS_REF_SUFFIX+ " "))
	    typestr.append(" "+CLASS_REF_SUFFIX);
	else if (suffix_str.equalsIgnoreCase(CLASS_INST_SUFFIX+ " "))
	    typestr.append(" "+CLASS_INST_SUFFIX);
	else
	    reader.reset();
	// CMType constructor will do the final checks
	return new CMType(typestr.toString());
    }

    /**
     * Loads a class by name, rethrowing ClassNotFoundException as the unchecked
     * NoClassDefFoundError so classOf need not declare it.
     */
    static Class loadClass(String className)
    {
	try
	{
	    return Class.forName(className);
	}
	catch (ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    
} // CMType
