/*
 * Holds a named, typed parameter of a class definition, backed by a CMValue that carries the type
 * and an optional default, plus qualifiers. unserializeIn reads "type name [= default]" from a
 * CMMOFReader. serializeOut writes the same form with the qualifiers first, and toString renders
 * that into a String. Instance table defaults are read between double quotes by
 * CMValue.unserializeInstTable. Other defaults are read with readToken and passed to
 * CMValue.setSerialized.
 */
package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Similar to a CMValue object, but is represented in the 
 * class definition instead of in the instance data.
 */

public class CMParameter {

  String name;
  CMValue value;
  Vector qualifiers;

  /** Create a new parameter of the given name and type.
   */
  CMParameter (String name, CMType type) {
    if (name == null || type == null) 
      throw new IllegalArgumentException("Unable to construct object CMParameter: Invalid Argument(s)");

    this.name = name;
    // Wraps the type in a new CMValue, which serializeOut treats as a default only once isSet is
    // true.
    this.value = new CMValue(type);
    qualifiers = new Vector();
  }

  public CMParameter (String name, CMValue value) {
    if (name == null || value == null) 
      throw new IllegalArgumentException("Unable to construct object CMParameter: Invalid Argument(s)");
    this.name = name;
    this.value = value;
    qualifiers = new Vector();
  }

  public String getName() {
    return name;
  }

  public CMValue getValue() {
    return value;
  }

  /**
   * Returns the first qualifier whose name matches exactly. A null name throws
   * NullPointerException.
   */
  public CMQualifier getQualifier(String name) {
    Enumeration quals = qualifiers.elements();
    while (quals.hasMoreElements()) {
      CMQualifier q = (CMQualifier)quals.nextElement();
      if (name.equals(q.name))
        return q;
    }
    return null;
  }

  public Enumeration getQualifiers() {
    return qualifiers.elements();
  }

  /**
   * Accepts duplicates, unlike CMMethod.addQualifier; a null is ignored.
   */
  void addQualifier(CMQualifier q) {
    // Check that the qualifier name is not already present ??
    if (q != null)
      qualifiers.addElement(q);
  }

  void removeQualifier(String name) {
    CMQualifier q = getQualifier(name);
    if (q != null) 
      qualifiers.removeElement(q);
  }

  /**
   * When the value is set this writes "type name = serialized"; when unset it writes only "type
   * name".
   */
  void serializeOut(CMMOFWriter w) 
    throws IOException {
    if (qualifiers.size() > 0) 
      CMQualifier.serializeListOut(w, qualifiers.elements());
    w.print(value.type.toString() + " " + name);
      
    if (value.isSet()) 
      w.print(" = " + value.toSerializeString());
  }

  /**
   * Returns null if CMType.unserializeIn yields no type. Reading stops just before the ',' or ')'
   * that ends the parameter, leaving it for the caller's loop.
   */
  static CMParameter unserializeIn (CMMOFReader r)
    throws IOException, CMBadSyntaxException {
    r.skipWhitespace();
    CMType type = CMType.unserializeIn(r);
    if (type == null) {
        return null;
      }

    StringBuffer tmp_name = new StringBuffer(80);
    // parameter name followed by whitespace, ',' or ')'
    if (!r.readToken(tmp_name, CMMOFReader.WHITESPACE_STR + ",)", "{}"))
      throw new CMBadSyntaxException("Malformed parameter");
    CMParameter param = new CMParameter(tmp_name.toString(), type);
    r.skipWhitespace();
    // The '=' is optional; without it the value stays unset.
    if (r.startsWith("=")) {
      r.skipWhitespace();
      tmp_name.setLength(0); // clear stringbuffer
      // instance table type
      if (type.type == CMType.INSTANCE_TABLE) {
        // parse start and end quote
        if (!r.startsWith("\"")) 
          throw new CMBadSyntaxException("Syntax error in instance table parameter value: missing double quote.");
        try {
          // Any failure is rewrapped as CMBadSyntaxException with its message appended.
          param.value.unserializeInstTable(r);
        } catch (Exception e) {
          throw new CMBadSyntaxException("Syntax error in instance table parameter value: " + e.getMessage());
        }
        r.skipWhitespace();
        if (!r.startsWith("\"")) 
          throw new CMBadSyntaxException("Syntax error in instance table parameter value: missing double quote.");
        r.skipWhitespace();
        // startsWith consumes a following ';' when one is present; otherwise nothing more is read.
        if (!r.startsWith(";")) {
          }
      } else {
        // A default value stops at whitespace, ';', ',' or ')'; quoted values may contain them.
        if (!r.readToken(tmp_name, CMMOFReader.WHITESPACE_STR + ";),", "{}"))
          throw new CMBadSyntaxException("Syntax error in default parameter value");
        try {
          // The raw token is passed through, including any quotes and, inside quotes, the
          // backslashes that readToken kept.
          param.value.setSerialized(tmp_name.toString());
        } catch (CMTransactionConflictException e) {
          throw new RuntimeException(e.getMessage());
        }
      }
    }

    return param;
  }

/**
 * Serializes into a StringWriter through a CMMOFWriter with no log. bw.flush is needed because the
 * BufferedWriter holds the text until then. On error this returns a message String instead of
 * throwing.
 */
public String toString() {
  StringWriter w = new StringWriter();
  BufferedWriter bw = new BufferedWriter(w);
  CMMOFWriter mofw = new CMMOFWriter(bw);
  try {
    serializeOut(mofw);
    bw.flush();
  } catch (Exception e) {
    return "Error while converting to String: " + e.getMessage();
  }
  w.flush();
  return w.toString();
  }
}
