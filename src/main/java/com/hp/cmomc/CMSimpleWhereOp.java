/*
 * Tests and applies one binary comparison from a where clause: =, !=, <, >, <=, >= or in, stored
 * as an op code plus the not flag. validate checks both arguments, and each side is given the
 * other side as its partner. reduce narrows one table when a property is compared with a constant.
 * It tries an index first on plain equality; otherwise it runs a generated query. trim narrows the
 * second table of a join using the value the first side currently yields. test decides one row:
 * 'in' goes to a membership scan over the right argument's value list, and every other op goes to
 * a single compare.
 */
package com.hp.cmomc;

import java.io.IOException;

class CMSimpleWhereOp extends CMWhereOp
{
  /**
   * The two operands are not assigned anywhere in this class, so they must be set before validate,
   * reduce, trim or test is called.
   */
  CMWhereArg leftArg;
  CMWhereArg rightArg;
  /**
   * Holds one of the constants below. != is stored as EQUAL with not set, so opCode alone cannot
   * tell = from !=.
   */
  int opCode;

  private static final int EQUAL = 1;
  private static final int LESS_THAN = 2;
  private static final int GREATER_THAN = 3;
  private static final int LESS_THAN_OR_EQUAL = 4;
  private static final int GREATER_THAN_OR_EQUAL = 5;
  private static final int IN = 6;
  
  /**
   * Maps the operator text to an op code. Only 'in' is matched case-insensitively; any text not
   * listed throws IllegalArgumentException.
   */
  CMSimpleWhereOp(CMWhere where, String op, boolean not)
  {
    super(where, op, not);

    if (op.equals("=")) {
      opCode = EQUAL;
    } else if (op.equals("!=")) {
      // this.not is forced to true whatever not was passed in, so a negated != still tests as not
      // equal rather than equal.
      opCode = EQUAL;
      this.not = true;
    } else if (op.equals("<")) {
      opCode = LESS_THAN;
    } else if (op.equals(">")) {
      opCode = GREATER_THAN;
    } else if (op.equals("<=")) {
      opCode = LESS_THAN_OR_EQUAL;
    } else if (op.equals(">=")) {
      opCode = GREATER_THAN_OR_EQUAL;
    } else if (op.equalsIgnoreCase("in")) {
      opCode = IN;
    } else {
      throw new IllegalArgumentException("Unknown op: " + op);
    }
  }
  
  void validate(CMQueryTable[] qt, CMContext context)
    throws CMBadSyntaxException, CMObjectNotFoundException
  {
    // Each side validates with the other as partner; a subquery argument, for one, runs its query
    // during this step.
    leftArg.validate(qt, context, rightArg);
    rightArg.validate(qt, context, leftArg);
  } 

  /**
   * Narrows the property side's query table in place, setting both table and reducedTable to the
   * result. With indexOnly true, only the index lookup is tried.
   */
  void reduce(CMContext context, boolean indexOnly)
  {
    CMPropertyWhereArg lArg;
    CMConstantWhereArg rconst = null;
    CMWhereArg rArg = null;
    CMContext queryContext;
    
    // currently only handle case where there is an
    // expression with two args, one of which is
    // a CMConstantWhereArg and the other is a
    // CMPropertyWhereArg.
    //
    // Two constants name no table to narrow.
    if (leftArg instanceof CMSubqueryWhereArg ||
        rightArg instanceof CMSubqueryWhereArg ||
        (leftArg instanceof CMConstantWhereArg && rightArg instanceof CMConstantWhereArg)) {
      return;
    } else {
      queryContext = context;
      // Whichever side holds the constant, lArg ends up as the property and rconst as the
      // constant. For example, 5 < p gives lArg p and rconst 5.
      if (leftArg instanceof CMConstantWhereArg) {
        lArg = (CMPropertyWhereArg)rightArg;
        rconst = (CMConstantWhereArg)leftArg;
      } else if (rightArg instanceof CMConstantWhereArg) {
        lArg = (CMPropertyWhereArg)leftArg;
        rconst = (CMConstantWhereArg)rightArg;
      } else if (leftArg instanceof CMSubqueryWhereArg) {
        lArg = (CMPropertyWhereArg)rightArg;
        rArg = (CMSubqueryWhereArg)leftArg;
      } else if (rightArg instanceof CMSubqueryWhereArg) {
        lArg = (CMPropertyWhereArg)leftArg;
        rArg = (CMSubqueryWhereArg)rightArg;
      } else {
        // Two property arguments relate two tables; that case is handled by trim, not here.
        return;
      }
    }

    CMQueryTable qt = lArg.queryTable;
      
    // Only a plain, un-negated equality can use an index, because an index lookup returns rows
    // matching one value and cannot express <, >, or not.
    if (opCode == EQUAL && !not && rArg == null) {
      // check for index
      //
      if (where.reduceLogLevel >= CMLog.DEBUG)
      {
        CMLog.getDefault().writemsg("cmom.where.reduce", CMLog.DEBUG, 
          "Checking for index of "+lArg.propertyName+" in table "+lArg.tableName);
      }
    
      // A null result is treated as no usable index and falls through to the query path below.
      CMInstanceTable it = qt.table.reduceByIndex(lArg.propertyName,
                                                  rconst.getValue().get());
      if (it != null)
      {
        // index found
        //
        if (where.reduceLogLevel >= CMLog.TRACE)
        {
          CMLog.getDefault().writemsg("cmom.where.reduce", CMLog.TRACE, 
            "Reduced "+lArg.tableName+" to "+it.size()+
            " using index for "+lArg.propertyName+
            " ("+rconst.content+" "+rconst.content.getClass().getName()+")");
        }
        
        // Both fields get the same narrowed table so that a later reduce or trim on this table
        // starts from these rows.
        qt.table = it;
        qt.reducedTable = it;
        
        return;
      }
    }

    // With indexOnly true and no index hit, the table is left exactly as it was.
    if (indexOnly == false) {
      // reduce using a new query built from this
      // where clause.

      String expr = "";

      String notString = "";
      if (not)
        notString = "not";

      if (rconst != null) {
        // Builds a query string such as "* from T where p not = 5"; when not is false the
        // notString is empty and leaves a double space, which the tokenizer skips.
        // The property goes first, so the operator is mirrored when the constant was the left.
        expr = "* from " + lArg.tableName + " where "+
               lArg.propertyName + " " +
               notString + " " + (rconst == leftArg ? mirror(op) : op) + " " +
               rconst.getValue().toSerializeString();
      } else {
        expr = "* from " + lArg.tableName + " where "+
               lArg.propertyName + " " +
               notString + " " + op + " " +
               rArg.content;
      }

      if (where.reduceLogLevel >= CMLog.TRACE)
      {
        CMLog.getDefault().writemsg("cmom.where.reduce", CMLog.TRACE, 
          "Reducing "+lArg.tableName+" using: "+expr);
      }
    
      // Run the query in a separate context that holds
      // the already reduced table.
      // 
      if (qt.reducedTable != null) {
        // Without a prior reduction the query runs against the caller's context and its full
        // table. With one, a fresh context holding only the reduced rows under the same table name
        // makes each reduction filter the last.
        queryContext = new CMContext();
        try
        {
          queryContext.beginTransaction();
          queryContext.addInstanceTable(qt.reducedTable, lArg.tableName);
          queryContext.commitTransaction();
        }
        catch (CMException e)
        {
          // Setup failures are rethrown unchecked with only the message, since reduce declares no
          // checked exceptions.
          throw new RuntimeException(e.getMessage());
        }
        catch (CMTransactionConflictException e)
        {
          throw new RuntimeException(e.getMessage());
        }
        catch (CMObjectExistsException e)
        {
          throw new RuntimeException(e.getMessage());
        }
      }
  
      // The generated text goes through the same parser and query engine as user queries, so the
      // constant's serialized form must parse back to the same value.
      CMQuery query = new CMQuery(queryContext, new CMStringParser(expr));
      CMInstanceTable it = null;
    
      try
      {
        it = query.run();
      }
      catch (CMException e)
      {
        // Every checked failure is logged at ERROR with its exception, then rethrown as a
        // RuntimeException carrying only the message.
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      catch (InterruptedException e)
      {
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      catch (CMBadSyntaxException e)
      {
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      catch (CMObjectNotFoundException e)
      {
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      catch (CMObjectExistsException e)
      {
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      catch (IOException e)
      {
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      catch (CMUnsetQueryVariableException e)
      {
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      catch (CMTransactionConflictException e)
      {
        CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
        throw new RuntimeException(e.getMessage());
      }
      // Undoes the addInstanceTable above, so every add into the temporary context is paired with
      // a remove.
      if (qt.reducedTable != null) {
        try
        {
          queryContext.beginTransaction();
          queryContext.removeInstanceTable(qt.reducedTable);
          queryContext.commitTransaction();
        }
        catch (CMTransactionConflictException e)
        {
          throw new RuntimeException("Unexpected transaction conflict");
        }
      }
      // The query result replaces both fields. Any later reduce on this table then filters these
      // rows instead of the originals.
      qt.table = it;
      qt.reducedTable = it;
    
      if (where.reduceLogLevel >= CMLog.TRACE)
      {
        CMLog.getDefault().writemsg("cmom.where.reduce", CMLog.TRACE, 
          "Reduced "+lArg.tableName+" to "+it.size()+
          " using "+expr);
      }
    }
  }

  /**
   * The operator for the same comparison with its operands swapped: "a < b" is "b > a".
   */
  private static String mirror(String op) {
    if (op.equals("<")) return ">";
    if (op.equals(">")) return "<";
    if (op.equals("<=")) return ">=";
    if (op.equals(">=")) return "<=";
    // = and != are symmetric and come back unchanged, as does any other text.
    return op;
  }

  /**
   * For a join condition between two tables, takes the value the qt1 side currently yields and
   * narrows qt2 to rows comparing to it under this op. table and trimmedTable of qt2 are replaced.
   */
  void trim(CMContext context, CMQueryTable qt1, CMQueryTable qt2)
  {
    // currently only handle case where there is an
    // expression with two args each of which is a
    // CMPropertyWhereArg.
    //
    if (!(leftArg instanceof CMPropertyWhereArg &&
        rightArg instanceof CMPropertyWhereArg))
      return;

    CMPropertyWhereArg lArg = null, rArg = null;
    
    // Each side is sorted by the table it names: the qt1 side becomes lArg and the qt2 side rArg.
    // A side naming neither table ends the trim.
    if (((CMPropertyWhereArg)leftArg).queryTable == qt1) {
      lArg = (CMPropertyWhereArg)leftArg;
    } else if (((CMPropertyWhereArg)leftArg).queryTable == qt2) {
      rArg = (CMPropertyWhereArg)leftArg;
    } else {
      return;
    }

    if (((CMPropertyWhereArg)rightArg).queryTable == qt1) {
      lArg = (CMPropertyWhereArg)rightArg;
    } else if (((CMPropertyWhereArg)rightArg).queryTable == qt2) {
      rArg = (CMPropertyWhereArg)rightArg;
    } else {
      return;
    }
    // Both sides on one table: no join between qt1 and qt2 to trim by.
    if (lArg == null || rArg == null)
      return;

    CMContext queryContext = context;

    // With no current value there is nothing to compare, so qt2 keeps its rows.
    CMValue val = lArg.getValue();
    if (val == null)
      return;

    if (opCode == EQUAL && !not) {
      // check for index
      //
      if (where.trimLogLevel >= CMLog.DEBUG)
      {
        CMLog.getDefault().writemsg("cmom.where.trim", CMLog.DEBUG, 
          "Checking for index of "+rArg.propertyName+" in table "+rArg.tableName);
      }
    
      // The index lookup uses the qt1 value against the qt2 property. A null result falls through
      // to the query path.
      CMInstanceTable it = rArg.queryTable.table.reduceByIndex(rArg.propertyName,
                                                               val.get());
      if (it != null)
      {
        // index found
        //
        if (where.trimLogLevel >= CMLog.TRACE)
        {
          CMLog.getDefault().writemsg("cmom.where.trim", CMLog.TRACE, 
            "Trimmed "+rArg.tableName+" to "+it.size()+
            " using index for "+rArg.propertyName+
            " ("+lArg.content+" = "+val.get()+")");
        }
        
        // Only the trim fields change here; reducedTable keeps whatever reduce left.
        rArg.queryTable.trimmedTable = it;
        rArg.queryTable.table = it;

        return;
      }
    }

    String notString = "";
    if (not)
      notString = "not";

    // The qt2 property goes first, so the operator is mirrored when the qt1 side was the left.
    String expr = "* from " + rArg.tableName + " where "+
                  rArg.propertyName + " " +
                  notString + " " + (lArg == leftArg ? mirror(op) : op) + " " +
                  val.toSerializeString();
    if (where.trimLogLevel >= CMLog.TRACE)
    {
      CMLog.getDefault().writemsg("cmom.where.trim", CMLog.TRACE, 
        "Trimming "+rArg.tableName+" using: "+expr);
    }

    // Run the query in a separate context that holds
    // the already trimmed or reduced table.
    // 
    if (rArg.queryTable.reducedTable != null ||
        rArg.queryTable.trimmedTable != null) {
      queryContext = new CMContext();
      try
      {
        queryContext.beginTransaction();
        // When both narrowed tables exist, trimmedTable is the one loaded and queried.
        if (rArg.queryTable.trimmedTable != null)
          queryContext.addInstanceTable(rArg.queryTable.trimmedTable, rArg.tableName);
        else 
          queryContext.addInstanceTable(rArg.queryTable.reducedTable, rArg.tableName);
        queryContext.commitTransaction();
      }
      catch (CMException e)
      {
        throw new RuntimeException(e.getMessage());
      }
      catch (CMTransactionConflictException e)
      {
        throw new RuntimeException(e.getMessage());
      }
      catch (CMObjectExistsException e)
      {
        throw new RuntimeException(e.getMessage());
      }
    }
  
    CMQuery query = new CMQuery(queryContext, new CMStringParser(expr));
    CMInstanceTable it = null;
  
    try
    {
      it = query.run();
    }
    catch (CMException e)
    {
      CMLog.getDefault().writeException("cmom.where.trim", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    catch (InterruptedException e)
    {
      CMLog.getDefault().writeException("cmom.where.trim", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    catch (CMBadSyntaxException e)
    {
      CMLog.getDefault().writeException("cmom.where.trim", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    catch (CMObjectNotFoundException e)
    {
      CMLog.getDefault().writeException("cmom.where.trim", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    catch (CMObjectExistsException e)
    {
      CMLog.getDefault().writeException("cmom.where.trim", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    catch (IOException e)
    {
      CMLog.getDefault().writeException("cmom.where.trim", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    catch (CMUnsetQueryVariableException e)
    {
      CMLog.getDefault().writeException("cmom.where.trim", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    catch (CMTransactionConflictException e)
    {
      CMLog.getDefault().writeException("cmom.where.reduce", CMLog.ERROR, e);
      throw new RuntimeException(e.getMessage());
    }
    // The table that was added above is the one removed.
    if (rArg.queryTable.trimmedTable == null && rArg.queryTable.reducedTable != null) {
      try
      {
        queryContext.beginTransaction();
        queryContext.removeInstanceTable(rArg.queryTable.reducedTable);
        queryContext.commitTransaction();
      }
      catch (CMTransactionConflictException e)
      {
        throw new RuntimeException("Unexpected transaction conflict");
      }
    } else if (rArg.queryTable.trimmedTable != null) {
      try
      {
        queryContext.beginTransaction();
        queryContext.removeInstanceTable(rArg.queryTable.trimmedTable);
        queryContext.commitTransaction();
      }
      catch (CMTransactionConflictException e)
      {
        throw new RuntimeException("Unexpected transaction conflict");
      }
    }
    // reducedTable is left untouched, so it still holds the reduce result while trimmedTable holds
    // the latest trim.
    rArg.queryTable.table = it;
    rArg.queryTable.trimmedTable = it;

    if (where.trimLogLevel >= CMLog.TRACE)
    {
      CMLog.getDefault().writemsg("cmom.where.trim", CMLog.TRACE, 
        "Trimmed "+rArg.tableName+" to "+it.size()+
        " using "+expr);
    }
  }

  /**
   * Compares left with right once and maps the sign of compare onto the op. For example, compare
   * returning -1 under LESS_THAN gives true, or false when not is set.
   */
  private boolean simpleTest()
  {
    int val;

    try
    {
      CMValue lVal = leftArg.getValue();
      // A missing value on either side returns false before not is applied, so negation never
      // turns a missing value into a match.
      if (lVal == null)
        return false;

      CMValue rVal = rightArg.getValue();
      if (rVal == null)
        return false;
      
      val = lVal.compare(rVal);
    }
    catch (CMBadTypeException e)
    {
      CMLog.getDefault().writeException("cmom.where.test", CMLog.ERROR, e, 
        "Unexpected CMBadTypeException testing values in query");
      return false;
    }

    boolean rval;

    if (opCode == EQUAL) {
      if (val != 0)
        rval = false;
      else
        rval = true;
    } else if (opCode == LESS_THAN) {
      if (val >= 0)
        rval = false;
      else
        rval = true;
    } else if (opCode == GREATER_THAN) {
      if (val <= 0)
        rval = false;
      else
        rval = true;
    } else if (opCode == LESS_THAN_OR_EQUAL) {
      if (val > 0)
        rval = false;
      else
        rval = true;
    } else if (opCode == GREATER_THAN_OR_EQUAL) {
      if (val < 0)
        rval = false;
      else
        rval = true;
    } else {
      // IN is never tested here because test routes it to complexTest.
      return false;
    }

    if (not)
      return !rval;
    else
      return rval;
  }    

  /**
   * Scans the right argument's value list for one equal to the left value, stopping at the first
   * hit. For example, 3 in (1, 3, 5) matches at index 1 and gives true. An empty list gives false,
   * so not in over an empty list is true. A null list, null left value or type mismatch returns
   * false unflipped.
   */
  private boolean complexTest()
  {
    CMValue[] rVal = rightArg.getValues();
    CMValue lVal = leftArg.getValue();
    if (rVal == null || lVal == null)
      return false;

    int val;
    boolean rval = false;
    boolean matchFound = false;

    for (int i=0; i<rVal.length; i++) {
      try
      {
        val = lVal.compare(rVal[i]);
      }
      catch (CMBadTypeException e)
      {
        CMLog.getDefault().writeException("cmom.where.test", CMLog.ERROR, e,
          "Unexpected CMBadTypeException testing subquery values in query");
        return false;
      }
      if (val == 0) {
        matchFound = true;
        if (opCode == IN)
          rval = true;
        else
          rval = false;
        break;
      }
    }

    if (!matchFound) {
      if (opCode == IN)
        rval = false;
      else
        rval = true;
    }

    if (not)
      return !rval;
    else
      return rval;
  }

  boolean test()
  {
    // IN needs the right argument's whole value list rather than a single value, so it takes the
    // separate scan.
    if (opCode == IN) {
      return complexTest();
    } else {
      return simpleTest();
    }
  }
  
}
