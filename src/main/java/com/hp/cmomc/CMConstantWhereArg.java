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

    in_arg.validate(in_tables, in_context, this);
    value = new CMValue(in_arg.getType());
    try {
      value.setSerialized(content);
    } catch (CMTransactionConflictException ex) {
      throw new RuntimeException(ex.getMessage());
    }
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


  CMType getType() {
    if (value == null) return null;
    else return value.getType(); 
  }


  CMValue getValue() {
    return value;
  }

}
