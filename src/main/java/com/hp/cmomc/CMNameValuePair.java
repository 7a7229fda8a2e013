package com.hp.cmomc;

/**
  <p>
  A name-value pair contains a Java String name, such as
  "Password" and its associated Java String value, such as "xyzzy".
  </p>

  <p>
  Multiple name-value pairs can appear in a single
  string, separated by semicolons.
  For example, here is an RMI URL which specifies two name-value pairs:
<br><code>rmi://203.0.113.10/filesystem/Security=password;Password=xyzzy</code>
  </p>

  <p>
  Note that the name and value strings do not have surrounding
  double quotes, but that some private methods will insert
  them while serializing the name-value pairs.
  </p>
 */
public
class CMNameValuePair {

// The name is never null.
String name;

// The value may sometimes be null.
String value;

/**
   Constructs a name-value pair.

   @param name      Name (non-null).
   @param value     Value (may be null).
 */
public
CMNameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
    }

/**
   Constructs a name-value pair with a null value.

   @param name      Name (non-null).
 */
public
CMNameValuePair(String name) {
    this(name, null);
    }

/**
   Returns the name.
 */
public
String getName() {
    return(name);
    }

/**
   Returns the value.
 */
public
String getValue() {
    return(value);
    }

/**
   Sets the value of the name-value pair.

   @param value       The value to set
 */
public
void setValue(String value) {
    this.value = value;
    }

/**
   Parse a name value pair: "NAME=VALUE" or "NAME=\"QUOTEDVALUE\"".  Leading
   and trailing whitespace is removed.  If the string
   begins with a double quote and ends with a double quote, the double quotes
   are removed also.

   @param namevalue   A Java String
   @return            A new object.

   @exception CMBadTokenException   This exception can occur only if there is
				    no '=' found in the namevalue argument.
  */
public static
CMNameValuePair parseNameValuePair(String namevalue) throws CMBadTokenException {
    // Splits at the first '=', so the value may itself contain '='. For example, "a=b=c" gives
    // name "a" and value "b=c".
    int eq_pos = namevalue.indexOf('=');
    if (eq_pos == -1)
      throw new CMBadTokenException("Syntax error in name value pair string, missing '=': "+namevalue);
    String name = namevalue.substring(0, eq_pos).trim();
    String value = namevalue.substring(eq_pos + 1).trim();
    // A lone '"' value is kept as it is.
    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
        value = value.substring(1, value.length() - 1);
    CMNameValuePair nvpair = new CMNameValuePair(name, value);
    return(nvpair);
    }

/**
   Parse a sequence of name value pairs, separated by ';'.  Each
   element of the sequence must be of the form "NAME=VALUE" or
   "NAME=\"QUOTEDVALUE\"".  Any whitespace surrounding names or
   values is ignored.  Double quotes surrounding
   values will be removed.

   @param namevaluelist   A Java String containing one or more
				name-value substrings, separated by ';'.
   @return                An array of name-value pair objects,
				one more than the number of
				separators in the namevaluelist argument.

   @exception CMBadTokenException   This exception can occur only if there is
				    no '=' found in one of the pairs of the
				    namevaluelist argument.
 */
public static
CMNameValuePair[] parseNameValuePairs(String namevaluelist) throws CMBadTokenException {
    // Count the pairs
    int ptr = 0;
    // The first pass counts separators to size the array: "a=1;b=2" gives 2 slots. A trailing ';'
    // adds an empty element, which fails with a missing '='.
    int sep;
    int occur = 1;
    String tmp = namevaluelist;
    while ((sep = tmp.indexOf(';')) != -1) {
      tmp = tmp.substring(sep+1);
      occur++;
    }
    CMNameValuePair[] nvpairs = new CMNameValuePair[occur];
    tmp = namevaluelist;
    while ((sep = tmp.indexOf(';')) != -1) {
      nvpairs[ptr++] = CMNameValuePair.parseNameValuePair(tmp.substring(0, sep));
      tmp = tmp.substring(sep+1);
    }
    // The text after the last ';' (or the whole string) is the final pair.
    nvpairs[ptr]= CMNameValuePair.parseNameValuePair(tmp);
    return(nvpairs);
  }

/**
   Find the value associated with the given name argument.

   @param pairs       An array of name-value pairs (null gives null).
   @param name        The name for which to find a value.

   @return            The value (which may be null), or
			null if the name is not found in the set of pairs.
 */
public static
String getValueInPairs(CMNameValuePair[] pairs, String name) {
    if (pairs == null)
      return null;

    // Returns the first match. A null element throws NullPointerException, and a null name never
    // matches.
    for (int i=0; i < pairs.length; i++) {
      if (pairs[i].name.equals(name))
        return pairs[i].value;
    }
    return null;
  }

/**
   Set a value in the given pairs array, given the name.

   @param pairs       A non-null array of name-value pairs.
   @param name        The name for which to set the value.
   @param value       The value (which may be null) to store.

   @exception CMNameNotFoundException   If the pairs argument is null or the
					name argument is not found
					in the set of pairs.
 */
public static
void setValueInPairs(CMNameValuePair[] pairs, String name, String value)
       throws CMNameNotFoundException {
    if (pairs == null)
      throw new CMNameNotFoundException("Pairs is null");
    // Only the first pair with this name is updated.
    for (int i=0; i < pairs.length; i++) {
      if (pairs[i].name.equals(name)) {
        pairs[i].value = value;
	return;
	}
      }
    throw new CMNameNotFoundException("Name not found in pairs: "+name);
  }

}
