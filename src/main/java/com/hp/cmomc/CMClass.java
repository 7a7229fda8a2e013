/*
 * Models a MOF class: its name, source file, qualifiers, parent link, subclasses, and its own
 * properties and methods. Property and method lookups walk the superclass chain, so inherited
 * members are visible, with the nearest class's members first. unserializeIn parses one class
 * declaration from a CMMOFReader, resolves its parent through a name table and registers itself as
 * the parent's subclass. unserializeListIn parses a "class list { ... }" block of such
 * declarations, and serializeOut writes MOF text back, optionally flattening inherited members.
 */
package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Represents a MOF class definition.
*/

public class CMClass {

  String                name;
  String		file_name;		// MOF file where class is defined
  boolean               is_association;
  boolean               is_abstract;
  Vector                qualifiers;
  /**
   * Kept even when super_class stays null, as happens when parsing without a class table;
   * serializeOut prints this name.
   */
  String		super_class_name;
  /**
   * Followed by getProperties, getMethods and serializeOut; null ends the chain.
   */
  CMClass		super_class;
  /**
   * Filled by each child's unserializeIn, skipping names already present.
   */
  Vector                sub_classes;
  Vector                properties;
  Vector                methods;

  /**
   * super_class_name starts null, so a class built here is printed with no parent.
   */
  CMClass(String name) {
    this.name = name;
    file_name = null;
    super_class = null;
    sub_classes = new Vector();
    qualifiers = new Vector();
    properties = new Vector();
    methods = new Vector();
  }

  /** Return the class name */
  public String getName() { return name; }

  /** Return the name of the MOF file where the class is defined */
  public String getMOFFileName() { return file_name; }
  void setMOFFileName(String file_name) { this.file_name = file_name; }

  public String getSuperClassName() { return super_class_name; }
  Enumeration getSubClasses() { return sub_classes.elements(); }

  /** Return an enumeration of the qualifiers of this class */
  public Enumeration getQualifiers() {
    // Copies into a new Vector, so the returned enumeration does not see later addQualifier or
    // removeQualifier calls. Only this class's own qualifiers are included, none from
    // superclasses.
    Vector v = new Vector();
    Enumeration e = qualifiers.elements();
    while (e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }
    return v.elements();
  }

  public CMQualifier getQualifier(String name) {
    if (name == null) throw new IllegalArgumentException("null name");
    Enumeration e = getQualifiers();
    CMQualifier q;
    while (e.hasMoreElements()) {
      q = (CMQualifier) e.nextElement();
      // Exact, case-sensitive match; the first qualifier with the name wins, and null means none.
      if (q.name.equals(name)) {
        return q;
      }
    }
    return null;
  }

  /**
   * Unlike getQualifier, an unknown name is an error here rather than a null result.
   */
  public Object getQualifierValue(String name) throws IllegalArgumentException {
    CMQualifier q = getQualifier(name);
    if (q == null)
      throw new IllegalArgumentException("\"" + name + "\" is not a valid " +
          "qualifier");
    return q.getValue().get();
  }

  void addQualifier(CMQualifier q) { qualifiers.addElement(q); }
  /**
   * Removes only the first qualifier with that name; an absent name is ignored.
   */
  void removeQualifier(String name) {
    CMQualifier q = getQualifier(name);
    if (q == null) return;
    if (qualifiers.contains(q)) qualifiers.removeElement(q);
  }

  /** Return an enumeration of the properties of this class and all
      its superclasses */
  public Enumeration getProperties() {
    Vector v = new Vector();
    Enumeration e;
    // Own properties are collected first, then the parent's, and so on up the chain, so a
    // first-match search finds the nearest declaration.
    for (CMClass c = this; c != null; c = c.super_class) {
      e = c.properties.elements();
      while (e.hasMoreElements()) {
        v.addElement(e.nextElement());
      }
    }
    return v.elements();
  }

  /**
   * Searches in getProperties order, so the nearest class's property wins; null if none match.
   */
  public CMProperty getProperty(String name) throws IllegalArgumentException {
    if (name == null) throw new IllegalArgumentException("null name");
    Enumeration e = getProperties();
    CMProperty p;
    while (e.hasMoreElements()) {
      p = (CMProperty) e.nextElement();
      if (p.name.equals(name))
        return p;
    }
    return null;
  }

  /** Return an enumeration of the methods of this class and all
      its superclasses */
  public Enumeration getMethods() {
    Vector v = new Vector();
    Enumeration e;
    for (CMClass c = this; c != null; c = c.super_class) {
      e =  c.methods.elements();
      while (e.hasMoreElements()) {
        v.addElement(e.nextElement());
      }
    }
    return v.elements();
  }

  /**
   * Same search as getProperty, applied to getMethods order.
   */
  public CMMethod getMethod(String name) throws IllegalArgumentException {
    if (name == null) throw new IllegalArgumentException("null name");
    Enumeration e = getMethods();
    CMMethod m;
    while (e.hasMoreElements()) {
      m = (CMMethod) e.nextElement();
      if (m.name.equals(name))
        return m;
    }
    return null;
  }

  /** Return true if the corresponding class or instance is abstract */
  public boolean isAbstract() {
    // Decided only by an Abstract qualifier on this class itself, matched case-sensitively. A
    // missing qualifier or a null or false value gives false, and the cast requires the value to
    // be a Boolean.
    CMQualifier q = getQualifier("Abstract");
    if (q == null)
      return false;
    Boolean bv = (Boolean) q.getValue().get();
    if (bv != null && bv.booleanValue())
      return true;
    else
      return false;
  }

  /** Return a string describing this class as it would appear in a MOF
      file (without imported elements) */
  public String toString() {
    StringWriter sw = new StringWriter();
    CMMOFWriter mw = new CMMOFWriter(new BufferedWriter(sw));
    // Written without inheritance, so only own members appear; any exception becomes the returned
    // error text instead of propagating.
    try { serializeOut(mw, false); }
    catch (Exception e) {
      return "Error while converting to String: " + e.getMessage();
    }
    sw.flush();
    return sw.toString();
  }

  public void serializeOut(CMMOFWriter mw, boolean inherit)
      throws IOException {
    Enumeration e;
    if (qualifiers != null && qualifiers.size() > 0) {
      mw.print("    ");
      CMQualifier.serializeListOut(mw, qualifiers.elements());
      mw.println();
    }
    mw.print("class " + name);
    if (super_class_name != null) {
      mw.print(":" + super_class_name);
    }
    mw.println(" {");
    // With inherit false each loop stops after this class; with true every ancestor's properties
    // and methods follow, nearest class first. Qualifiers are always this class's own.
    for (CMClass c = this; c != null; c = c.super_class) {
      e = c.properties.elements();
      while (e.hasMoreElements()) {
        ((CMProperty) e.nextElement()).serializeOut(mw, true);
      }
      if (!inherit) break;
    }
    for (CMClass c = this; c != null; c = c.super_class) {
      e = c.methods.elements();
      while (e.hasMoreElements()) {
        ((CMMethod) e.nextElement()).serializeOut(mw);
      }
      if (!inherit) break;
    }
    mw.println("};");
    mw.flush();
  }
  static CMClass unserializeIn(CMMOFReader mr, Hashtable class_table,
      Vector qualifier_table)
      throws IOException, CMBadSyntaxException {

    Vector classqs = null;

    mr.skipWhitespace();
    // Marking first lets reset return the '[' to the stream so the qualifier parser sees it.
    mr.mark(1);
    if (mr.startsWith("[")) {
      mr.reset();
      classqs = CMQualifier.unserializeListIn(mr, qualifier_table);
      mr.skipWhitespace();
      // Also skip any comments
      while (mr.startsWith("//")) {
        mr.skipThrough('\n', null);
        mr.skipWhitespace();
      }
    }

    String str;

    // The keyword must be followed by a space, so "class{" fails here.
    if (!mr.startsWith("class ")) {
      throw new CMBadSyntaxException("Missing \"class\" keyword");
    }

    mr.skipWhitespace();

    StringBuffer sb = new StringBuffer(80);
    // The name ends at whitespace, ':' or '{'; for "class Foo:Bar {" this reads "Foo".
    if (!mr.readToken(sb, CMMOFReader.WHITESPACE_STR + ":{", ";}")) {
      throw new CMBadSyntaxException("Syntax error in class name");
    }

    CMClass c = new CMClass(sb.toString());
    // Parsed qualifiers replace the empty Vector from the constructor.
    if (classqs != null) c.qualifiers = classqs;

    mr.skipWhitespace();
    CMClass super_c = null;
    if (mr.startsWith(":")) {
      mr.skipWhitespace();
      sb.setLength(0);
      if (!mr.readToken(sb, CMMOFReader.WHITESPACE_STR + "{", ";}")) {
        throw new CMBadSyntaxException("Syntax error in parent name for " +
            "class \"" + c.name + "\"");
      }
      str = sb.toString();
      // With a table, the parent must already be in it, so parents must be loaded before their
      // children. Without a table only the name is kept, and no subclass link is made.
      if (class_table != null) {
        if ((super_c = (CMClass) class_table.get(str)) == null)
          throw new CMBadSyntaxException("Parent class \"" + str +
              "\" (for " + c.name +
              ") is not a valid class");
        c.super_class = super_c;
      }
      // Retain class name even without a class table
      c.super_class_name = str;
    }

    if (!mr.skipThrough('{', "}")) {
      throw new CMBadSyntaxException("Syntax error in class \"" +
          c.name + "\"");
    }
    CMProperty p;
    CMMethod m;
    Enumeration e;
    Vector pendqlist = null;
    // Each pass handles one item: '}' ends the class, "//" skips a comment line, and '[' starts a
    // qualifier list held in pendqlist for the next member.
    for (;;) {
      mr.skipWhitespace();
      if (mr.startsWith("}")) {
        /* class ends */
        mr.startsWith(";");
        break;
      } else if (mr.startsWith("//")) {
        mr.skipThrough('\n', null);
      } else {
        // property/method declaration or basic qualifier
        mr.mark(1);
        if (mr.startsWith("[")) {
          mr.reset();
          // Two qualifier lists with no member between them are rejected.
          if (pendqlist != null) {
            throw new CMBadSyntaxException("Syntax error in class, " +
                "multiple qualifier lists");
          }
          pendqlist = CMQualifier.unserializeListIn(mr, qualifier_table);
          continue;
        }
        // Peeks at the rest of the line and resets, so the member parser still sees the whole
        // declaration. A '(' anywhere on it, as in "uint32 Start(boolean f);", selects the method
        // parser.
        mr.mark(160);
        str = mr.readLine().trim();
        mr.reset();
        if (str.indexOf('(') != -1) {
          // assume it's a method; we try to parse a property if no '(' found
          m = CMMethod.unserializeIn(mr, qualifier_table);
          if (pendqlist != null) {
            // add pending qualifiers (if any)
            e = pendqlist.elements();
            while (e.hasMoreElements()) {
              m.addQualifier((CMQualifier) e.nextElement());
            }
            pendqlist = null;
          }
          // A name already found in this class or any ancestor is dropped, keeping the first
          // declaration, and the qualifiers just attached are lost with it.
          if (c.getMethod(m.getName()) != null) {
            // already set
          } else {
            c.methods.addElement(m);
          }
        } else {
          try {
            // CMTransactionConflictException is rethrown unchecked, so callers see a
            // RuntimeException with the same message.
            p = CMProperty.unserializeIn(mr, true, null);
          } catch (CMTransactionConflictException ee) {
            throw new RuntimeException(ee.getMessage());
          }
          if (pendqlist != null) {
            // add pending qualifiers
            e = pendqlist.elements();
            while (e.hasMoreElements()) {
              p.addQualifier((CMQualifier) e.nextElement());
            }
            pendqlist = null;
          }
          if (c.getProperty(p.getName()) != null) {
            // already set
          } else {
            c.properties.addElement(p);
          }
        }
      }
    }
    // A qualifier list followed only by the closing brace has no member to attach to.
    if (pendqlist != null) {
      throw new CMBadSyntaxException("Syntax error in class, " +
          "dangling qualifier list");
    }
    // Runs only when the parent was resolved through a class table.
    if (super_c != null) {

      // Register as a subclass of the parent unless already there
      boolean is_duplicate = false;
      Enumeration l = super_c.sub_classes.elements();
      while (l.hasMoreElements()) {
        // Matching is by name, so parsing a same-named class again adds no second entry, and the
        // parent keeps the earlier object.
        if (((CMClass) l.nextElement()).name.equals(c.name)) {
          CMLog.getDefault().writemsg("cmomc.class", CMLog.TRACE,
              c.name + " is already a " + "subclass of " +
              super_c.name);
          is_duplicate = true;
          break;
        }
      }
      if (!is_duplicate)
        super_c.sub_classes.addElement(c);
    }


    return c;
  }

  /**
   * Returns null rather than an empty array for an empty list. Classes are not added to
   * class_table here, so each one can name only a parent already in the table.
   */
  static CMClass[] unserializeListIn(CMMOFReader mr,
      Hashtable class_table, Vector qualifier_table)
      throws IOException, CMBadSyntaxException {
    CMClass[] clist = null;
    CMClass c;

    mr.skipWhitespace();
    if (!mr.startsWith("class list ")) {
      throw new CMBadSyntaxException("Missing \"class list\" keywords");
    }
    mr.skipWhitespace();
    if (!mr.skipThrough('{', "}")) {
      throw new CMBadSyntaxException("Syntax error in class list: '{' " +
          "expected");
    }
    for (;;)  {
      mr.skipWhitespace();
      if (mr.startsWith("}")) break;
      if (mr.startsWith("//")) {
        mr.skipThrough('\n', null);
        continue;
      }
      c = CMClass.unserializeIn(mr, class_table, qualifier_table);
      if (clist == null) {
        clist = new CMClass[1];
      } else {
        // Each class grows the array by one through a full copy: with three classes it goes from 1
        // to 2 to 3 long.
        CMClass[] temp = new CMClass[clist.length + 1];
        System.arraycopy(clist, 0, temp, 0, clist.length);
        clist = temp;
      }
      clist[clist.length - 1] = c;
    }
    return clist;
  }
}
