package com.hp.cmomc;

/**
  A CMNestedWhereOp is a where object
  used to subclause a larger where clause.  Its op string
  is parsed as a nested where clause, and its test result
  is that of the nested clause, negated if the not flag is set.
 */

class CMNestedWhereOp extends CMWhereOp {

/**
 * Set by parse(); validate, trim and test must not be called before it.
 */
CMWhere nestedWhere;

CMNestedWhereOp(CMWhere owner, String op, boolean not_flag) {
    super(owner, op, not_flag);
    }

/**
 * The op text is reparsed as a complete where clause; the false flag is passed through to
 * CMWhere.parse.
 */
void parse(CMContext context)
       throws CMBadSyntaxException, CMUnsetQueryVariableException {
    nestedWhere = new CMWhere(new CMStringParser(op));
    nestedWhere.parse(context, false);
    }

void validate(CMQueryTable tables[], CMContext context)
       throws CMBadSyntaxException, CMObjectNotFoundException, CMUnsetQueryVariableException {
    nestedWhere.validate(tables, context);
    }

void trim(CMContext context, CMQueryTable qt, CMQueryTable target) {
    nestedWhere.trim(context, qt, target);
    }

/**
 * The not flag is applied here rather than inside the nested clause.
 */
boolean test() {
  boolean nvbool = nestedWhere.test();
  if (not) 
    nvbool = !nvbool;
  return nvbool;
  }

}
