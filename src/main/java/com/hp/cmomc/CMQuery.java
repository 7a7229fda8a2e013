/*
 * Parses a select-style query string and runs it against instance tables taken from a CMContext,
 * returning the rows in a new CMInstanceTable. parseQuery walks the tokens once and fills shared
 * state (result properties, expression trees, query tables, the where tree, order-by entries), or,
 * for a union, only a list of parsed sub-queries. run then resolves the tables, builds joinTable,
 * expands and binds the result properties, and reduces the where tree. testAndFillOut steps
 * through every combination of table rows and copies the passing ones into joinTable; orderRows
 * and doEvalTrees then post-process it. The static helpers substitute or list $variables and list
 * the names after 'from' without building a query.
 */
package com.hp.cmomc;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//
// CMQuery
//

class CMQuery
{
  //
  // Private data members
  //
  private CMContext           context;
  /**
   * Consumed token by token by parseQuery and by the CMWhere it creates, so it can be walked only
   * once; the parsed flag guards against a second pass.
   */
  private CMStringParser      queryString;
  /**
   * Null until parseQuery finishes a non-union query; holds one entry per from-clause name, in
   * from order, and that order sets the nesting in testAndFillOut.
   */
  private CMQueryTable[]      queryTables = null;
  /**
   * Null when the query has no where clause; trimming, testing and validation are skipped in that
   * case.
   */
  private CMWhere             whereRoot = null;
  private boolean             allWheresNeeded;
  /**
   * Set by a "distinct" token anywhere in the select list; it makes testAndFillOut drop each new
   * row equal to a row already in joinTable.
   */
  private boolean             distinct;
  /**
   * The select list in parse order; validateResultProperties replaces it with a new vector in
   * which every "*" is expanded and every entry is bound to a table.
   */
  Vector                      resultProperties;
  /**
   * Non-constant select expressions in select order; each tree's id matches the id of the result
   * properties it uses, which assignIndex relies on.
   */
  private Vector              evalTrees;
  /**
   * Created in run for each execution; filled by testAndFillOut and reshaped by orderRows and
   * doEvalTrees.
   */
  CMInstanceTable             joinTable = null;
  /**
   * Non-null only when the query text contains " union "; this object then holds no tables and run
   * just runs and appends each branch.
   */
  private Vector              unions;
  /**
   * Order-by entries with the most recently parsed first; parseQuery rejects a second property
   * name, so it holds at most one entry.
   */
  private Vector              orderBys;
  private boolean             parsed = false;
  /**
   * Copied from latestSequence at the start of run; it tags every log message of that run so
   * interleaved runs can be told apart.
   */
  private long                sequence;

  /**
   * Categories read once in the constructor and compared with CMLog.TRACE or CMLog.DEBUG before
   * each message; any level not read stays 0.
   */
  private int                 parseLogLevel;
  private int                 validateLogLevel;
  private int                 testLogLevel;
  
  /**
   * Shared by all queries; when true and a where clause exists, testAndFillOut trims later tables
   * against the current rows of earlier ones.
   */
  private static boolean      allowTrimming = true;
  /**
   * Makes only the first constructed query register the log paths.
   */
  private static boolean      initialized = false;
  /**
   * Shared counter; each run takes its current value and increments it, so successive runs get 0,
   * 1, 2 and so on.
   */
  private static long         latestSequence = 0;
  /**
   * Built on first use by isReservedWord and kept for all later calls.
   */
  private static Hashtable    reservedWords = null;

  /**
   * Id for the next non-constant select expression; it starts at 0 and grows by one per
   * expression, so -1 and -2 stay free for assignIndex.
   */
  private int                 id = 0;
  /**
   * Counter for generated names such as expr_0; it is decremented when an AS clause replaces a
   * generated name, so the next expression reuses that number.
   */
  int                         num= 0;
  /**
   * Set in run when at least one result property is not a constant; decides whether a "*" is added
   * and whether the join columns are dropped at the end.
   */
  private boolean             realPropertyFound = false;

  /**
   * When true, doEvalTrees prints joinTable and the property lists to standard output after each
   * of its steps.
   */
  private static boolean      DEBUG_EVAL = false;



  //
  // Constructor CMQuery()
  //
  //   queryString - the unparsed query string
  //

  CMQuery( CMContext context, CMStringParser queryString )
  {
    // The context supplies query variable values, table contents and class definitions for the
    // rest of the query's life.
    this.context     = context;
    this.queryString = queryString;
    resultProperties = new Vector();
    evalTrees = new Vector();
    // Registration happens once per process; a CMObjectExistsException means the path already
    // exists and is ignored, so each path is tried on its own.
    if ( ! initialized )
    {
      initialized = true;
      try
      {
        CMLog.getDefault().addPath ( "cmom.query" );
      }
      catch ( CMObjectExistsException oee )
      {
        // ignore
      }
      try
      {
        CMLog.getDefault().addPath ( "cmom.query.parse" );
      }
      catch ( CMObjectExistsException oee )
      {
        // ignore
      }
      try
      {
        CMLog.getDefault().addPath ( "cmom.query.validate" );
      }
      catch ( CMObjectExistsException oee )
      {
        // ignore
      }
      try
      {
        CMLog.getDefault().addPath ( "cmom.query.test" );
      }
      catch ( CMObjectExistsException oee )
      {
        // ignore
      }
    }
    // If a lookup throws, that level and the ones after it keep their default of 0, so their trace
    // and debug messages are not written.
    try
    {
      CMLog log = CMLog.getDefault();
      parseLogLevel = log.getPathCategory ( "cmom.query.parse" );
      validateLogLevel = log.getPathCategory ( "cmom.query.validate" );
      testLogLevel = log.getPathCategory ( "cmom.query.test" );
    }
    catch ( CMObjectNotFoundException onfe )
    {
      // ignore
    }
  }



  //
  // Function parseQueryVariables()
  //
  // Static member function that parses a query string for $variableName and
  // replaces each one with its value in double quotes, its quotes and
  // backslashes escaped. Values are taken from
  // names/values when given, otherwise from the context. Parenthesised parts
  // of the query are processed recursively.
  //
  //   context     - context to get variables values from
  //   query       - an unparsed query string.
  //   names       - the variables names that will be inside the query in string
  //                 form.
  //   values      - The values for the variables.
  //

  static String parseQueryVariables
      ( CMContext context, String query, String[] names, String[] values )
      throws CMBadSyntaxException, CMUnsetQueryVariableException
  {
    CMStringParser queryString = new CMStringParser ( query );
    StringBuffer queryBuff = new StringBuffer();
    String token;
    String variableValue;
    String variableName;

    // Names and values must both be null or both be given with equal length; for example names
    // {"a"} with values {"1","2"} is rejected before any parsing.
    if ( ((names == null) && (values != null)) ||
        ((names != null) && (values == null)) ||
        ((names != null) && (values != null) && (names.length != values.length)) )
    {
      throw new IllegalArgumentException ( "names and values don't match" );
    }

    // Tokens are copied to the output one at a time; only $variables and parenthesised groups are
    // rewritten.
    while ( ! queryString.isFinished() )
    {
      token = queryString.getNextToken();
      if ( token.startsWith ( "$" ) )
      {
        variableName = token.substring ( 1 );
        variableValue = null;
        // When a names array is given the context is not consulted, so a variable missing from
        // that array is reported as unset even if the context has a value.
        if ( names != null )
        {
          for ( int index=0; index<names.length; index++ )
          {
            if ( names[index].equals ( variableName ) )
            {
              variableValue = values[index];
              break;
            }
          }
        }
        else
        {
          // Without a names array the value comes from the context, looked up by the name without
          // its '$'.
          variableValue = context.getQueryVariableValue
                                ( token.substring ( 1 ) );
        }
        // A missing value is reported here, so the returned text never contains an unresolved
        // $variable.
        if ( variableValue == null )
        {
          throw new CMUnsetQueryVariableException
                        ( "Query variable " + token + " does not have value" );
        }
        // quoted and escaped, so that the value stays one string constant
        queryBuff.append ( new CMValue ( new CMType ( CMType.STRING_STR ), variableValue ).toSerializeString() );
      }
      else if ( token.length() > 2 && token.startsWith ( "(" ) )
      {
        // token includes braces, need to parse the contents
        String nestedString = parseQueryVariables ( context, token.substring ( 1, token.length()-1 ),
                                                    names, values );
        // The group's inner text was rewritten by the recursive call and is wrapped in parentheses
        // again; a bare "()" token is shorter than three characters and is copied unchanged.
        queryBuff.append ( "(" );
        queryBuff.append ( nestedString );
        queryBuff.append ( ")" );
      }
      else
      {
        queryBuff.append ( token );
      }
      // Tokens are rejoined with a single space and none after the last, so original spacing is
      // not kept; for example "a =  $x" comes back with one space between the tokens.
      if ( !queryString.isFinished() )
      {
        queryBuff.append ( " " );
      }
    }

    // The result is a new query string that a CMStringParser can parse again with no variables
    // left.
    return ( queryBuff.toString() );
  }



  //
  // Function parseQueryVariableNames()
  //
  // Static member function that parses a query string for $variableName and
  // returns the variable names as an enumeration.
  //
  //   query - a query string that includes query variables.
  //

  static Enumeration parseQueryVariableNames( String query )
      throws CMBadSyntaxException
  {
    // Tokens are scanned the same way as in parseQueryVariables, but nothing is looked up, so
    // unset variables are not an error here.
    CMStringParser queryString = new CMStringParser ( query );
    String token;
    Vector vector = new Vector();

    while ( ! queryString.isFinished() )
    {
      token = queryString.getNextToken();
      // Unlike parseQueryVariables, the name is returned with its leading '$'.
      if ( token.startsWith ( "$" ) )
      {
        // Duplicates are kept; a query that uses $a twice yields "$a" twice.
        vector.addElement ( token );
      }
      else if ( token.startsWith ( "(" ) )
      {
        // A parenthesised token is stripped of its first and last character and scanned
        // recursively, so names inside nested groups are returned in the order they appear.
        Enumeration nestedEnum = parseQueryVariableNames ( token.substring ( 1, token.length()-1 ) );
        while ( nestedEnum.hasMoreElements() )
        {
          vector.addElement ( nestedEnum.nextElement() );
        }
      }       

    }

	return ( vector.elements() );
  }


  //
  // Method parseFromTableNames()
  //
  // Static member function that parses a query string and returns the 
  // tokens following a 'from' keyword as an Enumeration. Collection stops
  // at a where, order, or group keyword until the next 'from'.
  //

  static Enumeration parseFromTableNames( String query )
      throws CMBadSyntaxException
  {
    // Only four keywords end collection, so any other token in a from list, such as a ',' between
    // names, is collected as well.
    CMStringParser tableString = new CMStringParser( query );
    String token;
    Vector vector = new Vector();
    boolean in_from = false;

    while ( ! tableString.isFinished() )
    {
      token = tableString.getNextToken();
      if ( in_from )
      {
        // A 'from' list ends at where, order, group or union. A later 'from', as in a union,
        // starts collecting again, and the 'from' token itself is never added.
        if ( token.equalsIgnoreCase ( "where" ) ||
             token.equalsIgnoreCase ( "order" ) ||
             token.equalsIgnoreCase ( "group" ) ||
             token.equalsIgnoreCase ( "union" ) )
        {
          in_from = false;
        }
        else
        {
          vector.addElement ( token );
        }
      }
      // This check comes after the collection step, so the 'from' token is not collected itself
      // but the token that follows it is.
      if ( token.equalsIgnoreCase ( "from" ) )
      {
        in_from = true;
      }
    }
	return ( vector.elements() );
  }



  /**
   * One order-by entry: a join column name and whether it sorts from largest to smallest.
   */
  private class OrderBy
  {
    String propertyName;
    boolean descending;
  }


  //
  // Method parseQuery
  //

  void parseQuery()
    throws CMBadSyntaxException, CMUnsetQueryVariableException
  {
    // These flags form a state machine: selecting, then inFrom, then atWhere or expectBy, then
    // expectProperty; expectAs is a sub-state of selecting that names the previous item.
    boolean selecting = true;
    boolean inFrom = false;
    boolean atWhere = false;
    boolean expectAs = false;
    boolean expectBy = false;
    boolean expectProperty = false;
    // The last asc or desc seen also becomes the direction of any later order-by property.
    boolean descendingDefault = false;
    // prop and expr hold the last select item so that a following AS knows what to rename; each
    // new item sets one of them.
    CMResultProperty prop = null;
    CMEval expr = null;
    OrderBy orderBy = null;
    Vector queryTablesVector = new Vector();
    String token;

    //
    // Delimiters that end an expression in the select list
    //
    String selectDelimiters[] = { "from",
                                  "as",
                                  "," };

    // Union branches are parsed here and then parseQuery is called again by their own run; by then
    // the token parser is exhausted, so the second call must return at once.
    if ( parsed )
    {
      return;
    }


    //
    // Check for multiple select statements connected by union
    //

    String query = queryString.getString();
    // Union is found as the word in any case with one space on each side. Each branch is split
    // out and parsed as its own query, and this query then keeps only the list of branches.
    int unionIndex = query.toLowerCase().indexOf ( " union " );
    // Union is split textually: for "select a from t union select b from u" the first branch is
    // the text before " union " and parsing resumes 7 characters later, the length of " union ".
    // The lower-case copy is only used to search, and the branches keep their original case.
    if ( unionIndex != -1 )
    {
      while ( query != null )
      {
        String subQuery;
        if ( unionIndex == -1 )
        {
          subQuery = query;
          query = null;
        }
        else
        {
          subQuery = query.substring ( 0, unionIndex );
        }
        // Each branch is a full query sharing this context; a syntax error in any branch ends the
        // whole parse.
        CMQuery queryObject = new CMQuery
             ( context, new CMStringParser( subQuery ) );
        queryObject.parseQuery();
        if ( unions == null )
        {
          unions = new Vector();
        }
        unions.addElement ( queryObject );
        if ( query != null )
        {
          // skip the union that we just parsed
          query = query.substring ( unionIndex + 7 );
          // The next " union " is searched in the remaining text; -1 makes the next pass take all
          // that is left as the last branch.
          unionIndex = query.toLowerCase().indexOf ( " union " );
        }
      }
      // A union query keeps no tables, properties or where tree of its own; run only runs the
      // branches.
      parsed = true;
      return;
    }

    //
    // Walk the tokens of a single select statement; a leading "select"
    // keyword is skipped and only one ',' is allowed between items.
    //
    boolean expectKeyword = true;
    // True only when the token just before was a ','; it is cleared at the end of every iteration,
    // so two commas in a row are rejected.
    boolean foundComma = false;
    while ( ! queryString.isFinished() )
    {
      token = queryString.getNextToken();

      // Only the very first token may be "select", and it may be left out; a later "select" is
      // treated like any other token.
      if ( expectKeyword )
      {
        expectKeyword = false;
        if ( token.equalsIgnoreCase( "select" ) )
        {
          continue;
        }
      }

      if ( token.equals ( "," ) )
      {
        if ( foundComma )
        {
          throw new CMBadSyntaxException
              ( "Syntax error in select, multiple ','" );
        }
        foundComma = true;
        continue;
      }

      // if variable, then substitute value
      else if ( token.startsWith ( "$" ) )
      {
        // The variable's raw value replaces the token and is then handled like the token itself,
        // so a variable can supply a property name, a table name or even a keyword.
        String queryVarValue = context.getQueryVariableValue
                                            ( token.substring ( 1 ) );
        if ( queryVarValue == null )
        {
          throw new CMUnsetQueryVariableException
              ( "Query variable " + token + "does not have value");
        }
        token = queryVarValue;
      }

      // After AS the next token names the last item; reserved words are rejected in any case, so
      // "as from" fails instead of naming the item "from".
      if ( expectAs )
      {
        if ( foundComma )
        {
          throw new CMBadSyntaxException
              ( "Syntax error in select, ',' unexpected" );
        }
        if ( isReservedWord ( token ) )
        {
          throw new CMBadSyntaxException
              ( "Syntax error in select, "
                + "\"" + token + "\" unexpected" );
        }

        // The last item was a non-constant expression; it keeps its generated name unless replaced
        // here. For "a+1 as total, b+2", a+1 first gets expr_0 and num becomes 1, AS total sets
        // num back to 0, so b+2 also becomes expr_0.
        if ( (expr != null) && (prop == null) )
        {
          // the generated expr_ name is replaced by the given name
          if ( expr.asName != null && expr.asName.substring ( 0, 5 ).
                equals ( "expr_" ) )
          {
            // give back the number used for the generated name
            num -= 1;
          }

          expr.asName = token;
        }
        else if ( (prop != null) && (expr == null) )
        {
          // The last item was a plain property, a valuemap or a constant; a valuemap's generated
          // name is replaced the same way.
          prop.asName = token;
        }
        else
        {
          // Reached when AS has nothing before it to name, for example "select distinct as x".
          throw new CMBadSyntaxException
              ( "Internal parse error: Could not set AS name" );
        }
        expectAs = false;
      }
      else if ( selecting )
      {
        // "from" ends the select list; a ',' just before it is rejected.
        if ( token.equalsIgnoreCase ( "from" ) )
        {
          if ( foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          selecting = false;
          inFrom = true;
        }
        else if ( token.equalsIgnoreCase ( "as" ) )
        {
          if ( foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          expectAs = true;
        }
        else if ( token.equalsIgnoreCase ( "distinct" ) )
        {
          if ( foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          // "distinct" may appear anywhere in the select list and does not count as an item for
          // the comma checks.
          distinct = true;
        }
        else if ( CMEval.isEvalToken ( token ) && 
                  ! token.equals ( "*" ) )
        {
          // The first item may not follow a ',', and every later item must; expression trees count
          // as items here as well as result properties.
          if ( evalTrees.size() == 0 && resultProperties.size() ==0 &&
               foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select: "
                  + "',' unexpected before " + token );
          }
          if ( ( evalTrees.size() > 0 || resultProperties.size() > 0 ) &&
               ! foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select: "
                  + "',' expected at " + token );
          }

          //
          // this should get string until "from", "as" or "," from query
          //
          String sql = queryString.getNextTokens
                             ( selectDelimiters, true );

          // Null means the expression ran to the end of the query without reaching "from", "as" or
          // ",".
          if ( sql == null )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select: no 'from'" );
          }
          // The expression text is built into a tree here; whether it refers to table properties
          // decides the branch below.
          expr = CMEval.createEvalTree ( sql );

          //
          // Keeps track of what results property its using
          // so the eval can find them later..
          //
          if ( expr.transferAndSetId ( resultProperties, id ) )
          {
            // The tree refers to table properties, so it is kept and evaluated in doEvalTrees
            // after the join, under the generated name and the next id.
            evalTrees.addElement ( expr );
            // add as value ex.  expr_0
            expr.setAsName ( "expr_" + Integer.toString ( num++ ) );
            expr.setId ( id );
            id++;
            prop = null;
          }
          else
          {
            // evaluate the constant expression now
            CMValue value;
            try
            {
              // With no table and no properties the tree can only be a constant expression, so it
              // is evaluated at once; the checked exceptions are rethrown as RuntimeException.
              value = expr.eval ( null ,null);
            }
            catch ( CMObjectNotFoundException ofne)
            {
              throw new RuntimeException 
                             ( "Internal Error:" + ofne.getMessage() );
            }
            catch (CMUnsupportedException use)
            {
              throw new RuntimeException 
                             ( "Internal Error:" + use.getMessage() );
            }
            // A constant becomes a result property with an empty name holding the computed value;
            // setNew makes later steps keep it as it is instead of looking it up in a table.
            prop = new CMResultProperty ( "" );
            expr = null;
            prop.setNew = true;
            CMProperty property;
            try
            {
              property = new CMProperty ( "", value );
            }
            catch ( CMObjectExistsException oee )
            {
              throw new RuntimeException
                     ( "Internal Error: " + oee.getMessage ( ) );
            }
            prop.setProperty ( property );
            resultProperties.addElement ( prop );
          }
        }
        else if ( token.equalsIgnoreCase ( "valuemap" ) )
        {
          // A valuemap follows the same comma rule as a plain property, counting earlier result
          // properties.
          if ( resultProperties.size() == 0 && foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          if ( resultProperties.size() > 0 && ! foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' expected at " + token );
          }

          // The token after valuemap is expected to be the name in parentheses; its first and last
          // characters are dropped.
          String propertyName = queryString.getNextToken();

          //
          // Strip the surrounding braces and check to make sure the
          // character sequence is a valid name
          //
          propertyName = propertyName.substring(1, propertyName.length() - 1);
          // Brackets, braces and '*' are rejected, so a valuemap names a single property, not a
          // group or a wildcard.
          char[] excludeChars = { '(', ')', '{', '}', '[', ']', '*' };
          for ( int index = 0; index < excludeChars.length; index++ )
          {
            if ( propertyName.indexOf (excludeChars[index] ) != -1 )
            {
              throw new CMBadSyntaxException
                  ( "Syntax error in valuemap, Illegal use of " +
                    excludeChars[index] );

            }
          }

          //
          // Add to result property list
          //
          prop = new CMResultProperty ( propertyName );

          //
          //  Add automatic property name
          //
          prop.asName = "valuemap_" + prop.propertyName;
          // The flag makes testAndFillOut map each value through setValueMap instead of copying
          // it.
          prop.valueMap = true;
          resultProperties.addElement ( prop );
        }
        else
        {
          // Any other token, including "*" and a table-qualified name, is a plain result property;
          // the comma rule matches the one for expressions.
          if ( resultProperties.size() == 0 && evalTrees.size() == 0 &&
               foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          if ( ( resultProperties.size() > 0  || evalTrees.size() > 0 ) &&
               ! foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' expected at " + token );
          }
          prop = new CMResultProperty ( token );
          resultProperties.addElement ( prop );
        }
      }
      else if ( inFrom )
      {
        if ( token.equalsIgnoreCase ( "where" ) )
        {
          if ( foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          inFrom = false;
          if ( parseLogLevel >= CMLog.TRACE )
          {
            CMLog.getDefault().writemsg
                              ( "cmom.query.parse", CMLog.TRACE, "Parsing where" );
          }
          // The CMWhere reads the rest of the where clause from the same token parser, so when it
          // returns the loop continues with the token after the clause.
          whereRoot = new CMWhere ( queryString );
          whereRoot.parse ( context, true );
          atWhere = true;
        }
        else if ( token.equalsIgnoreCase ( "order" ) )
        {
          if ( foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          // "order" may follow the from list directly when there is no where clause.
          inFrom = false;
          expectBy = true;
        }
        else    // this token must be a table name
        {
          // The first table may not follow a ',', and each later table must, as in the select
          // list.
          if ( queryTablesVector.size() == 0 && foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          if ( queryTablesVector.size() > 0 && ! foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' expected at " + token );
          }
          queryTablesVector.addElement ( new CMQueryTable ( token ) );
          if ( parseLogLevel >= CMLog.TRACE )
          {
            CMLog.getDefault().writemsg
                  ( "cmom.query.parse",
                    CMLog.TRACE,
                    "Added query table for " + token );
          }
        }
      }
      else if ( atWhere )
      {
        // After a where clause only "order" may follow; anything else is a syntax error.
        if ( token.equalsIgnoreCase ( "order" ) )
        {
          if ( foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          atWhere = false;
          expectBy = true;
        }
        else
        {
          throw new CMBadSyntaxException
              ( "Syntax error in select, "
                + "expected \"order\" after where clause" );
        }
      }
      else if ( expectBy )
      {
        // "order" must be followed by "by" before any property name.
        if ( token.equalsIgnoreCase ( "by" ) )
        {
          if ( foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          expectBy = false;
          expectProperty = true;
        }
        else
        {
          throw new CMBadSyntaxException
              ( "Syntax error in select, "
                + "expected \"by\" after \"order\"" );
        }
      }
      else if ( expectProperty )
      {
        // asc or desc needs a property before it; it sets the direction of that entry and of any
        // later entry.
        if ( token.equalsIgnoreCase ( "asc" ) )
        {
          if ( orderBy == null )
          {
            throw new CMBadSyntaxException
              ( "Syntax error in select, "
                + "\"asc\" keyword used for property name" );
          }
          orderBy.descending = false;
          descendingDefault = false;
        }
        else if ( token.equalsIgnoreCase ( "desc" ) )
        {
          if ( orderBy == null )
          {
            throw new CMBadSyntaxException
              ( "Syntax error in select, "
                + "\"desc\" keyword used for property name" );
          }
          orderBy.descending = true;
          descendingDefault = true;
        }
        else
        {
          // A second property name is rejected, so any ',' after the first property fails at the
          // next name.
          if ( orderBy != null )
          {
            throw new CMBadSyntaxException
                ( "Multiple \"order by\" property names are not supported yet");
          }
          if ( orderBys == null && foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' unexpected" );
          }
          if ( orderBys != null && ! foundComma )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, ',' expected at " + token );
          }
          // The direction comes from the last asc or desc seen, which lets "order by x desc" set
          // it after the name.
          orderBy = new OrderBy();
          orderBy.propertyName = token;
          orderBy.descending = descendingDefault;
          if ( orderBys == null )
          {
            orderBys = new Vector();
          }

          // the most recently parsed entry goes first
          orderBys.insertElementAt ( orderBy, 0 );
        }
      }
      else
      {
        throw new CMBadSyntaxException ( "Syntax error in select" );
      }
      // Cleared after every token so foundComma only describes the token just before.
      foundComma = false;
    }

    // At least one table must be named; this also rejects a query with no from clause at all.
    if ( queryTablesVector.size() == 0 )
    {
      throw new CMBadSyntaxException
          ( "Syntax error in query: missing from class/table/view" );
    }

    // The vector is copied into an array; from here on the number of tables is fixed for lookups
    // and for the nested loop in testAndFillOut.
    queryTables = new CMQueryTable[queryTablesVector.size()];

    queryTablesVector.copyInto ( queryTables );

    if ( parseLogLevel >= CMLog.TRACE )
    {
      CMLog.getDefault().writemsg
            ( "cmom.query.parse",
              CMLog.TRACE,
              "Found " + queryTables.length + " query tables" );
    }
    parsed = true;
  }

  //
  // lookupQueryTable
  //

  private CMQueryTable lookupQueryTable ( String tableName )
  {
    // Linear search with an exact, case-sensitive match; the first table of that name wins, and
    // null means the name was not in the from clause.
    for ( int index=0; index<queryTables.length; index++ )
    {
      if ( queryTables[index].name.equals ( tableName ) )
      {
        return ( queryTables[index] );
      }
    }
    return ( null );
  }

  //
  // addResultPropertiesForTable
  //

  private void addResultPropertiesForTable
      ( CMQueryTable queryTable, CMInstanceTable joinTable, Vector vector, int id )
  {
    // One result property is made per property of the table, in the table's order, each with the
    // id of the "*" entry it replaces so assignIndex still groups them correctly.
    if ( validateLogLevel >= CMLog.TRACE )
    {
      CMLog.getDefault().writemsg
            ( "cmom.query.validate",
              CMLog.TRACE,
              "Adding all properties for table " + queryTable.name );
    }

    
    // queryTable.table must already hold the context's table, which run sets before
    // validateResultProperties runs.
    Enumeration propertyEnum = queryTable.table.getProperties();
    while ( propertyEnum.hasMoreElements() )
    {
      CMProperty property = (CMProperty)propertyEnum.nextElement();
      CMResultProperty resultProperty = new CMResultProperty
        ( queryTable.name, property.getName() );
      resultProperty.id = id;
      // Each property is bound against the query table and the join table, as explicit properties
      // are.
      resultProperty.validate ( queryTable, joinTable );
      vector.addElement ( resultProperty );
    }
  }

  //
  // validateResultProperties()
  //

  private void validateResultProperties()
      throws CMBadSyntaxException
  {
    // A new list is built and replaces resultProperties at the end, keeping the select order with
    // every "*" expanded in place.
    Vector vector = new Vector();
    Enumeration resultEnum = resultProperties.elements();
    while ( resultEnum.hasMoreElements() )
    {
      CMResultProperty resultProperty = (CMResultProperty)resultEnum.nextElement();
      // A bare "*" expands to every property of every table, in from order.
      if ( resultProperty.content.equals ( "*" ) )
      {
        // Add all properties from all tables in the query
        for ( int index=0; index<queryTables.length; index++ )
        {
          addResultPropertiesForTable ( queryTables[index], joinTable, vector, resultProperty.id );
        }
      }
      else if ( resultProperty.setNew )
      {
        // Constant entries are kept as they are; addNew is given this query so the expr_ style
        // property can be set up.
        vector.addElement ( resultProperty );
        resultProperty.addNew ( this ); // do this for the expr_# property here..
      }
      else
      {
        CMQueryTable queryTable;
        // An unqualified name is bound to the only table and that table's name is filled in, so
        // later code can use tableName.
        if ( resultProperty.tableName == null && queryTables.length == 1 )
        {
          queryTable = queryTables[0];
          resultProperty.tableName = queryTable.name;
        }
        else if ( resultProperty.tableName == null && queryTables.length > 1 )
        {
          // With several tables an unqualified name is ambiguous and is rejected.
          throw new CMBadSyntaxException
              ( "Syntax error in select, "
                + "Result property \"" + resultProperty.content + "\" needs "
                + "a table specifier" );
        }
        else
        {
          queryTable = lookupQueryTable ( resultProperty.tableName );
          if ( queryTable == null )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, "
                  + "Table \"" + resultProperty.tableName + "\" was "
                  + "not specified in the from clause but was requested as "
                  + "output \"" + resultProperty.content + "\"" );
          }
        }
        // "t.*" expands to every property of that one table.
        if ( resultProperty.propertyName.equals ( "*" ) )
        {
          addResultPropertiesForTable ( queryTable, joinTable, vector, resultProperty.id );
        }
        else if ( queryTable.table.getTableProperty
                      ( resultProperty.propertyName ) == null )
        {
          // An unknown property is an error only when the table has properties; for a table with
          // none the entry is left out of the new list without an error.
          if ( queryTable.table.getNumProperties() > 0 )
          {
            throw new CMBadSyntaxException
                ( "Syntax error in select, "
                  + "\"" + resultProperty.propertyName + "\" is not a "
                  + "property of table \"" + queryTable.name );
          }
        }
        else
        {
          resultProperty.validate ( queryTable, joinTable );
          vector.addElement ( resultProperty );
        }
      }
    }
    resultProperties = vector;
  }

  
  //
  // testAndFillOut()
  //

  private void testAndFillOut()
  {
    // The tables act as digits of an odometer: the last table moves fastest, and each combination
    // of current rows is one candidate output row.
    boolean done = false;
    int advanceIndex;
    int trimIndex;
    //
    // queryTables.length - 1 is the max depth of the query tables.
    //
    advanceIndex = queryTables.length - 1;
    trimIndex = 1;
    int lastIndex = advanceIndex;
    // Any empty table makes the join empty, so the method returns leaving joinTable without rows.
    for ( int index=0; index<=lastIndex; index++ )
    {

      if ( queryTables[index].table.size() == 0 )
      {
        return;
      }

      if ( allowTrimming && whereRoot != null )
      {
        // preTrimTable keeps the full table so it can be put back when trimming has swapped in a
        // smaller one.
        queryTables[index].preTrimTable = queryTables[index].table;
        queryTables[index].table.resetCursor();
      }
    }
    //
    // Outer loop (a) -- each iteration produces another potential row in the
    //                   output table until all of the rows have been tested.
    //
    while ( ! done )
    {
      boolean whereTrue = true;
      int index;

      //
      // Do trims on where query -- this allows us to know if we have reached
      // the end for any particular table before we even try it.
      //
      if ( allowTrimming && whereRoot != null && trimIndex != -1 )
      {
        // Each table from trimIndex on is trimmed against every earlier table's current row; with
        // tables A, B, C and trimIndex 1, B is trimmed by A, then C by A and then by B.
        for ( index=trimIndex; index<=lastIndex; index++ )
        {
          int innerIndex;
          for ( innerIndex=0; innerIndex<index; innerIndex++ )
          {
            // A table that trims down to nothing needs no further trimming this round.
            if ( queryTables[index].table.size() <= 0 )
            {
              break;
            }
            whereRoot.trim
                ( context, queryTables[innerIndex], queryTables[index] );
          }
          // Rows remain, so the current combination may still pass and the next table is checked.
          if ( queryTables[index].table.size() != 0 )
          {
            continue;
          }
          //
          // The table at index has no rows left after trimming, so reset it
          // and set the advanceIndex appropriately.
          //
          queryTables[index].table =
              queryTables[index].preTrimTable;
          queryTables[index].trimmedTable = null;
          whereTrue = false;
          //
          // The table before index must be advanced to a new row before
          // trying again.
          //
          advanceIndex = index - 1;
          if ( testLogLevel >= CMLog.DEBUG )
          {
            CMLog.getDefault().writemsg
                ( "cmom.query.test",
                  CMLog.DEBUG,
                  sequence
                  + " advanceIndex = "
                  + advanceIndex );
          }
          // Later tables are left untrimmed this round; the advance below sets trimIndex again so
          // they are trimmed on the next pass.
          break;
        }
        // Cleared so the next pass trims only after some cursor has moved.
        trimIndex = -1;
        if ( testLogLevel >= CMLog.DEBUG )
        {
          CMLog.getDefault().writemsg
              ( "cmom.query.test",
                CMLog.DEBUG,
                sequence
                + " trimIndex = "
                + trimIndex );
        }
      }
      //
      // Test current out array
      //
      if ( whereTrue && whereRoot != null )
      {
        // The where tree is called without rows; it uses the query tables bound to it in run and
        // their current cursors.
        whereTrue = whereRoot.test();
      }
      if ( whereTrue )
      {
        //
        // Add row to results...
        //
        if ( testLogLevel >= CMLog.DEBUG )
        {
          CMLog.getDefault().writemsg
            ( "cmom.query.test",
              CMLog.TRACE,
              sequence + " adding row to output" );
        }
        // The output row is created only when at least one column has a source property, so a
        // combination with only constant entries adds no row.
        CMInstance instance = null;
        Enumeration resultEnum = resultProperties.elements();
        while ( resultEnum.hasMoreElements() )
        {
          CMResultProperty resultProperty
              = (CMResultProperty)resultEnum.nextElement();
          // Constants have no source table; their values are not copied into the row.
          if ( resultProperty.setNew )
          {
            continue;
          }
          CMProperty property;
          try
          {
            // propertyIndex was set when the property was validated; an index out of range yields
            // null and that column is left out of the row.
            property = resultProperty.queryTable.table.getPropertyAt
                                                   (resultProperty.propertyIndex );
          }
          catch ( IndexOutOfBoundsException iobe )
          {
            property = null;
          }
          if ( property != null )
          {
            if ( instance == null )
            {
              try
              {
                instance = joinTable.addInstance();
              } 
              catch ( CMTransactionConflictException txe )
              {
                throw new RuntimeException ( txe.getMessage() );
              }
            }
            // joinPropertyIndex picks the column of the new row that receives this value.
            CMProperty joinProperty = instance.getPropertyAt
                ( resultProperty.joinPropertyIndex );
            // For a valuemap the source value is the key and the join column receives the mapped
            // text; continue skips the plain copy, and any failure is logged and ends the query
            // with a RuntimeException.
            if ( resultProperty.valueMap == true )
            {
              try
              {
                setValueMap ( resultProperty,
                                   joinProperty.getValue(),
                                   property.getValue() );
                continue;
              }
              catch (CMException cme)
              {
                CMLog.getDefault().writeException
                  ( "cmom.query",
                    CMLog.ERROR,
                    cme,
                    "setValueMap failed" );
                throw new RuntimeException (cme.getMessage());
              }
              catch (IOException ioe)
              {
                CMLog.getDefault().writeException
                  ( "cmom.query",
                    CMLog.ERROR,
                    ioe,
                    "setValueMap failed" );
                throw new RuntimeException (ioe.getMessage());
              }
              catch (CMTransactionConflictException txe)
              {
                CMLog.getDefault().writeException
                  ( "cmom.query",
                    CMLog.ERROR,
                    txe,
                    "setValueMap failed" );
                throw new RuntimeException (txe.getMessage());
              }
              catch (InterruptedException ine)
              {
                CMLog.getDefault().writeException
                  ( "cmom.query",
                    CMLog.ERROR,
                    ine,
                    "setValueMap failed" );
                throw new RuntimeException (ine.getMessage());
              }
            }
            try
            {
              // The join column receives a new CMValue built from the source value.
              joinProperty.setValue ( new CMValue ( property.getValue() ) );
            } 
            catch ( CMTransactionConflictException txe )
            {
              throw new RuntimeException ( txe.getMessage() );
            }
            catch ( CMObjectExistsException oee )
            {
              throw new RuntimeException ( oee.getMessage() );
            }
          }
        }

        // The new row is compared with every other row; on the first equal row the new one is
        // removed, so the earliest copy stays.
        if ( instance != null && distinct )
        {
          for ( int rowCount=0; rowCount<joinTable.size(); rowCount++ )
          {
            CMInstance joinInstance = joinTable.getInstanceAt ( rowCount );
            if ( joinInstance != instance && joinInstance.equals ( instance ) )
            {
              if ( distinct )
              {
                try
                {
                  joinTable.removeInstance ( instance );
                } 
                catch ( CMTransactionConflictException txe )
                {
                  throw new RuntimeException ( txe.getMessage() );
                }
              }
              break;
            }
          }
        }
      }
      // The advance starts at advanceIndex, which is the table before an emptied one after a
      // failed trim; it is then set back to the last table for the next pass.
      int startIndex = advanceIndex;
      advanceIndex = lastIndex;
      //
      // Advance the table cursors, starting at startIndex
      //
      for ( index=startIndex; ; index-- )
      {
        CMQueryTable queryTable = queryTables[index];
        queryTable.table.nextElement();
        if ( testLogLevel >= CMLog.DEBUG )
        {
          CMLog.getDefault().writemsg
              ( "cmom.query.test",
                CMLog.DEBUG,
                sequence
                + " table "
                + queryTable.name
                + " cursor "
                + queryTable.table.getCursor()
                + " size "
                + queryTable.table.size() );
        }
        // This table has another row, so the tables after it must be trimmed again against that
        // new row.
        if ( queryTable.table.hasMoreElements() )
        {
          //
          // If we just advanced row n, then we need to check rows n+1...
          //
          trimIndex = index + 1;
          if ( testLogLevel >= CMLog.DEBUG )
          {
            CMLog.getDefault().writemsg
                ( "cmom.query.test",
                  CMLog.DEBUG,
                  sequence
                  + " trimIndex = "
                  + trimIndex );
          }
          break;
        }
        // A trimmed table is swapped back for its full version before its cursor is reset, so the
        // next row of an earlier table sees every row again.
        if ( allowTrimming && whereRoot != null
            && queryTable.trimmedTable != null )
        {
          queryTable.table = queryTable.preTrimTable;
          queryTable.trimmedTable = null;
        }
        queryTable.table.resetCursor();
        // Table 0 has wrapped, which means every combination has been tried.
        if ( index == 0 )
        {
          //
          // We have advanced the last row in the table vector and it can't
          // be advanced any farther -- so we are done!
          //
          done = true;
          break;
        }
      }
    }
  }

  //
  // orderRows()
  //

  private void orderRows()
  {
    // Without an order by the rows stay in the order testAndFillOut added them.
    if ( orderBys == null )
    {
      return;
    }
    Enumeration orderByEnum = orderBys.elements();

    // run calls this before doEvalTrees, so the rows hold the copied table columns but not the
    // expression columns inserted later.
    CMInstance[] instances = joinTable.getInstancesForSorting();
    if ( instances == null )
    {
      // there are no instances to sort
      return;
    }
    while ( orderByEnum.hasMoreElements() )
    {
      //
      //  Selection sort on the order by property.
      //
      OrderBy orderBy = (OrderBy)orderByEnum.nextElement();
      // Selection sort: each position gets the smallest remaining value, or the largest when
      // descending. For 3, 1, 2 ascending, position 0 takes 1 giving 1, 3, 2, and position 1 takes
      // 2 giving 1, 2, 3.
      for ( int index=0; index<instances.length-1; index++ )
      {
        int selected = -1;
        CMValue selectedValue = null;
        for ( int compareIndex=index; compareIndex<instances.length; compareIndex++ )
        {
          // The property is looked up by name in each join row, so the order-by name must be the
          // name of a join column.
          CMProperty property
              = instances[compareIndex].getProperty ( orderBy.propertyName );
          CMValue value = property.getValue();
          if ( selected == -1 )
          {
            selected = compareIndex;
            selectedValue = value;
          }
          else
          {
            try
            {
              if ( orderBy.descending )
              {
                // Strict comparisons keep the earliest of equal values as the selected one, though
                // the swaps can still reorder equal rows.
                if ( value.compare ( selectedValue ) > 0 )
                {
                  selected = compareIndex;
                  selectedValue = value;
                }
              }
              else
              {
                if ( value.compare ( selectedValue ) < 0 )
                {
                  selected = compareIndex;
                  selectedValue = value;
                }
              }
            }
            catch ( CMBadTypeException bte )
            {
              // Values that cannot be compared are logged and that candidate is not selected;
              // sorting continues.
              CMLog.getDefault().writeException
                  ( "cmom.query",
                    CMLog.ERROR,
                    bte,
                    "when ordering select output" );
            }
          }
        }
        // The swap runs even when the selected row is already in place, which leaves it unchanged.
        CMInstance instance = instances[index];
        instances[index] = instances[selected];
        instances[selected] = instance;
      }
    }
  }

   /**
    * Maps a row's raw value through the value map of the class property named by the result
    * property, and writes the mapped text into value, which is changed in place. The class is
    * looked up in the context by tableName; a missing class, a missing property or a key with no
    * mapping raises a CMException, and testAndFillOut turns that into a RuntimeException.
    */
   void setValueMap( CMResultProperty resultProp, CMValue value,
                             CMValue key )
       throws CMException, IOException, InterruptedException, 
                  CMTransactionConflictException
   {
      CMProperty classProperty;

      CMClass cmc = context.getClass( null, resultProp.tableName );
      if( cmc == null ) {
         throw new CMException( "Class " + resultProp.tableName + 
                " not found." );
      }

      classProperty = cmc.getProperty( resultProp.propertyName );

      if( classProperty == null ) {
         throw new CMException( resultProp.tableName + "." + 
                resultProp.propertyName + " not found in class" );
      }

      // The key is mapped by its string form.
      String keyString = key.toString();
      keyString = classProperty.valueMap( keyString );

      if( keyString == null ) {
         throw new CMException( "Mapping for " + key.toString() + " could " +
                "not be found for property " + resultProp.propertyName );
      }
      value.set( keyString );
      return;
   }

  /* assignIndex()
   * Walks the result property list together with the evalTree list and
   * gives each eval tree the index of the first result property of its
   * group. Result properties with id -1 belong to no eval tree and only
   * advance the index.
   */

  private void assignIndex ( Vector removeVec )
  /* removeVec receives the result properties that belong to eval trees
   */
  {
    // -2 matches no id, so the first grouped property always starts a new group; numStars counts
    // the columns that will remain, one per ungrouped property plus one per group. For ids a(-1),
    // x(0), y(0), b(-1), z(1): tree 0 gets index 1 and tree 1 gets index 3, leaving a, expr, b,
    // expr.
    int id = -2;
    int numStars = 0;
  
    Enumeration treeEnum  = evalTrees.elements();
    Enumeration propEnum = resultProperties.elements();

    while ( propEnum.hasMoreElements() )
    {
      CMResultProperty rp = (CMResultProperty) propEnum.nextElement();
    
      // An id of -1 marks a property that belongs to no expression; it stays a column of its own.
      if ( rp.getId() == -1 )
      {
        // not part of any eval tree
        numStars++;
      } 
      else if ( rp.getId() == id )
      {
        // Further properties of the same group are collected for removal; a group has to be
        // contiguous in the list to share one tree.
        removeVec.addElement (rp);
      } 
      else
      { // This is a new group
        // The first property of a group is matched with the next tree, so trees and groups must
        // come in the same order.
        id = rp.getId();
      
        // This is first item in group
        if ( !treeEnum.hasMoreElements() )
          throw new RuntimeException 
          ("Internal Error: Ran out of eval trees to look out");
          
        CMEval eval = (CMEval) treeEnum.nextElement();
      
        // test for error
        if ( eval.getId() != rp.getId() )
          throw new RuntimeException ( "Internal Error: id " 
                           + eval.getId() + "for next in line evalTree not equal to " 
                           + "result property id " + rp.getId());
      
        // Set this eval tree to the index of the first result property
        // in this group
        eval.setIndex ( (numStars++) );
        // The first property of the group is removed too; the group's single column will be the
        // tree's result.
        removeVec.addElement (rp);
      }
    }

    // went through all    
    if ( treeEnum.hasMoreElements() )
      throw new RuntimeException("Internal Error: Not all trees recieved indexes");
  }


  /* doEvalTrees()
   *
   * 1.  assignIndex()
   * 2.  Eval all the trees and give them a name
   * 3.  Remove all properties that need to be removed, collected by
   *     assignIndex
   * 4.  Insert the eval properties into the proper index in the join 
   * 5.  Remove all instances but one if SELECT CONST was used
   */  
  private void doEvalTrees ()
    throws CMBadSyntaxException, CMObjectNotFoundException,
           CMUnsupportedException
  {
    
    Enumeration enumTrees;
    Enumeration elements;
    CMProperty property;
    // Set when any tree yields a set value; it then reduces the table to exactly one row in step
    // 5.
    boolean isConstant = false;

    if ( DEBUG_EVAL )
    {
      System.out.println ( joinTable );
      CMResultProperty.print ( resultProperties );
    }

    Vector rpToRemoveVec = new Vector();
    
    /* STEP 1 */
    assignIndex ( rpToRemoveVec );
    
    if ( DEBUG_EVAL )
    {
      System.out.println ( "After Step 1: CMQueryAssignIndex ----------\n" );
      System.out.println ( "remove prop list\n" );
      CMResultProperty.print ( rpToRemoveVec );
      enumTrees = evalTrees.elements();
      while (enumTrees.hasMoreElements())
      {
        CMEval eval = (CMEval) enumTrees.nextElement();
        System.out.println ( "tree index = "+eval.getIndex());
      }
    }
        
    /* STEP 2 */
    elements = evalTrees.elements();
    while ( elements.hasMoreElements() )
    {
      CMEval tree = (CMEval) elements.nextElement();

      // Each tree is evaluated once over the whole join table, giving one value per tree rather
      // than one per row.
      CMValue value = tree.eval( joinTable, resultProperties );
          
      if ( tree.getAsName() == null )
        throw new RuntimeException ( "Internal Error: "+"asName not set" );

      // Create property for the rest of evaluation
      try
      {
        property = new CMProperty ( tree.getAsName(), value );
      }
      catch ( CMObjectExistsException oee )
      {
        throw new RuntimeException ( "Internal Error: " + oee.getMessage() );
      }

      if ( value.isSet() )
      {
        isConstant = true;
      }
      // The property is stored on the tree for the insert in step 4.
      tree.setProperty ( property );
    }

    if ( DEBUG_EVAL )
    {
      System.out.println ( "After Step 2: eval ----------\n" );
      elements = evalTrees.elements();
      while ( elements.hasMoreElements() )
      {
        CMProperty prop = ((CMEval) elements.nextElement()).getProperty();
        System.out.println ( prop );
      }
    }
    

    /* STEP 3 */
    elements = rpToRemoveVec.elements();
    while ( elements.hasMoreElements() )
    {
      CMResultProperty rp = (CMResultProperty) elements.nextElement();
    
      // The join columns that only fed the expressions are found by their join property names and
      // removed, so the indexes from step 1 line up.
      property = 
        joinTable.getTableProperty ( rp.getJoinPropertyName() );

      try
      {
        joinTable.removeProperty ( property );
      }
      catch ( CMTransactionConflictException txe )
      {
        throw new RuntimeException
                   ( "Internal Error: " + txe.getMessage() );
      }

    }
    
    if ( DEBUG_EVAL )
    {
      System.out.println 
                     ( "After Step 3: Remove eval properties  ----------\n" );
      System.out.println ( joinTable );
    }
    
    /* STEP 4 */
    elements = evalTrees.elements();
    while ( elements.hasMoreElements() )
    {
      CMEval tree = (CMEval) elements.nextElement();
      try
      {
        // Trees are inserted in increasing index order, so each insert lands after the columns
        // placed before it; in the assignIndex example this gives a, tree 0, b, tree 1.
        joinTable.insertProperty ( tree.getProperty(), tree.getIndex() );
      }
      catch ( CMObjectExistsException oee )
      {
        throw new RuntimeException
                       ( "Internal Error: " + oee.getMessage() );
      }
      catch ( CMTransactionConflictException txe )
      {
        throw new RuntimeException
                       ( "Internal Error: " + txe.getMessage() );
      }
    }

    if ( DEBUG_EVAL )
    {
      System.out.println ("After Step 4: Insert Eval Properties  ----------\n");
      System.out.println ( joinTable );
    }


    /* STEP 5  Remove instances */
    if ( isConstant )
    {
      // Row 0 is removed until one row remains, so the last row added is the one kept.
      if ( joinTable.size() != 0 )
      {
        /* remove all but one row */
        while ( joinTable.size() != 1 )
        { 
          try
          {
            CMInstance instance = joinTable.getInstanceAt ( 0 );
            joinTable.removeInstance ( instance );
          }
          catch ( IndexOutOfBoundsException ooe )
          {
            throw new RuntimeException
                             ( "Internal Error " + ooe.getMessage() );
          }
          catch ( CMTransactionConflictException txe )
          {
            throw new RuntimeException
                             ( "Internal Error " + txe.getMessage() );
          }
        }
      }



      else
      {
        /* insert one row */
        try
        {
          // An empty join still gets one row so the expression values have a row to appear in.
          joinTable.addInstance ();
        }
        catch ( CMTransactionConflictException txe )
        {
          throw new RuntimeException
                         ( "Internal Error: " + txe.getMessage() );
        }
      }
    }

    if ( DEBUG_EVAL )
    {
      System.out.println ( "After Step 5: Final table  ----------\n" );
      System.out.println ( joinTable );
    }
  }
  
  //
  // run()
  //
  
  CMInstanceTable run()
    throws CMBadSyntaxException, IOException, CMException,
           CMObjectNotFoundException, CMObjectExistsException,
           InterruptedException, CMUnsetQueryVariableException,
           CMTransactionConflictException
  {
    Enumeration elements;
    CMQueryTable queryTable;
    CMInstanceTable instanceTable;
    CMProperty property;

    // Taken before parsing so that even the first trace message carries this run's number.
    sequence = latestSequence++;

    CMLog.getDefault().writemsg
          ( "cmom.query",
            CMLog.TRACE,
            "Running " + sequence + " with " + queryString.getString() );

    // Does nothing when the query was parsed before, as for each union branch.
    parseQuery();

    // Scans for any entry that is not a constant; the result steers both the "*" added below and
    // the column cleanup at the end.
    elements = resultProperties.elements();
    while ( elements.hasMoreElements() )
    {
      CMResultProperty resultProperty = (CMResultProperty)elements.nextElement();
      if ( ! resultProperty.setNew )
      {
        realPropertyFound = true;
        break;
      }
    }

    if ( evalTrees.size() == 0 && !(realPropertyFound) )
    {
      // With no expressions and only constants, "*" is added so every table column is joined and
      // the rows counted; those columns are removed again at the end.
      CMResultProperty resultProperty = new CMResultProperty ( "*" );
      resultProperties.addElement ( resultProperty );
    }

    //
    // If a union exists, run each part and append the results.
    //
    if ( unions != null  )
    {
      // Each branch is run in order; the first result becomes the table that the later results are
      // appended to.
      elements = unions.elements();
      instanceTable = null;
      while ( elements.hasMoreElements() )
      {
        CMQuery nextQuery = (CMQuery)elements.nextElement();
        CMInstanceTable unionTable = nextQuery.run();
        if ( instanceTable == null )
        {
          instanceTable = unionTable;
        }
        else
        {
          // A branch that returns null adds nothing.
          if ( unionTable != null )
          {
            try
            {
              //
              // Appending keeps duplicate rows.
              //
              instanceTable.appendInstanceTable ( unionTable );
            }
            catch ( CMBadTableDefinitionException btde )
            {
              throw new RuntimeException ( btde.getMessage() );
            }
            catch ( CMTransactionConflictException txe )
            {
              throw new RuntimeException ( txe.getMessage() );
            }
          }
        }
      }
      CMLog.getDefault().writemsg
            ( "cmom.query",
              CMLog.TRACE,
              "Returned "+instanceTable.size()+" rows for "+sequence );
      return ( instanceTable );
    }

    //
    // Validate query tables
    //
    boolean found = true;
    StringBuffer emsg = new StringBuffer();
    // Every from name is looked up before any error is raised, so one exception lists all missing
    // tables.
    for ( int index=0; index<queryTables.length; index++ )
    {
      queryTable = queryTables[index];
      
      instanceTable = context.getInstanceTable ( queryTable.name, true, true );
      if ( instanceTable == null )
      {
        emsg.append ( queryTable.name + " " );
        found = false;
      }
      else
      {
        // Each query table works on its own CMInstanceTable built from the context's, so cursors
        // and trimming act on that object.
        queryTable.table = new CMInstanceTable ( null, instanceTable );
      }
      if ( validateLogLevel >= CMLog.DEBUG )
      {
        CMLog.getDefault().writemsg
              ( "cmom.query.validate",
                CMLog.TRACE,
                "Query table " + queryTable.name + " ready" );
      }
    }

    if ( found != true )
    {
      throw new CMObjectNotFoundException
          ( "Failed to find table(s) for "
            + emsg.toString()
            + "in " + queryString.getString() );
    }

    //
    // Create a new instance table to put the results of the query into
    // from the various query tables.
    //
    joinTable = new CMInstanceTable();

    // Must follow the table lookup, because expanding "*" and checking names read each table's
    // properties.
    validateResultProperties();

    if ( whereRoot != null )
    {
      // The where tree is bound to the tables before reducing; the second argument tells it
      // whether there is a single table.
      whereRoot.validate ( queryTables, context );
      whereRoot.reduce ( context, (queryTables.length==1) ); 
    }

    // Fill, sort and expression evaluation must run in this order, since each step works on the
    // rows left by the one before.
    testAndFillOut();

    orderRows();

    if ( evalTrees.size() > 0 )
    {
      doEvalTrees ();
    }
    else
    {
      //
      // Only constants were selected; drop the table columns that
      // were added for them.
      //
      if ( ! realPropertyFound )
      {
        // Every non-constant entry here came from the "*" added earlier; removing its join column
        // leaves only the constant columns.
        elements = resultProperties.elements();
        while ( elements.hasMoreElements() )
        {
          CMResultProperty resultProperty = (CMResultProperty)elements.nextElement();
          if ( ! resultProperty.setNew )
          {
            property = joinTable.getTableProperty ( resultProperty.getJoinPropertyName() );
            joinTable.removeProperty ( property );
          }
        }
      }
    }
    // The trace message reports the final row count after any rows were dropped or added.
    CMLog.getDefault().writemsg
          ( "cmom.query",
            CMLog.TRACE,
            "Returned "+joinTable.size()+" rows for "+sequence );
    return ( joinTable );

  }

  //
  // isReservedWord()
  //

  static boolean isReservedWord ( String word )
  {
    // The table is filled once with upper-case keys; values are empty placeholders because only
    // whether a key is present matters.
    if ( CMQuery.reservedWords == null )
    {
      reservedWords = new Hashtable ( 40 );
      String emptyString = "";
      reservedWords.put ( "SELECT", emptyString );
      reservedWords.put ( "INSERT", emptyString );
      reservedWords.put ( "UPDATE", emptyString );
      reservedWords.put ( "DELETE", emptyString );
      reservedWords.put ( "CREATE", emptyString );
      reservedWords.put ( "TABLE", emptyString );
      reservedWords.put ( "VIEW", emptyString );
      reservedWords.put ( "FROM", emptyString );
      reservedWords.put ( "CONNECTION", emptyString );
      reservedWords.put ( "SCOPE", emptyString );
      reservedWords.put ( "WHERE", emptyString );
      reservedWords.put ( "AS", emptyString );
      reservedWords.put ( "INTO", emptyString );
      reservedWords.put ( "ORDER", emptyString );
      reservedWords.put ( "BY", emptyString );
      reservedWords.put ( "AND", emptyString );
      reservedWords.put ( "OR", emptyString );
      reservedWords.put ( "IN", emptyString );
      reservedWords.put ( "VALUES", emptyString );
      reservedWords.put ( "SET", emptyString );
      reservedWords.put ( "STRING", emptyString );
      reservedWords.put ( "BOOLEAN", emptyString );
      reservedWords.put ( "INT32", emptyString );
      reservedWords.put ( "UINT32", emptyString );
      reservedWords.put ( "INT64", emptyString );
      reservedWords.put ( "UINT64", emptyString );
      reservedWords.put ( "FLOAT32", emptyString );
      reservedWords.put ( "FLOAT64", emptyString );
      reservedWords.put ( "FLOAT128", emptyString );
      reservedWords.put ( "DATETIME", emptyString );
      reservedWords.put ( "DISTINCT", emptyString );
      reservedWords.put ( "COUNT", emptyString );
      reservedWords.put ( "GROUP", emptyString );
      reservedWords.put ( "MAX", emptyString );
      reservedWords.put ( "MIN", emptyString );
      reservedWords.put ( "VALUEMAP", emptyString );
    }
    // Case-insensitive, since the word is upper-cased before lookup; "as", "As" and "AS" are all
    // reserved, while "total" is not.
    return ( reservedWords.get ( word.toUpperCase() ) != null );
  }

}
