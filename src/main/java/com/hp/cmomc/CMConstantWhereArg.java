/*
 * Holds a literal constant from a where clause and turns its text into a typed value once the
 * other operand of the comparison is known.
 */
package com.hp.cmomc;

class CMConstantWhereArg extends CMWhereArg {

  CMValue value;
  boolean negate;

  CMConstantWhereArg(String in_content, boolean in_negate) {
    super(in_content);
    negate = in_negate;
  }


  void validate(
    CMQueryTable[] in_tables,
    CMContext in_context,
    CMWhereArg in_arg)
      throws CMBadSyntaxException, CMObjectNotFoundException {

    CMType type;
    // Two constants can't take their type from each other: a quoted one is a string, else a number.
    if (in_arg instanceof CMConstantWhereArg) {
      type = new CMType(content.startsWith("\"") ? CMType.STRING_STR : CMType.FLOAT64_STR);
    } else {
      // The other operand is validated first, with this constant as its partner, so its type is
      // settled before it is read; a constant partner skips this call, which keeps two constants
      // from validating each other in a loop.
      in_arg.validate(in_tables, in_context, this);
      type = in_arg.getType();
    }
    value = new CMValue(type);
    try {
      value.setSerialized(content);
    } catch (CMTransactionConflictException ex) {
      throw new RuntimeException(ex.getMessage());
    }
    // Negation is applied after parsing, so content holds no sign; a type that cannot be negated
    // becomes a syntax error.
    if (negate) {
      try {
        value.negate();
      }
      catch (CMUnsupportedException ex) {
        throw new CMBadSyntaxException ("Unable to negate constant value (" +
          content + ") in where clause");
      }
    }
  }


  /**
   * Null until validate has run.
   */
  CMType getType() {
    if (value == null) return null;
    else return value.getType(); 
  }


  CMValue getValue() {
    return value;
  }

}
