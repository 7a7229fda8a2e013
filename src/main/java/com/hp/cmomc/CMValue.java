/*
 * Holds one typed datum, a flag telling whether it has been set, and an optional owning property,
 * and converts it between text, boxed Java objects and a quoted serialized form. The two setters
 * first report to the owning property through setTransactionId, then store the boxed class that
 * matches the CMType number. compare orders two values of comparable types. eval applies the
 * operation codes ADD to GTE: it dispatches on the left operand's type to one helper per type, and
 * that helper picks the result type from the right operand. Results of eval are new, unowned
 * CMValue objects built through the Object constructor.
 */
package com.hp.cmomc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

public class CMValue {

    // INVALID and CLASS_INST cannot hold a value.
    CMType		type;
    /**
     * Boxed payload whose class is fixed by the type number: Boolean for BOOLEAN, String for
     * STRING, DATETIME and CLASS_REF, String[] for STRING_ARRAY, Integer for INT32, Long for
     * UINT32, INT64 and UINT64, Float for FLOAT32, Double for FLOAT64 and FLOAT128, and
     * CMInstanceTable for INSTANCE_TABLE. The casts in this class assume this mapping, so a
     * mismatch surfaces as ClassCastException.
     */
    Object		value;
    /**
     * True exactly when value is non-null: each constructor and setter here updates the two
     * together, and get() throws if the flag is on while the payload is null. Unset is distinct
     * from an empty string or a zero.
     */
    boolean		set;
    /**
     * The property this value belongs to, or null. setProperty allows at most one owner, and
     * setTransactionId forwards through it, so a write to an owned value is registered with the
     * property before the payload changes.
     */
    CMProperty  property;

    /**
     * Operation codes passed to eval. ADD to DIV produce a numeric result, and the helpers switch
     * on these exact numbers.
     */
    public static final int ADD = 0;
    public static final int SUB = 1;
    public static final int MUL = 2;
    public static final int DIV = 3;
    /**
     * The six comparison codes are numbered 4 to 9 and come after the arithmetic ones. The unset
     * branch of eval relies on this by treating any op >= EQ as a comparison whose result type is
     * boolean.
     */
    public static final int EQ = 4;
    public static final int NEQ = 5;
    public static final int LT = 6;
    public static final int LTE = 7;
    public static final int GT = 8;
    public static final int GTE = 9;

    /**
     * Copy constructor that duplicates the payload, so the new object shares no mutable state with
     * src. The owning property is not carried over: the copy starts unattached and can be given to
     * a different property through setProperty. The CMType reference itself is shared, not copied.
     */
    CMValue(CMValue src) {
        type = src.type;
        // When src is unset the switch is skipped, value keeps its default null, and the copy is
        // unset too.
        if (src.set) {
            switch (type.type) {
                case CMType.BOOLEAN:
                    value = new Boolean(((Boolean)src.value).booleanValue());
                    break;
                case CMType.STRING:
                case CMType.DATETIME:
                case CMType.CLASS_REF:
                    value = new String((String)src.value);
                    break;
                case CMType.STRING_ARRAY:
                    // A new array is allocated, so replacing an element in one value's list does
                    // not affect the other. The String elements themselves are shared, which has
                    // no effect because Strings are immutable.
                    value = new String[((String[])src.value).length];
                    System.arraycopy(src.value, 0, value, 0, ((String[])src.value).length);
                    break;
                case CMType.INT32:
                    value = new Integer(((Integer)src.value).intValue());
                    break;
                case CMType.UINT32:
                case CMType.INT64:
                case CMType.UINT64:
                    value = new Long(((Long)src.value).longValue());
                    break;
                case CMType.FLOAT32:
                    value = new Float(((Float)src.value).floatValue());
                    break;
                case CMType.FLOAT64:
                case CMType.FLOAT128:
                    value = new Double(((Double)src.value).doubleValue());
                    break;
                case CMType.INSTANCE_TABLE:
                    // The table is duplicated through CMInstanceTable's copy constructor rather
                    // than shared between the two values.
                    value = new CMInstanceTable((CMInstanceTable)src.value);
                    break;
                default:
                    // Any other type number is logged as an error and leaves the copy with a null
                    // payload, which the test below then reports as unset.
                    CMLog.getDefault().writemsg("cmom", CMLog.ERROR, "Unable to clone value type"); 
                    value = null;
                    break;
            }
        }

        // set is derived from value rather than copied from src, so a failed clone yields an unset
        // copy instead of a set flag with no payload.
        if (value != null)
            set = true;
        else
            set = false;
    }

    /**
     * Builds an unset value of type t. INVALID and CLASS_INST are rejected because they cannot hold
     * a value.
     */
    CMValue(CMType t) {
        if (t == null)
            throw new IllegalArgumentException ("Unable to construct object CMValue: type is null");
        if  (t.type == CMType.INVALID || t.type == CMType.CLASS_INST)
            throw new IllegalArgumentException ("Unable to construct object CMValue: type is invalid");
        // value stays at its default null, so get() and toSerializeString both return null until a
        // setter runs.
        type = t;
        set = false;
    }

    /**
     * Parses v as text for type t through set(String), and a null v gives an unset value. For
     * example int32 with 42 stores Integer 42, and uint32 with 7 stores Long 7.
     * NumberFormatException and IllegalArgumentException from parsing reach the caller unchanged.
     */
    public CMValue(CMType t, String v) {
        if (t == null)
            throw new IllegalArgumentException ("Unable to construct object CMValue: type is null");
        if  (t.type == CMType.INVALID || t.type == CMType.CLASS_INST)
            throw new IllegalArgumentException ("Unable to construct object CMValue: type is invalid");
        type = t;
        // No property is attached yet, so the setTransactionId call inside set does nothing here.
        // Java still requires the declared checked exception to be handled, and it is rethrown
        // unchecked with the same message.
        try { set (v); }
        catch(CMTransactionConflictException e) {
            throw new RuntimeException (e.getMessage());
        }
    }

    /**
     * Wraps v, which must already be the exact boxed class for t, for example an Integer for int32
     * or a Long for any of UINT32, INT64 and UINT64.
     */
    public CMValue(CMType t, Object v) {
        if (t == null)
            throw new IllegalArgumentException ("Unable to construct object CMValue: type is null");
        if  (t.type == CMType.INVALID || t.type == CMType.CLASS_INST)
            throw new IllegalArgumentException ("Unable to construct object CMValue: type is invalid");
        type = t;
        // Class checking happens in set(Object), and a null v leaves the value unset.
        try { set (v); }
        catch (CMTransactionConflictException e) {
            throw new RuntimeException (e.getMessage());
        }
        catch (RuntimeException e) {
            throw new IllegalArgumentException ("Unable to construct object CMValue: object is not instanceof type " + t.toString());
        }
    }

    /**
     * Returns the stored CMType reference itself, not a copy.
     */
    public CMType getType() { return type; }

    /**
     * Replaces the type without converting or checking the payload. The stored boxed class must
     * already suit the new type, or later casts in negate, compare and eval throw
     * ClassCastException. For example, switching an int32 that holds Integer 5 to int64 leaves an
     * Integer where a Long is expected.
     */
    public void setType(CMType type) { this.type = type; }

    /**
     * Flips the sign in place and leaves zero untouched. Unsigned types become a new
     * INT64 type because the result may be negative; a CMType shared with others is not
     * changed. Boolean, string, list and table types throw CMUnsupportedException.
     */
    void negate() throws CMUnsupportedException {
        switch (type.type) {
            case CMType.INT32:
                // Requires a set value: an unset one has a null payload, and the cast and unboxing
                // throw NullPointerException. Zero is skipped, and other values are multiplied by
                // -1 in int arithmetic, where Integer.MIN_VALUE maps back to itself.
                if ( ((Integer)value).intValue() == 0) break;
                value = new Integer(-1 * (((Integer)value).intValue()));
                break;
            case CMType.UINT32:
                // A uint32 zero breaks out before the type change below, so it keeps its uint32
                // type.
                if ( ((Long)value).longValue() == 0) break;
                // The type changes before the new value is stored, so a uint32 of 5 becomes an
                // int64 of -5.
                type = new CMType(CMType.INT64_STR);
                value = new Long(-1 * (((Long)value).longValue()));
                break;
            case CMType.INT64:
            case CMType.UINT64:
                // INT64 and UINT64 share this branch, so an int64 also receives a new INT64 type
                // object rather than keeping the one it had. -1 * Long.MIN_VALUE wraps to
                // Long.MIN_VALUE.
                if ( ((Long)value).longValue() == 0) break;
                // A uint64 becomes int64 in the same way as uint32 above.
                type = new CMType(CMType.INT64_STR);
                value = new Long(-1 * (((Long)value).longValue()));
                break;
            case CMType.FLOAT32:
                // -0.0f == 0 is true, so a negative zero is left as it is. NaN compares unequal to
                // 0 and is negated, which still gives NaN.
                if ( ((Float)value).floatValue() == 0) break;
                value = new Float(-1 * (((Float)value).floatValue()));
                break;
            case CMType.FLOAT64:
            case CMType.FLOAT128:
                // FLOAT64 and FLOAT128 both hold a Double, so a FLOAT128 is negated in double
                // precision, with the same zero and NaN handling as FLOAT32.
                if ( ((Double)value).doubleValue() == 0) break;
                value = new Double(-1 * (((Double)value).doubleValue()));
                break;
            default:
                // The switch tests only the type, so this throw happens whether or not a payload
                // is set.
                throw new CMUnsupportedException ("Don't support negating value of type " + type);
        }
    }

    /**
     * Attaches this value to p. Re-attaching to the same property is allowed, and so is passing
     * null, which detaches the value. Attaching to a second, different property while one is held
     * throws CMObjectExistsException and leaves the old owner in place.
     */
    void setProperty (CMProperty p) throws CMObjectExistsException {
        if (p != null && property != null && p != property)
            throw new CMObjectExistsException ("Cannot have value in more than one property");
        property = p;
    }

    /**
     * Reports a pending write to the owning property, which may refuse it with
     * CMTransactionConflictException. Both setters call this before touching the payload, so a
     * refused write leaves the old payload intact. With no owner it does nothing.
     */
    void setTransactionId () throws CMTransactionConflictException {
        if (property != null)
            property.setTransactionId();
    }

    /**
     * Returns the stored payload object itself, in the boxed class set by the type, or null when
     * unset. A set flag with a null payload is treated as a broken state and raises
     * RuntimeException.
     */
    public Object get() {
        if (!set)
            return null;
        if (value == null)
            throw new RuntimeException("null set value");
        return value;
    }

    public boolean isSet() {
        return set;
    }

    /**
     * Parses newvalue according to the type number and stores the result. The owner is notified
     * first, even when parsing then fails. A parse failure throws before value or set is assigned,
     * so the previous payload survives.
     */
    void set(String newvalue)
      throws NumberFormatException, CMTransactionConflictException, IllegalArgumentException {
   	    //validate arguments
        setTransactionId();
	    // Null unsets the value rather than storing an empty payload.
	    if (newvalue == null) {
	        value = null;
	        set = false;
	        return;
	    }

        switch (type.type) {
            case CMType.BOOLEAN:
	            // Only the words true and false, in any letter case, are accepted. TRUE gives
	            // Boolean true, while 1, or true with a leading space, throws
	            // IllegalArgumentException.
	            if (newvalue.equalsIgnoreCase("true"))
	                value = new Boolean(true);
	            else if (newvalue.equalsIgnoreCase("false"))
	                value = new Boolean(false);
	            else
	                throw new IllegalArgumentException ("Cannot determine a boolean value for \""+newvalue+"\"");
	            break;

	        case CMType.STRING:
            case CMType.DATETIME:
	        case CMType.CLASS_REF:
	            // Text types are stored exactly as given, with no trimming or checking of their
	            // content.
	            value = newvalue;
	            break;

	        case CMType.STRING_ARRAY:
	            //count the number of separators
	            int count = 1;
	            String s = newvalue;
	            int pos;
	            while ((pos = s.indexOf('|')) != -1) {
	                s = s.substring(pos+1);
	                count++;
	            }

	            //copy each substring to array elements
	            String[] strings = new String[count];
	            int i = 0;
	            s = newvalue;
	            // The second pass cuts the text at each separator into the array. i ends at
	            // count-1, and that slot is filled after the loop.
	            while ((pos = s.indexOf('|')) != -1) {
	                strings[i++] = s.substring(0,pos);
	                s = s.substring(pos+1);
	            }
	            // The text after the last separator, possibly empty, becomes the final element, so
	            // a|b| ends as the three elements a, b and an empty string.
	            strings[i] = s;

	            //set value
	            value = strings;
	            break;

            case CMType.INT32:
                // Integer parsing accepts a plain decimal within int range: 42 gives 42, while
                // 2147483648, 1.5, or 42 with a space before it throws NumberFormatException
                // before value changes.
                value =  new Integer(newvalue);
                break;

            case CMType.UINT32:
            case CMType.INT64:
            case CMType.UINT64:
                // UINT32, INT64 and UINT64 all parse as signed long. "-1" is therefore accepted for an
                // unsigned type.
                value =  new Long(newvalue);
                break;

            case CMType.FLOAT32:
                // Float and Double parsing also accept forms such as 1e3, NaN and Infinity, and
                // they ignore leading and trailing whitespace, unlike the integer parsers.
                value =  new Float(newvalue);
                break;

            case CMType.FLOAT64:
            case CMType.FLOAT128:
                // FLOAT128 is parsed into a Double, so it carries only double precision.
                value =  new Double(newvalue);
                break;

            case CMType.INSTANCE_TABLE:
                // The text is fed through a CMMOFReader to unserializeInstTable, which assigns
                // value and the flag itself. Its read and syntax failures arrive here as
                // IllegalArgumentException.
                StringReader sr = new StringReader(newvalue);
                unserializeInstTable (new CMMOFReader (new BufferedReader(sr)));
                break;

	        // INVALID and CLASS_INST never reach here, because the constructors refuse them.
	        default:
	            throw new IllegalArgumentException ("Unable to set value for :"+newvalue);
        }
        // Reached only when a case stored a payload, because every failing case throws before this
        // point.
        set = true;
    }

    /**
     * Reads a table definition and then each following instance from rdr, handing the new table to
     * CMInstance.unserializeIn for every instance, and stores the table as this value. It does not
     * call setTransactionId itself; set(String) does that before calling it.
     */
    CMInstanceTable unserializeInstTable (CMMOFReader rdr)
       throws CMTransactionConflictException, IllegalArgumentException {
        CMInstanceTable instTable = null;
        //read in the instance table
        try {
            // The table definition must come first in the text.
            instTable = CMInstanceTable.unserializeIn (rdr, null);
            rdr.skipWhitespace();

            //while there are instances
            rdr.mark(9);
            while (rdr.startsWith("instance ")) {
                //read instance
                rdr.reset();
                // Each instance is read with the table as its target, and whitespace is then
                // skipped so the next keyword test starts on text.
                CMInstance.unserializeIn (rdr, null, instTable);
                rdr.skipWhitespace();
            }

        } catch (IOException e) {
            throw new IllegalArgumentException("IOException unserializing instance table: "+e.getMessage());
        } catch (CMBadSyntaxException e) {
            throw new IllegalArgumentException ("CMBadSyntaxException unserializing instance table: "+e.getMessage());
        }
        value = instTable;
        set = true;
        // Returns the same table that was just stored, for callers that need it directly.
        return instTable;
    }

    /**
     * Accepts the form produced by toSerializeString. String, list and table types must be wrapped
     * in double quotes, which are removed; other types are parsed as they stand. For example
     * "\"x|y\"" for a string list gives ["x","y"]. In a string each backslash takes the next
     * character literally, so "\"a\\\"b\"" gives a"b.
     */
    void setSerialized (String newval)
      throws CMBadSyntaxException, NumberFormatException, CMTransactionConflictException {
        //strip off quotes
        if ( (type.type == CMType.STRING || type.type == CMType.CLASS_REF || type.type == CMType.DATETIME ||
            type.type == CMType.STRING_ARRAY || type.type == CMType.INSTANCE_TABLE) ) {

            // The literal must begin and end with a double quote. An empty string fails in charAt
            // with StringIndexOutOfBoundsException rather than CMBadSyntaxException. A lone quote
            // character passes the check because its first and last characters coincide, and it
            // gives an empty string.
            if (newval.charAt(0) != '\"' || newval.charAt(newval.length()-1) != '\"')
                throw new CMBadSyntaxException("Syntax error in serialized string value: "+newval);

            //strip the literal of its surrounding quotes
            StringBuffer s = new StringBuffer();
            // Copies everything between the first and last character, less the escapes that
            // toSerializeString adds to strings.
            for (int pos=1; pos < (newval.length()-1); pos++) {
                // If the last character before the closing quote is a backslash, the skip lands on
                // the closing quote itself, and that quote is copied into the result.
                if (newval.charAt(pos) == '\\' && type.type != CMType.STRING_ARRAY && type.type != CMType.INSTANCE_TABLE)
                    pos++;
                s.append(newval.charAt(pos));
            }
            // The unquoted text goes through set(String), so list splitting, table parsing and the
            // owner check all happen there.
            set (s.toString());
        } else {
            // Numbers and booleans are not quoted: 42 parses as it stands, but 42 wrapped in quote
            // marks reaches integer parsing with its quotes and throws NumberFormatException.
            set (newval);
        }
    }

    /**
     * Stores obj when it is an instance of the boxed class the type requires. No conversion is
     * attempted, so an Integer is refused for UINT32, INT64 and UINT64, and a Double is refused
     * for FLOAT32. The owner is notified first, and a refused object leaves the previous payload
     * in place.
     */
    void set(Object obj) throws CMTransactionConflictException, IllegalArgumentException {
	    //validate arguments
        setTransactionId();
	    if (obj == null) {
	        value = null;
	        set = false;
	        return;
	    }

        switch (type.type) {
            case CMType.BOOLEAN:
	            if (obj instanceof Boolean) {
	                value = obj;
	                set = true;
	                return;
	            }
	            break;

	        case CMType.STRING:
            case CMType.DATETIME:
	        case CMType.CLASS_REF:
	            if (obj instanceof String) {
	                value = obj;
	                set = true;
	                return;
	            }
	            break;

	        case CMType.STRING_ARRAY:
	            // The array is stored as given, not copied, so later changes to the caller's array
	            // show through this value.
	            if (obj instanceof String[]) {
	                value = obj;
	                set = true;
	                return;
	            }
	            break;

            case CMType.INT32:
                if (obj instanceof Integer) {
	                value = obj;
	                set = true;
	                return;
	            }
	            break;

            case CMType.UINT32:
            case CMType.INT64:
            case CMType.UINT64:
                if (obj instanceof Long) {
	                value = obj;
	                set = true;
	                return;
	            }
	            break;

            case CMType.FLOAT32:
                if (obj instanceof Float) {
	                value = obj;
	                set = true;
	                return;
	            }
	            break;

            case CMType.FLOAT64:
            case CMType.FLOAT128:
                if (obj instanceof Double) {
	                value = obj;
	                set = true;
	                return;
	            }
	            break;

            case CMType.INSTANCE_TABLE:
                // The table is stored by reference, unlike in the copy constructor, which
                // duplicates it.
                if (obj instanceof CMInstanceTable) {
                    value = obj;
                    set = true;
                    return;
                }
                break;

	        // INVALID and CLASS_INST, or any unknown number, end here.
	        default: throw new RuntimeException ("Unknown value type");
	    }

	    // Each case that finds the wrong class breaks to here, and the message names both the
	    // expected type and the class actually given.
	    throw new IllegalArgumentException ("Cannot set "+type.toString()+" value using an object "+
	        "of "+ obj.getClass().toString());
    }

    /**
     * Uses the payload's own toString, giving 42, true or 1.5 for scalars and the text itself for
     * strings, and returns null when unset. A STRING_ARRAY prints as Java's default array text
     * rather than as a '|' list; toSerializeString gives the list form.
     */
    public String toString() {
        if (value == null)
            return null;
        return value.toString();
    }

    /**
     * Produces the text that setSerialized reads back, and returns null for an unset value.
     */
    public String toSerializeString() {
        if (!set)
            return null;
        if (type.type == CMType.STRING ||
            type.type == CMType.CLASS_REF ||
            type.type == CMType.DATETIME) {
            // Each double quote or backslash gets a leading backslash before the whole is quoted.
            // For example, the string a"b is written as "a\"b", which setSerialized turns back
            // into a"b.
            StringBuffer s = new StringBuffer();
            for (int i=0; i<((String)value).length(); i++) {
                if (((String)value).charAt(i) == '\"' ||
                    ((String)value).charAt(i) == '\\')
                    s.append('\\');
                s.append(((String)value).charAt(i));
            }
            return "\""+s.toString()+"\"";
        } else if (type.type == CMType.STRING_ARRAY) {
            StringBuffer s = new StringBuffer();
            s.append("\"");
            String[] strlist = (String[])value;
            // first is a flag that suppresses the separator before element 0, so x, y, z becomes
            // "x|y|z". Elements are not escaped, so an element containing '|' reads back as two
            // elements. An empty array is written as "", which reads back as one empty element.
            for (int i=0,first=1; i<strlist.length; i++) {
                if (first == 0)
                    s.append("|");
                first=0;
                s.append(strlist[i]);
            }
            s.append("\"");
            return s.toString();
        } else if (type.type == CMType.INSTANCE_TABLE) {
            // The table's own text is quoted without escaping. setSerialized keeps backslashes for
            // this type and passes the inner text to set(String) for parsing.
            return "\""+((CMInstanceTable)value).toString()+"\"";
        }
    	// Numbers and booleans are written unquoted, matching the branch of setSerialized that
    	// passes them straight to set(String).
    	return toString();
    }

    /**
     * Delegates to CMType.isComparable on the two types. compare throws CMBadTypeException for the
     * pairs this rejects.
     */
    public boolean isComparable (CMValue v2) {
        return type.isComparable(v2.type);
    }

	/**
	 * Delegates to CMType.isAssignable on the two types, and the payloads are not inspected.
	 */
	boolean isAssignable (CMValue v2) {
		return type.isAssignable(v2.type);
	}

    /**
     * Returns -1, 0 or 1 for ordered types. For equality-only cases it returns 0 or 1: booleans,
     * lists, tables, and pairs where either side is unset. So 1 can mean either greater or merely
     * different, and two unset values count as equal. The switch follows this value's type, and
     * helpers handle mixed numeric pairs.
     */
    public int compare (CMValue v2) throws CMBadTypeException {
        if (isComparable(v2) == false)
            throw new CMBadTypeException ("Value types "+type+" "+v2.type+" are not comparable");

        //if v1 and v2 both are not set, they are equal
        else if (!set && !v2.set)
            return 0;

        //v1 is unset, v2 is set, so they differ
        else if (!set && v2.set)
            return 1;

        //v1 is set, v2 is unset, so they differ
        else if (set && !v2.set)
            return 1;

        //v1 and v2 both set, compare set values
        else if (set && v2.set) {
            // Only reached with both payloads present, so the casts below never see null.
            switch (type.type) {
                case CMType.BOOLEAN:
                    // Booleans are only tested for equality, so true against false gives 1 in
                    // either order.
                    if (value.equals(v2.value))
                        return 0;
                    else
                        return 1;

                case CMType.STRING:
                case CMType.DATETIME:
                case CMType.CLASS_REF:
                    // String.compareTo orders by UTF-16 code unit, so B sorts before a. Its raw
                    // difference is folded to -1, 0 or 1.
                    int r = ((String)value).compareTo((String)v2.value);
                    if (r > 0)
                        return 1;
                    else if (r < 0)
                        return -1;
                    else
                        return 0;

                case CMType.STRING_ARRAY:
                    // Lists compare as multisets: order is ignored but repeats count. a,b,a
                    // against a,a,b matches a to index 0, b to index 2, then a to index 1, giving
                    // 0. Against a,b,b, the last a finds no unmatched a, giving 1.
                    String[] s1 = (String[])value;
                    String[] s2 = (String[])v2.value;
                    //lengths must match
                    if (s1.length != s2.length)
                        return 1;
                    //match each element of s1 against a not yet matched element of s2
                    Vector sub = null;
                    int i1=0,i2=0;
                    // sub holds the indices of s2 not yet matched. Removing each index once it is
                    // used stops one element of s2 from matching two equal elements of s1.
                    sub = new Vector();
                    for (i1=0;i1<s1.length;i1++)
                        sub.addElement(new Integer(i1));
                    for (i1=0; i1<s1.length; i1++) {
                        for (i2=0; i2<sub.size(); i2++) {
                            if (s1[i1].equals(s2[((Integer)sub.elementAt(i2)).intValue()]))
                                break;
                        }
                        // The inner loop ran off the end, so s1[i1] has no unmatched partner and
                        // the lists differ.
                        if (i2 == sub.size())
                            return 1;
                        else
                            sub.removeElementAt(i2);
                    }

                    return 0;

                case CMType.INT32:
                    // Numeric types are dispatched by this value's width, and each helper then
                    // switches on v2's type. For example, int32 against float64 is settled in
                    // compareInt using double comparison.
                    return compareInt (v2);

                case CMType.UINT32:
                case CMType.INT64:
                case CMType.UINT64:
                    return compareLong (v2);

                case CMType.FLOAT32:
                    return compareFloat (v2);

                case CMType.FLOAT64:
                case CMType.FLOAT128:
                    return compareDouble (v2);

                case CMType.INSTANCE_TABLE:
                    // Tables are either equal or different according to CMInstanceTable.equals;
                    // they have no order.
                    if ( ((CMInstanceTable)this.value).equals( ((CMInstanceTable)v2.value) ))
                        return 0;
                    else
                        return 1;

                //incomparable data type for v1
                default:
                    // Types with no case above report -2.
                    return -2;
            }
        }
        //we would not get here
        return -99;
    }

    /**
     * Compares this INT32 value with a numeric v2 using Java's binary promotion: against a Long
     * the int widens to long, against a Float both become float, and against a Double both become
     * double.
     */
    private int compareInt (CMValue v2) throws CMBadTypeException {
        int v1 = ((Integer)value).intValue();
        if (v2.getType().equals(CMType.INT32, null)) {
            if (v1 < ((Integer)v2.value).intValue())
                return -1;
            else if (v1 > ((Integer)v2.value).intValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.UINT32, null) ||
            v2.getType().equals(CMType.INT64, null) ||
            v2.getType().equals(CMType.UINT64, null)) {
            if (v1 < ((Long)v2.value).longValue())
                return -1;
            else if (v1 > ((Long)v2.value).longValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT32, null)) {
            // The float comparison converts the int to float, which rounds large values: 16777217
            // becomes 16777216.0f, so it compares equal to a float32 of 16777216.
            if (v1 < ((Float)v2.value).floatValue())
                return -1;
            else if (v1 > ((Float)v2.value).floatValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT64, null) ||
            v2.getType().equals(CMType.FLOAT128, null)) {
            if (v1 < ((Double)v2.value).doubleValue())
                return -1;
            else if (v1 > ((Double)v2.value).doubleValue())
                return 1;
            else
                return 0;
        } else {
            throw new CMBadTypeException ("Value types "+type+" "+v2.type+" are not comparable");
        }
    }

    /**
     * Applies the same scheme with this value held as a long, for UINT32, INT64 and UINT64 alike.
     * The comparison is signed, so a stored -1 sorts below 0 whatever the unsigned type.
     */
    private int compareLong (CMValue v2) throws CMBadTypeException {
        long v1 = ((Long)value).longValue();
        if (v2.getType().equals(CMType.INT32, null)) {
            if (v1 < ((Integer)v2.value).intValue())
                return -1;
            else if (v1 > ((Integer)v2.value).intValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.UINT32, null) ||
            v2.getType().equals(CMType.INT64, null) ||
            v2.getType().equals(CMType.UINT64, null)) {
            if (v1 < ((Long)v2.value).longValue())
                return -1;
            else if (v1 > ((Long)v2.value).longValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT32, null)) {
            // A long compared with a float is converted to float, so distinct longs of magnitude
            // 2^24 and above can compare equal.
            if (v1 < ((Float)v2.value).floatValue())
                return -1;
            else if (v1 > ((Float)v2.value).floatValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT64, null) ||
            v2.getType().equals(CMType.FLOAT128, null)) {
            if (v1 < ((Double)v2.value).doubleValue())
                return -1;
            else if (v1 > ((Double)v2.value).doubleValue())
                return 1;
            else
                return 0;
        } else {
            throw new CMBadTypeException ("Value types "+type+" "+v2.type+" are not comparable");
        }
    }

    /**
     * Compares this FLOAT32 value, promoting int and long operands to float and widening itself to
     * double against Double operands. A NaN on either side makes both tests false, so the result
     * is 0 and an EQ test in eval reports true.
     */
    private int compareFloat (CMValue v2) throws CMBadTypeException {
        float v1 = ((Float)value).floatValue();
        if (v2.getType().equals(CMType.INT32, null)) {
            if (v1 < ((Integer)v2.value).intValue())
                return -1;
            else if (v1 > ((Integer)v2.value).intValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.UINT32, null) ||
            v2.getType().equals(CMType.INT64, null) ||
            v2.getType().equals(CMType.UINT64, null)) {
            if (v1 < ((Long)v2.value).longValue())
                return -1;
            else if (v1 > ((Long)v2.value).longValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT32, null)) {
            if (v1 < ((Float)v2.value).floatValue())
                return -1;
            else if (v1 > ((Float)v2.value).floatValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT64, null) ||
            v2.getType().equals(CMType.FLOAT128, null)) {
            // Against a Double the float is widened exactly, so float32 0.1 compared with float64
            // 0.1 gives 1, because 0.1f is 0.10000000149011612 as a double.
            if (v1 < ((Double)v2.value).doubleValue())
                return -1;
            else if (v1 > ((Double)v2.value).doubleValue())
                return 1;
            else
                return 0;
        } else {
            throw new CMBadTypeException ("Value types "+type+" "+v2.type+" are not comparable");
        }
    }

    /**
     * Compares this Double-backed FLOAT64 or FLOAT128 value, widening every other numeric payload
     * to double. As above, NaN yields 0.
     */
    private int compareDouble (CMValue v2) throws CMBadTypeException {
        double v1 = ((Double)value).doubleValue();
        if (v2.getType().equals(CMType.INT32, null)) {
            if (v1 < ((Integer)v2.value).intValue())
                return -1;
            else if (v1 > ((Integer)v2.value).intValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.UINT32, null) ||
            v2.getType().equals(CMType.INT64, null) ||
            v2.getType().equals(CMType.UINT64, null)) {
            if (v1 < ((Long)v2.value).longValue())
                return -1;
            else if (v1 > ((Long)v2.value).longValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT32, null)) {
            if (v1 < ((Float)v2.value).floatValue())
                return -1;
            else if (v1 > ((Float)v2.value).floatValue())
                return 1;
            else
                return 0;
        } else if (v2.getType().equals(CMType.FLOAT64, null) ||
            v2.getType().equals(CMType.FLOAT128, null)) {
            if (v1 < ((Double)v2.value).doubleValue())
                return -1;
            else if (v1 > ((Double)v2.value).doubleValue())
                return 1;
            else
                return 0;
        } else {
            // Any v2 type other than the seven numeric ones ends here.
            throw new CMBadTypeException ("Value types "+type+" "+v2.type+" are not comparable");
        }
    }

    /**
     * A pair can be evaluated when both sides are arithmetic types, both are BOOLEAN, or both
     * are plain STRING. DATETIME and CLASS_REF do not qualify even when paired with STRING.
     */
    boolean canEval(CMValue v1) {
    	if ( (this.getType().isArithmetic() && v1.getType().isArithmetic() ) ||
    	    (this.getType().equals(CMType.BOOLEAN, null) && v1.getType().equals(CMType.BOOLEAN, null)) ||
    	    (this.getType().equals(CMType.STRING, null) && v1.getType().equals(CMType.STRING, null) ) )
    		return true;
    	return false;
    }

    /**
     * Applies op to this value as the left operand and v1 as the right, and returns a new result
     * without changing either operand. If either operand is unset, the result is an unset value of
     * the type the operation would have produced, so no arithmetic runs and no division by zero
     * can occur.
     */
    CMValue eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        // Pairs rejected by canEval fail here before any payload is read.
        if (!this.canEval(v1))
            throw new CMUnsupportedException ("Incompatible or Unsupported types " +
        	    this.getType() + " and " + v1.getType()+ " for evaluation");

        if (this.isSet() && v1.isSet() ) {
            // The left type picks the helper, and each helper then picks the result type from the
            // right type.
            switch (this.type.getTypeNumber() ) {
            case CMType.INT32:
                return int32Eval (v1, op);
            case CMType.UINT32:
                return uInt32Eval (v1, op);
            case CMType.INT64:
                return int64Eval (v1, op);
            case CMType.UINT64:
                return uInt64Eval (v1, op);
            case CMType.FLOAT32:
                return float32Eval (v1, op);
            case CMType.FLOAT64:
                return float64Eval (v1, op);
            case CMType.FLOAT128:
                return float128Eval (v1, op);
            case CMType.STRING:
                return stringEval (v1, op);
            case CMType.BOOLEAN:
                return booleanEval (v1, op);
            default:
                throw new CMUnsupportedException ("Type "+type+" unsupported for evaluation");
            }
        }
        else {
            // an unset operand yields an unset value of the result type; a comparison's is
            // boolean, for strings too
            int t = this.type.getTypeNumber();
            int vt = v1.getType().getTypeNumber();
            CMType dt;
            // For unset operands the result type is boolean for a boolean left side or any code of
            // EQ or higher, including codes above GTE. Otherwise it is the first of float128,
            // float64, float32, uint64, int64, uint32 and int32 that either side has. So an unset
            // int32 plus a uint64 gives an unset uint64, string EQ string gives an unset boolean,
            // and string ADD string throws.
            if (t == CMType.BOOLEAN || op >= CMValue.EQ)
                dt = new CMType ("boolean");
            else if (t == CMType.FLOAT128 || vt == CMType.FLOAT128)
                dt = new CMType ("float128");
            else if (t == CMType.FLOAT64 || vt == CMType.FLOAT64)
                dt = new CMType ("float64");
            else if (t == CMType.FLOAT32 || vt == CMType.FLOAT32)
                dt = new CMType ("float32");
            else if (t == CMType.UINT64 || vt == CMType.UINT64)
                dt = new CMType ("uint64");
            else if (t == CMType.INT64 || vt == CMType.INT64)
                dt = new CMType ("int64");
            else if (t == CMType.UINT32 || vt == CMType.UINT32)
                dt = new CMType ("uint32");
            else if (t == CMType.INT32 || vt == CMType.INT32)
                dt = new CMType ("int32");
            else
                throw new CMUnsupportedException ("Type "+type+" unsupported for evaluation");
            // The result has no property, so it triggers no transaction check.
            return new CMValue (dt);
        }
    }

    /**
     * Computes this INT32 value op v1. For arithmetic the result type is the right operand's type,
     * and the values combine under Java's promotion to the wider of int, long, float and double.
     */
    private CMValue int32Eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Guards the dispatch in eval. Only a left operand of type INT32 may reach this routine.
        if (!this.type.equals(CMType.INT32, null))
            throw new IllegalArgumentException();

        // get() cannot return null here, because eval calls the helpers only when both sides are
        // set.
        int iv = ((Integer)this.get()).intValue();
        switch (op) {
        case CMValue.ADD:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                // float128 and float64 right operands both hold a Double, so their arithmetic is
                // identical and only the result type differs.
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int32");
                // int arithmetic wraps: 2147483647 + 1 gives -2147483648 as an int32.
                rValue = new Integer(iv + ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "+" + v1.getType());
            }
            break;
        case CMValue.SUB:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                // With a Long right operand the int widens to long first, so int32 5 minus uint64
                // 7 gives -2. That value is stored in a uint64 result, because set(Object) checks
                // only the boxed class.
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int32");
                rValue = new Integer(iv - ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "-" + v1.getType());
            }
            break;
        case CMValue.MUL:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int32");
                rValue = new Integer(iv * ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "*" + v1.getType());
            }
            break;
        // Division follows Java. With integer operands it truncates toward zero (7 / 2 is 3, -7 /
        // 2 is -3), and a zero divisor throws ArithmeticException. With a float or double divisor,
        // 7 / 2.0 is 3.5, and dividing by zero gives Infinity or NaN.
        case CMValue.DIV:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv / ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int32");
                rValue = new Integer(iv / ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "/" + v1.getType());
            }
            break;
            
        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
        	dtype = new CMType("boolean");
        	// Comparisons delegate to compare, which returns -1, 0 or 1 for two set numbers. The
        	// test below turns that into a Boolean: 0 satisfies EQ, LTE and GTE; a negative result
        	// satisfies LT, LTE and NEQ; a positive one satisfies GT, GTE and NEQ. For int32 3
        	// against int64 5, compare gives -1, so LT is true and GTE is false.
        	int comp = this.compare(v1);
        	if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
        		(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
        		(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
              	  rValue = new Boolean(true);
               else
              	  rValue = new Boolean(false);
            break;
         }
            
        default:
            // Op codes outside 0 to 9 end here, after the operand types have been accepted.
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        // The result passes through set(Object), which checks that rValue's boxed class fits
        // dtype, such as a Long for uint64.
        return new CMValue(dtype, rValue);
    }

    /**
     * Computes this UINT32 value, held as a long, op v1. The result takes the right operand's
     * type, except that an int32 right operand keeps uint32. So uint32 with int64 gives int64,
     * with uint64 gives uint64, and with float32 gives float32.
     */
    private CMValue uInt32Eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        // Only a left operand of type UINT32 may reach this routine.
        if (!this.type.equals(CMType.UINT32, null))
            throw new IllegalArgumentException();
        CMType dtype = null;
        Object rValue = null;
        long iv = ((Long)this.get()).longValue();
        switch (op) {
        case CMValue.ADD:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	// The int32 widens to long and the result stays uint32, so uint32 4000000000 plus
            	// int32 1 gives 4000000001 typed uint32.
            	dtype = new CMType("uint32");
                rValue = new Long(iv + ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "+" + v1.getType());
            }
            break;

        case CMValue.SUB:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                // Two uint32 operands subtract as signed longs, so 3 - 5 gives -2. It is stored as
                // a uint32 result because set(Object) checks only that rValue is a Long.
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv - ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "-" + v1.getType());
            }
            break;

        case CMValue.MUL:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("uint32");
                // A long times an int widens the int first, so 3000000000 * 2 gives 6000000000
                // without int overflow, under the uint32 type.
                rValue = new Long(iv * ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "*" + v1.getType());
            }
            break;

        case CMValue.DIV:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv / ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint32");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("uint32");
                // A long divided by an int truncates toward zero, and a zero int32 divisor throws
                // ArithmeticException.
                rValue = new Long(iv / ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "/" + v1.getType());
            }
            break;

        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
        	dtype = new CMType("boolean");
        	// Uses the same mapping from compare's result as int32Eval, and compare settles the
        	// mixed pair through compareLong.
        	int comp = this.compare(v1);
        	if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
        		(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
        		(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
              	  rValue = new Boolean(true);
               else
              	  rValue = new Boolean(false);
            break;
         }

        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        // The returned object is new and unattached, and neither operand has changed.
        return new CMValue(dtype, rValue);
       }

    /**
     * Computes this INT64 value op v1. The result is int64 for int32, uint32 and int64 right
     * operands, uint64 for a uint64 right operand, and the float type of a float right operand.
     */
    private CMValue int64Eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Only a left operand of type INT64 may reach this routine.
        if (!this.type.equals(CMType.INT64, null))
            throw new IllegalArgumentException();
        long iv = ((Long)this.get()).longValue();
        switch (op) {
        case CMValue.ADD:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                // An unsigned 64-bit right operand makes the result uint64, so int64 -10 plus
                // uint64 3 gives a uint64 result holding -7.
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	// A uint32 right operand is absorbed into int64, so int64 -1 plus uint32 5 gives
            	// int64 4.
            	dtype = new CMType("int64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv + ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "+" + v1.getType());
            }
            break;

        case CMValue.SUB:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv - ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "-" + v1.getType());
            }
            break;

        case CMValue.MUL:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                // long multiplication wraps on overflow as in Java, so Long.MAX_VALUE * 2 gives
                // -2.
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv * ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "*" + v1.getType());
            }
            break;

        case CMValue.DIV:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                // long / float converts the long to float before dividing, so int64 7 / float32 2
                // is 3.5f.
                rValue = new Float(iv / ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("int64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("int64");
                // int64 -7 / int32 2 is -3 by truncation toward zero, and a zero divisor throws
                // ArithmeticException before any result is built.
                rValue = new Long(iv / ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "/" + v1.getType());
            }
            break;

        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
    		dtype = new CMType("boolean");
    		// compare delegates to compareLong for this INT64 value.
    		int comp = this.compare(v1);
    		if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
    			(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
    			(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
          	  rValue = new Boolean(true);
           else
          	  rValue = new Boolean(false);
    		break;
     	}

        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        return new CMValue(dtype, rValue);
    }

    /**
     * Computes this UINT64 value op v1. Every integer right operand, signed or not, gives a uint64
     * result, and a float right operand gives its own float type.
     */
    private CMValue uInt64Eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Only a left operand of type UINT64 may reach this routine.
        if (!this.type.equals(CMType.UINT64, null))
            throw new IllegalArgumentException();
        long iv = ((Long)this.get()).longValue();
        switch (op) {
        case CMValue.ADD:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("uint64");
                // A signed int64 right operand still yields uint64, so uint64 10 plus int64 -3
                // gives uint64 7.
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv + ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "+" + v1.getType());
            }
            break;

        case CMValue.SUB:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("uint64");
                // uint64 2 minus int64 5 gives -3 in long arithmetic, stored under the uint64
                // type.
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv - ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "-" + v1.getType());
            }
            break;

        case CMValue.MUL:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv * ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "*" + v1.getType());
            }
            break;

        case CMValue.DIV:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv / ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("uint64");
                // Division is signed long division, so a stored -4 divided by 2 gives -2 even
                // though the type is unsigned.
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("uint64");
                rValue = new Long(iv / ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "/" + v1.getType());
            }
            break;

        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
    		dtype = new CMType("boolean");
    		// compare reaches compareLong, which compares the stored longs as signed values.
    		int comp = this.compare(v1);
    		if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
    			(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
    			(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
          	  rValue = new Boolean(true);
           else
          	  rValue = new Boolean(false);
    		break;
     	}

        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        return new CMValue(dtype, rValue);
    }

    /**
     * Computes this FLOAT32 value op v1. Any integer right operand gives float32, while float64
     * and float128 right operands promote to double and give their own type.
     */
    private CMValue float32Eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Only a left operand of type FLOAT32 may reach this routine.
        if (!this.type.equals(CMType.FLOAT32, null))
            throw new IllegalArgumentException();
        float iv = ((Float)this.get()).floatValue();
        switch (op) {
        case CMValue.ADD:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float32");
                // A long right operand is converted to float before the addition, so float32 0.5
                // plus int64 16777217 gives 16777216.0f: the long rounds to 16777216, and adding
                // 0.5 is lost to float precision.
                rValue = new Float(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv + ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "+" + v1.getType());
            }
            break;

        case CMValue.SUB:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float32");
            	rValue = new Float(iv - ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "-" + v1.getType());
            }
            break;

        case CMValue.MUL:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null))
            {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float32");
            	rValue = new Float(iv * ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "*" + v1.getType());
            }
            break;

        case CMValue.DIV:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float32");
                // Float division by zero does not throw: 1.0f / 0.0f is Infinity and 0.0f / 0.0f
                // is NaN.
                rValue = new Float(iv / ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float32");
                rValue = new Float(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float32");
            	rValue = new Float(iv / ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "/" + v1.getType());
            }
            break;

        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
        	dtype = new CMType("boolean");
        	// compare goes through compareFloat, which returns 0 when either side is NaN, so EQ,
        	// LTE and GTE all come out true.
        	int comp = this.compare(v1);
        	if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
        		(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
        		(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
              	  rValue = new Boolean(true);
               else
              	  rValue = new Boolean(false);
            break;
         }

        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        return new CMValue(dtype, rValue);
    }

    /**
     * Computes this FLOAT64 value op v1. Every right operand except float128 gives float64, and
     * float128 gives float128 with the same double arithmetic.
     */
    private CMValue float64Eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Only a left operand of type FLOAT64 may reach this routine.
        if (!this.type.equals(CMType.FLOAT64, null))
            throw new IllegalArgumentException();
        double iv = ((Double)this.get()).doubleValue();
        switch (op) {
        case CMValue.ADD:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float64");
                // The Float right operand is widened exactly to double, so float64 0 plus float32
                // 0.1 gives 0.10000000149011612 rather than 0.1.
                rValue = new Double(iv + ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float64");
            	rValue = new Double(iv + ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "+" + v1.getType());
            }
            break;

        case CMValue.SUB:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float64");
            	rValue = new Double(iv - ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "-" + v1.getType());
            }
            break;

        case CMValue.MUL:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float64");
            	rValue = new Double(iv * ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "*" + v1.getType());
            }
            break;

        case CMValue.DIV:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float64");
                // A long right operand converts to double, which is exact up to 2^53 in magnitude.
                rValue = new Double(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float64");
                rValue = new Double(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float64");
            	rValue = new Double(iv / ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "/" + v1.getType());
            }
            break;

        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
        	dtype = new CMType("boolean");
        	// compare uses compareDouble for FLOAT64 values.
        	int comp = this.compare(v1);
        	if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
        		(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
        		(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
              	  rValue = new Boolean(true);
               else
              	  rValue = new Boolean(false);
            break;
         }
           
        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        return new CMValue(dtype, rValue);
    }

    /**
     * Computes this FLOAT128 value op v1. Every numeric right operand gives float128, but the
     * payload is a Double, so both the arithmetic and the stored result have only double
     * precision.
     */
    private CMValue float128Eval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Only a left operand of type FLOAT128 may reach this routine.
        if (!this.type.equals(CMType.FLOAT128, null))
            throw new IllegalArgumentException();
        double iv = ((Double)this.get()).doubleValue();
        switch (op) {
        case CMValue.ADD:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv + ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float128");
                // An int32 right operand converts exactly to double, so float128 1.5 plus int32 2
                // gives 3.5.
                rValue = new Double(iv + ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "+" + v1.getType());
            }
            break;

        case CMValue.SUB:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv - ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "-" + v1.getType());
            }
            break;

        case CMValue.MUL:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv * ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "*" + v1.getType());
            }
            break;

        case CMValue.DIV:
            if (v1.getType().equals(CMType.FLOAT128, null)) {
            	dtype = new CMType("float128");
                // Division by a zero Double gives Infinity or NaN rather than an exception.
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Double)v1.get()).doubleValue());
            }
            else if (v1.getType().equals(CMType.FLOAT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Float)v1.get()).floatValue());
            }
            else if (v1.getType().equals(CMType.UINT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT64, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.UINT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Long)v1.get()).longValue());
            }
            else if (v1.getType().equals(CMType.INT32, null)) {
            	dtype = new CMType("float128");
                rValue = new Double(iv / ((Integer)v1.get()).intValue());
            }
            else {
                throw new CMUnsupportedException ("Type mismatch: " + this.type + "/" + v1.getType());
            }
            break;

        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
        	dtype = new CMType("boolean");
        	// compare uses compareDouble, the same path as FLOAT64.
        	int comp = this.compare(v1);
        	if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
        		(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
        		(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
              	  rValue = new Boolean(true);
               else
              	  rValue = new Boolean(false);
            break;
         }

        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        return new CMValue(dtype, rValue);
    }

    /**
     * Handles STRING op v1. Only the comparison codes are supported; ADD and the other arithmetic
     * codes throw CMUnsupportedException, so there is no concatenation.
     */
    private CMValue stringEval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Only a left operand of type STRING may reach this routine.
        if (!this.type.equals(CMType.STRING, null))
            throw new IllegalArgumentException();
        switch (op) {
        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
        	dtype = new CMType("boolean");
        	// compare orders strings with String.compareTo, so apple LT banana is true, and apple
        	// LT Apple is false because lower-case letters sort after upper-case ones.
        	int comp = this.compare(v1);
        	if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
        		(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
        		(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
              	  rValue = new Boolean(true);
               else
              	  rValue = new Boolean(false);
            break;
         }

        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        return new CMValue(dtype, rValue);
    }

    /**
     * Handles BOOLEAN op v1. Only comparisons are supported, and compare reports booleans as 0
     * when equal and 1 otherwise.
     */
    private CMValue booleanEval(CMValue v1, int op) throws CMUnsupportedException, CMBadTypeException {
        CMType dtype = null;
        Object rValue = null;
        // Only a left operand of type BOOLEAN may reach this routine.
        if (!this.type.equals(CMType.BOOLEAN, null))
            throw new IllegalArgumentException();
        switch (op) {
        case CMValue.EQ:
        case CMValue.NEQ:
        case CMValue.LT:
        case CMValue.LTE:
        case CMValue.GT:
        case CMValue.GTE: {
        	dtype = new CMType("boolean");
        	// compare never returns a negative value for booleans, so LT is false for every pair,
        	// while GT, GTE and NEQ are true whenever the two differ, in either order: false GT
        	// true gives true, as does true GT false.
        	int comp = this.compare(v1);
        	if ((comp == 0 && (op == CMValue.LTE ||op == CMValue.EQ||op == CMValue.GTE)) ||
        		(comp < 0 && (op== CMValue.LT||op == CMValue.LTE||op == CMValue.NEQ)) ||
        		(comp > 0 && (op== CMValue.GT||op == CMValue.GTE||op == CMValue.NEQ)))
              	  rValue = new Boolean(true);
               else
              	  rValue = new Boolean(false);
            break;
         }

        default:
            throw new CMUnsupportedException ("Unsupported up " + op + " for evaluation");
        }
        // The Boolean result is wrapped in a new, unattached value of type boolean.
        return new CMValue(dtype, rValue);
    }
}
