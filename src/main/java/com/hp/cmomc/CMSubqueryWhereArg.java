/*
 * Holds a where argument whose content is a nested query. parse builds the query; validate runs it
 * and keeps the first property value of each result row. getValues hands that list to 'in' tests,
 * and getType reads the type from it. parse must precede validate, and the value list stays null
 * until validate has run.
 */
package com.hp.cmomc;

import java.io.IOException;

class CMSubqueryWhereArg extends CMWhereArg
{
  CMQuery query;
  CMValue values[];

  CMSubqueryWhereArg(String str)
  {
    super(str);
  }

  void parse(CMContext context)
    throws CMBadSyntaxException, CMUnsetQueryVariableException
  {
    query = new CMQuery(context, new CMStringParser(content));
    query.parseQuery();
  }
    
  void validate(CMQueryTable[] qt, CMContext c, CMWhereArg rightArg)
    throws CMBadSyntaxException, CMObjectNotFoundException
  {
    CMInstanceTable it;

    CMLog.getDefault().writemsg("cmom.where.validate", CMLog.TRACE, 
      "Running subquery: "+content);

    // run the subquery
    //
    try
    {
      it = query.run();
    }
    catch (IOException e)
    {
      throw new RuntimeException("Unexpected IOException for local query");
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException("Unexpected query timeout");
    }
    catch (CMException e)
    {
      throw new RuntimeException("Unexpected CMException for local query");
    }
    catch (CMUnsetQueryVariableException e)
    {
      throw new RuntimeException("Unexpected CMUnsetQueryVariableException for local query");
    } 
    catch (CMObjectExistsException e)
    {
      throw new RuntimeException(e.getMessage());
    } 
    catch (CMTransactionConflictException e)
    {
      throw new RuntimeException(e.getMessage());
    } 

    // One slot for each row counted by it.size(), filled in enumeration order.
    values = new CMValue[it.size()];

    // collect the first property value of each result row
    int i = 0;
    while (it.hasMoreElements()) {
      Object o = it.nextElement();
      CMProperty prop = ((CMInstance)o).getPropertyAt(0);
      values[i++] = prop.getValue();
    }
  }

  CMType getType()
  {
    // With no rows there is no type to report, so null comes back.
    if (values == null || values.length == 0)
      return null;
    return values[0].getType();
  }

  CMValue[] getValues()
  {
    return values;
  }
}
