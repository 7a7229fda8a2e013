/*
 * Holds one method of a MOF class definition: its name, its return type and ordered vectors of
 * CMParameter and CMQualifier. serializeOut writes any qualifiers on their own line and then "type
 * name(params);". unserializeIn parses that same shape from a CMMOFReader and builds each
 * parameter with CMParameter.unserializeIn. Lookups by name scan the vectors in order.
 */
package com.hp.cmomc;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Straightforward wrapper class which mirrors a method of a class as
 * defined in the MOF definition of that class. 
 */

public class CMMethod {

  String name;
  CMType return_type;
  Vector parameters;
  Vector qualifiers;

  CMMethod (String name,
            CMType type) {
    if (name == null || type == null) 
      throw new IllegalArgumentException("Unable to construct object CMMethod: Invalid Argument(s)");

    this.name = name;
    this.return_type = type;
    parameters = new Vector();
    qualifiers = new Vector();
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the first parameter whose name matches exactly, case included. A null name throws
   * NullPointerException from name.equals.
   */
  public CMParameter getParameter(String name) {
    Enumeration params = parameters.elements();
    while (params.hasMoreElements()) {
      CMParameter p = (CMParameter)params.nextElement();
      if (name.equals(p.name))
        return p;
    }
    return null;
  }

  public Enumeration getParameters() {
    return parameters.elements();
  }

  void addParameter(CMParameter p) {
    if (p == null)
      throw new NullPointerException("Argument is null!");
    // Check that the parameter name is not already present ??
    parameters.addElement(p);
  }

  /**
   * Only the first parameter with that name is removed, because getParameter returns the first
   * match.
   */
  void removeParameter(String name) {
    CMParameter param = getParameter(name);
    if (param != null) 
      parameters.removeElement(param);
  }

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

  void addQualifier(CMQualifier q) {
    if (q == null)
      throw new NullPointerException("Argument is null!");
    // Check that the qualifier name is not already present ??
    qualifiers.addElement(q);
  }

  void removeQualifier(String name) {
    CMQualifier q = getQualifier(name);
    if (q != null) 
      qualifiers.removeElement(q);
  }

  /**
   * A separator is printed before every parameter but the first. For example, parameters a and b
   * come out as "name(a, b);".
   */
  void serializeOut(CMMOFWriter w) 
    throws IOException {
    if (qualifiers.size() > 0) {
      w.print("    ");
      CMQualifier.serializeListOut(w, qualifiers.elements());
      w.println();
    }
    
    w.print(" ");
    w.print(return_type.toString() + " " + name + "(");

    Enumeration params = parameters.elements();
    boolean needlf = false;
    while (params.hasMoreElements()) {
      CMParameter p = (CMParameter)params.nextElement();
      if (needlf)
        w.print(", ");
      p.serializeOut(w);
      needlf = true;
    }
    w.println(");");
  }

  /**
   * Reads the return type, then a name token that ends at whitespace or '(', then the '('. Each
   * loop pass takes an optional comma, then either a bracketed qualifier list or one parameter.
   * The loop ends at ')' followed by ';'. A '{' or '}' inside the name makes readToken return
   * false and raises "Malformed method".
   */
  static CMMethod unserializeIn (CMMOFReader r, 
                                 Vector standard_qualifiers)
    throws IOException, CMBadSyntaxException {
    CMType type;
    CMParameter param;
    r.skipWhitespace();
    type = CMType.unserializeIn(r);
    r.skipWhitespace();

    StringBuffer tmp_name = new StringBuffer(80);
    if (!r.readToken(tmp_name, CMMOFReader.WHITESPACE_STR + "(", "{}"))
      throw new CMBadSyntaxException("Malformed method");
    CMMethod method = new CMMethod(tmp_name.toString(), type);
    r.skipWhitespace();
    // skipThrough returns false on '{', '}', ';' or end of input before '(' is found.
    if (!r.skipThrough('(', "{};"))
      throw new CMBadSyntaxException("Malformed method (" + method.name + ")");
    Vector param_quals = null;
    while (true) {
      r.skipWhitespace();
      if (r.startsWith(")")) {
        // Anything up to the ';' after ')' is passed over, but a bracket or brace in that stretch
        // is a syntax error.
        if (!r.skipThrough(';',"{}()[]")) {
          throw new CMBadSyntaxException("Syntax error in method, ';' expected");
        }
        break;
      }
      // The comma is optional to this loop, so parameters separated only by whitespace also parse.
      if (r.startsWith(",")) r.skipWhitespace();
      r.mark(1);
      if (r.startsWith("[")) { // qualifier found
        r.reset();
        // The qualifiers wait here until the next parameter is parsed. A second list before that
        // parameter replaces the first.
        param_quals = CMQualifier.unserializeListIn(r, standard_qualifiers);
        continue;
      }
      // A token that names no type throws from CMType.unserializeIn.
      param = CMParameter.unserializeIn(r);
      // add parameter qualifiers to param, if there
      if (param_quals != null) {
        for (Enumeration qe = param_quals.elements(); qe.hasMoreElements(); ) {
          param.addQualifier((CMQualifier)qe.nextElement());
        }
        // Cleared so that a qualifier list applies to exactly one parameter.
        param_quals = null;
      }
      method.parameters.addElement(param);
      continue;
    }
    
    return method;
  }
}
