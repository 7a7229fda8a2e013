/*
 * Joins two where-clause sub-expressions with AND ("&", "&&", "and") or OR ("|", "||", "or"), with
 * the words matched in any case. validate always checks both sides; reduce and trim pass through
 * only for AND.
 */
package com.hp.cmomc;

class CMCompoundWhereOp extends CMWhereOp {

  CMWhereOp leftOp;
  CMWhereOp rightOp;

  int opCode;
  private static final int AND = 1;
  private static final int OR = 2;

  /**
   * Any other operator text throws IllegalArgumentException.
   */
  CMCompoundWhereOp(CMWhere w, String op, boolean negate) {
    super(w, op, negate);
    if (op.equals("&") || op.equals("&&") ||
        op.equalsIgnoreCase("and")) {
      opCode = AND;
    } else if (op.equals("|") || op.equals("||") ||
        op.equalsIgnoreCase("or")) {
      opCode = OR;
    } else {
      throw new IllegalArgumentException("Unknown op: " + op);
    }
  }
  void validate(CMQueryTable[] qtable_list, CMContext ctx)
      throws CMBadSyntaxException, CMObjectNotFoundException,
      CMUnsetQueryVariableException {
    leftOp.validate(qtable_list, ctx);
    rightOp.validate(qtable_list, ctx);
  }

  void reduce(CMContext ctx, boolean reduce_query_vars) {
    // An OR cannot be reduced; an AND reduces both sub-expressions
    if (opCode == OR) return;
    leftOp.reduce(ctx, reduce_query_vars);
    rightOp.reduce(ctx, reduce_query_vars);
  }
  void trim(CMContext ctx, CMQueryTable qtab1, CMQueryTable qtab2) {
    // As with reduce, OR leaves both sides untouched.
    if (opCode == OR) return;
    leftOp.trim(ctx, qtab1, qtab2);
    rightOp.trim(ctx, qtab1, qtab2);
  }
  boolean test() {
    boolean lval = leftOp.test();
    // The right side runs only when it can change the outcome: for AND when the left is true, for
    // OR when the left is false. An OR with a true left gives true, or false when negated.
    if ((lval && opCode == AND) || (!lval && opCode == OR)) {
      lval = rightOp.test();
    }
    if (not) lval = !lval;
    return lval;
  }
}
