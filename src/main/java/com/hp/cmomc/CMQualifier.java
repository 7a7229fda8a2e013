/*
 * Models a named qualifier that holds a typed CMValue plus bit masks of allowed scopes and
 * flavors, and reads and writes it as text through CMMOFReader and CMMOFWriter. Definitions are
 * parsed by unserializeDefinitionIn, singly or as a braced list, and printed by
 * serializeDefinitionOut. Qualifier uses are parsed by unserializeIn, which must be given the
 * parsed definitions so it can copy the matching one's type, scope and flavor. Bracketed lists of
 * uses go through serializeListOut and unserializeListIn. All parsers treat a successful
 * startsWith as consuming the matched text.
 */
package com.hp.cmomc;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CMQualifier {
  String               name;
  CMValue              value;
  /**
   * OR of the *_SCOPE bits; 0 means serializeDefinitionOut prints no Scope clause.
   */
  int                  scopeFlags;
  /**
   * OR of the *_FLAVOR bits; 0 means no Flavor clause is printed.
   */
  int                  flavorFlags;

  /**
   * Each bit is a distinct power of two, so bits combine by OR; each *_STR text is both the
   * keyword printed and the keyword parsed.
   */
  final static int     CLASS_SCOPE = 1;
  private static String CLASS_SCOPE_STR = "class";
  final static int     PROPERTY_SCOPE = 2;
  private static String PROPERTY_SCOPE_STR = "property";
  final static int     METHOD_SCOPE = 4;
  private static String METHOD_SCOPE_STR = "method";
  final static int     PARAMETER_SCOPE = 8;
  private static String PARAMETER_SCOPE_STR = "parameter";
  /**
   * Flavor bits reuse the values 1, 2 and 4 without clashing with scope bits, because they live in
   * a separate field.
   */
  final static int     DISABLE_OVERRIDE_FLAVOR = 1;
  private static String DISABLE_OVERRIDE_FLAVOR_STR = "DisableOverride";
  final static int     RESTRICTED_FLAVOR = 2;
  private static String RESTRICTED_FLAVOR_STR = "Restricted";
  final static int     TRANSLATABLE_FLAVOR = 4;
  private static String TRANSLATABLE_FLAVOR_STR = "Translatable";

  
  // The constructor is package-private: outside packages shouldn't be
  // modifying such a fundamental class.
  CMQualifier(String name, CMValue value){
    // Both flag fields start at 0 here, so a new qualifier has no scope and no flavor until the
    // parser sets them.
    if (name == null || value == null) throw new IllegalArgumentException("Unable to construct CMQualifier : Argument(s) is null!" );
    this.name = name;
    this.value = value;

  }

  /**
   * Make a deep copy.
   */
  CMQualifier(CMQualifier q){
    if (q == null) throw new IllegalArgumentException("Unable to construct CMQualifier : Argument(s) is null!" );
    this.name = q.name;
    // A new CMValue object is built here, so setSerialized on the copy in unserializeIn does not
    // act on the definition's value object.
    this.value = new CMValue(q.value);
    this.scopeFlags = q.scopeFlags;
    this.flavorFlags = q.flavorFlags;
  }

  public String getName(){
    return name;
  }
  
  public CMValue getValue(){
    return value;
  }
  
  void setValue(CMValue value){
    // serializeOut and serializeDefinitionOut dereference value without checks, so it must never
    // become null.
    if (value == null) throw new IllegalArgumentException("Unable to execute CMQualifier.setValue : Argument is null!" );
  	this.value = value;
  }
  
  void serializeOut(CMMOFWriter s)
    throws IOException
  {
    s.print(name);
    // An unset value prints the bare name, so a qualifier Key prints as Key.
    if (value.set) {
      s.print("("+value.toSerializeString()+")");
    }
  }
  
  /**
   * Reads the qualifier name, then parses its value from '(' up to and
   * including the balancing ')' character.
   */
  static CMQualifier unserializeIn(CMMOFReader s, Vector qualDefns)
    throws IOException, CMBadSyntaxException
  {
    s.skipWhitespace();
    StringBuffer token = new StringBuffer(80);
    // The name ends at whitespace or '('; if readToken reports failure, the partial token is shown
    // in the error.
    if(!s.readToken(token, CMMOFReader.WHITESPACE_STR+"(", ";,)[]{}")) {
      throw new CMBadSyntaxException("Syntax error in qualifier name: " + 
			    token.toString());
    }
    // Linear, case-sensitive search of the definitions; the first equal name wins and q is reset
    // to null on each miss, so no match leaves null.
    Enumeration e = qualDefns.elements();
    CMQualifier q = null;
    while (e.hasMoreElements()) {
      q = (CMQualifier)e.nextElement();
      if (q.getName().equals(token.toString())) {
	break;
      } else {
	q = null;
      }
    }
    if (q == null) {
      throw new CMBadSyntaxException("Syntax error in qualifier " +
				     token.toString() +
				     ", invalid name");
    }
    // The copy inherits type, scope and flavor and gets its own value, leaving the entry in
    // qualDefns unchanged.
    q = new CMQualifier(q);
    s.skipWhitespace();
    // A use must always carry a parenthesised value; the '(' is consumed here.
    if (!s.startsWith("(")) {
      throw new CMBadSyntaxException("Qualifier " + q.name + 
				     " has no value");
    }
    StringBuffer qualVal = new StringBuffer();
    boolean first = true;
    // A quoted token keeps its spaces; adjacent string literals, such as "a " "b", arrive as
    // several tokens and are joined into one below.
    while (true) {
      s.skipWhitespace();
      // The matching ')' is consumed here; empty parentheses pass an empty string to
      // setSerialized.
      if (s.startsWith(")")) break;
      token.setLength(0);
      if (!s.readToken(token, CMMOFReader.WHITESPACE_STR+")", ";([]{}")) {
	throw new CMBadSyntaxException("Syntax error in qualifier " + q.name +
			      " value, ')' expected");
      }
      // For later tokens the closing quote of the text so far and the opening quote of the new
      // token are both dropped before joining, so "\"a \"" and "\"b\"" give "\"a b\"".
      if (first) {
	qualVal.append(token.toString());
	first = false;
      } else {
	// join with the previous token, dropping one character on each side of the join
	qualVal.setLength(qualVal.length()-1);
	qualVal.append(token.toString().substring(1));
      }
    }
    try {
      // The text is interpreted according to the type copied from the definition; a
      // NumberFormatException is rethrown with the qualifier name and the text added.
      q.value.setSerialized(qualVal.toString());
    } catch (NumberFormatException ex) {
      throw new NumberFormatException("Failed to set qualifier value"+
                                      " for " + q.name + " to " +
                                      qualVal.toString() +" : " +
                                      ex.getMessage() );
    } catch (CMTransactionConflictException ex) {
      // Can't happen on an unpublished object
      throw new RuntimeException(ex.getMessage());
    }
    return q;
  }

  /**
   * "Qualifier Enabled : boolean = true, Scope(class,property),
   *                          Flavor(DisableOverride);"
   */
  public void serializeDefinitionOut(CMMOFWriter s)
    throws IOException
  {
    // Writes one definition line in the same form that unserializeDefinitionIn reads back.
    s.print("Qualifier " + name + " : " + value.type.toString());
    if (value.set) {
      s.print(" = " + value.toSerializeString());
    }
    // Names are always printed in the fixed order class, property, method, parameter, whatever
    // order they were parsed in; scopeFlags 5 (1|4) prints Scope(class,method), and a parsed "any"
    // prints all four names.
    if (scopeFlags != 0) {
      s.print(", Scope(");
      // first suppresses the comma before the first name printed.
      boolean first = true;
      if ((scopeFlags & CLASS_SCOPE) != 0) {
	if (!first) s.print(",");
	first = false;
	s.print(CLASS_SCOPE_STR);
      }
      if ((scopeFlags & PROPERTY_SCOPE) != 0) {
	if (!first) s.print(",");
	first = false;
	s.print(PROPERTY_SCOPE_STR);
      }
      if ((scopeFlags & METHOD_SCOPE) != 0) {
	if (!first) s.print(",");
	first = false;
	s.print(METHOD_SCOPE_STR);
      }
      if ((scopeFlags & PARAMETER_SCOPE) != 0) {
	if (!first) s.print(",");
	first = false;
	s.print(PARAMETER_SCOPE_STR);
      }
      s.print(")");
    }
    // flavorFlags 6 (2|4) prints Flavor(Restricted,Translatable).
    if (flavorFlags != 0) {
      s.print(", Flavor(");
      boolean first = true;
      if ((flavorFlags & DISABLE_OVERRIDE_FLAVOR) != 0) {
	if (!first) s.print(",");
	first = false;
	s.print(DISABLE_OVERRIDE_FLAVOR_STR);
      }
      if ((flavorFlags & RESTRICTED_FLAVOR) != 0) {
	if (!first) s.print(",");
	first = false;
	s.print(RESTRICTED_FLAVOR_STR);
      }
      if ((flavorFlags & TRANSLATABLE_FLAVOR) != 0) {
	if (!first) s.print(",");
	first = false;
	s.print(TRANSLATABLE_FLAVOR_STR);
      }
      s.print(")");
    }
    // The ';' ends the definition, matching the terminator the parser stops at.
    s.println(";");
  }

  static CMQualifier unserializeDefinitionIn(CMMOFReader s)
    throws IOException, CMBadSyntaxException
  {
    s.skipWhitespace();
    // The keyword includes one literal space character, so "Qualifier" followed by a tab fails
    // here.
    if (!s.startsWith("Qualifier ")) {
      throw new CMBadSyntaxException("Missing \"Qualifier \" keyword");
    }
    s.skipWhitespace();
    StringBuffer qualName = new StringBuffer(80);
    if (!s.readToken(qualName, CMMOFReader.WHITESPACE_STR+":", ";,()[]{}")) {
      throw new CMBadSyntaxException("Syntax error in qualifier definition: " + 
			    qualName.toString());
    }
    s.skipWhitespace();
    if (!s.startsWith(":")) {
      throw new CMBadSyntaxException("Syntax error in qualifier definition, " +
			    "':' expected");
    }
    s.skipWhitespace();
    // CMType parses the type name; the CMValue starts with that type and no value set.
    CMType type = CMType.unserializeIn(s);
    CMQualifier q = new CMQualifier(qualName.toString(), new CMValue(type));
    s.skipWhitespace();

    // is there an initial value?
    if (s.startsWith("=")) {
      s.skipWhitespace();
      qualName.setLength(0);
      // The default value token ends at whitespace, ',' or ';'.
      if (!s.readToken(qualName, CMMOFReader.WHITESPACE_STR+",;", 
			       "()[]{}")) {
        throw new CMBadSyntaxException("Syntax error in default value for " +
			      "qualifier " + q.name +
			      ", ',' or ';' expected");
      }
      try {
        q.value.setSerialized(qualName.toString());
      } catch (NumberFormatException ex) {
        throw new NumberFormatException("Failed to set qualifier value"+
                                        " for " + q.name + " to " +
                                        qualName.toString() +" : " +
                                        ex.getMessage() );
      } catch (CMTransactionConflictException ex) {
        // Can't happen on an unpublished object
        throw new RuntimeException(ex.getMessage());
      }
      s.skipWhitespace();
    }

    // With no options, the ';' is consumed and both flag fields stay 0.
    if (s.startsWith(";")) return q;  // all done
    if (!s.startsWith(",")) {
      throw new CMBadSyntaxException("Syntax error in qualifier definition " +
			      "for " + q.name + ", ',' expected");
    }

    while (true) {
      s.skipWhitespace();
      if (s.startsWith(";")) break;  // all done

      // parse the remaining options
      if (s.startsWith("Scope")) {
	// The '(' must be reached; a failed skipThrough is a syntax error.
	if (!s.skipThrough('(', ");")) {
	  throw new CMBadSyntaxException("Syntax error in qualifier " +
			        "scope, '(' expected");
	}
	while (true) {
	  s.skipWhitespace();
	  if (s.startsWith(")")) {  // end of these options
	    s.skipWhitespace();
	    // The comma after ')' is optional, so "Scope(class) Flavor(Restricted)" with no comma
	    // between them also parses.
	    s.startsWith(",");  // ignore the comma
	    break;
	  }
	  // Commas between items are optional, so "Scope(class property)" gives the same flags as
	  // "Scope(class,property)".
	  s.startsWith(",");  // ignore the comma
	  s.skipWhitespace();
	  // Keywords match by prefix: on "classes", "class" is consumed and the remaining "es" then
	  // fails as an unknown argument.
	  if (s.startsWith("any")) {
	    q.scopeFlags = CLASS_SCOPE | PROPERTY_SCOPE | METHOD_SCOPE | PARAMETER_SCOPE;
	    continue;
	  } else if (s.startsWith(CLASS_SCOPE_STR)) {
	    // Repeating a name is harmless because OR-ing the same bit again changes nothing.
	    q.scopeFlags = q.scopeFlags | CLASS_SCOPE;
	    continue;
	  } else if (s.startsWith(PROPERTY_SCOPE_STR)) {
	    q.scopeFlags = q.scopeFlags | PROPERTY_SCOPE;
	    continue;
	  } else if (s.startsWith(METHOD_SCOPE_STR)) {
	    q.scopeFlags = q.scopeFlags | METHOD_SCOPE;
	    continue;
	  } else if (s.startsWith(PARAMETER_SCOPE_STR)) {
	    q.scopeFlags = q.scopeFlags | PARAMETER_SCOPE;
	    continue;
	  } else {
	    throw new CMBadSyntaxException("Syntax error in qualifier " +
				  "scope, unknown Scope argument");
	  }
	}

      } else if (s.startsWith("Flavor")) {
	if (!s.skipThrough('(', ");")) {
	  throw new CMBadSyntaxException("Syntax error in qualifier " +
			        "flavor, '(' expected");
	}
	while (true) {
	  s.skipWhitespace();
	  if (s.startsWith(")")) {  // end of these options
	    s.skipWhitespace();
	    s.startsWith(",");  // ignore the comma
	    break;
	  }
	  s.startsWith(",");  // ignore the comma
	  s.skipWhitespace();
	  // Flavor keywords are case-sensitive, so "restricted" is rejected.
	  if (s.startsWith(DISABLE_OVERRIDE_FLAVOR_STR)) {
	    q.flavorFlags = q.flavorFlags | DISABLE_OVERRIDE_FLAVOR;
	    continue;
	  } else if (s.startsWith(RESTRICTED_FLAVOR_STR)) {
	    q.flavorFlags = q.flavorFlags | RESTRICTED_FLAVOR;
	    continue;
	  } else if (s.startsWith(TRANSLATABLE_FLAVOR_STR)) {
	    q.flavorFlags = q.flavorFlags | TRANSLATABLE_FLAVOR;
	    continue;
	  } else {
	    throw new CMBadSyntaxException("Syntax error in qualifier " +
				  "flavor, unknown Flavor argument");
	  }
	}

      } else {
	// After a comma, only Scope, Flavor or the closing ';' may follow.
	throw new CMBadSyntaxException("Syntax error in qualifier " +
			      "definition for " + q.name + ", " +
			      "\"Flavor\" or \"Scope\" expected");

      }
    } // end of parsing options
    // The closing ';' was already consumed by the check at the top of the loop.
    return q;
  }


  static CMQualifier[] unserializeDefinitionListIn(CMMOFReader s)
    throws IOException, CMBadSyntaxException
  {
    s.skipWhitespace();
    if (!s.startsWith("qualifier definition list ")) {
      throw new CMBadSyntaxException("Missing \"qualifier definition list\" " +
			    "keywords");
    }
    s.skipWhitespace();
    // Everything after the '{' is the body of the list.
    if (!s.skipThrough('{', "}")) {
      throw new CMBadSyntaxException("Syntax error in qualifier definition list: " +
			    "'{' expected");
    }
    // Stays null until the first definition, so an empty list "{}" returns null rather than an
    // empty array.
    CMQualifier qList[] = null;
    CMQualifier q = null;
    while (true) {
      s.skipWhitespace();
      if (s.startsWith("}")) break;  // all done
      // Only lines starting with // are skipped, up to the newline.
      if (s.startsWith("//")) {
	s.skipThrough('\n', null);
	continue;
      }
      q = unserializeDefinitionIn(s);
      // check for duplicates
      if (qList != null) {
	for (int i=0; i<qList.length; i++) {
	  if (qList[i].getName().equals(q.getName())) {
	    throw new CMBadSyntaxException("Duplicate qualifier name: " + q.getName());
	  }
	}
      }
      // add to end of array
      if (qList == null) {
	// The array grows by one slot per definition and is copied each time, keeping file order.
	qList = new CMQualifier[1];
      } else {
	CMQualifier tmp[] = qList;
	qList = new CMQualifier[tmp.length+1];
	System.arraycopy(tmp, 0, qList, 0, tmp.length);
      }
      qList[qList.length-1] = q;
    }
    return qList;
  }

  /**
   * Dump out the list of qualifiers.
   */ 
  static void serializeListOut(CMMOFWriter s, Enumeration qualifiers)
    throws IOException
  {
    // dump out the list of qualifier values
    s.print("[");
    // Entries after the first are preceded by a comma, a newline and five spaces, so two unset
    // qualifiers A and B print "[A," then a line "     B]".
    boolean first = true;
    while (qualifiers.hasMoreElements()) {
      CMQualifier q = (CMQualifier)qualifiers.nextElement();
      if (!first) {
	s.println(",");
	s.print("     ");
      }
      q.serializeOut(s);
      first = false;
    }
    s.print("]");
  }


  static Vector unserializeListIn(CMMOFReader s, Vector defn)
    throws IOException, CMBadSyntaxException
  {
    // read in list of qualifier instances
    s.skipWhitespace();
    // The '[' is required and consumed; the loop then runs until ']'.
    if (!s.startsWith("[")) {
      throw new CMBadSyntaxException("Missing \"[\" keyword");
    }
    Vector v = new Vector();
    while (true) {
      s.skipWhitespace();
      if (s.startsWith("]")) break;
      // Each entry is resolved against defn, so one unknown name fails the whole list.
      CMQualifier q = CMQualifier.unserializeIn(s, defn);
      v.addElement(q);
      s.skipWhitespace();
      // Commas between entries are optional.
      s.startsWith(",");  // ignore the comma
    }
    return v;
  }

}
