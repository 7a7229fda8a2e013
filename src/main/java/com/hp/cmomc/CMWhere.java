package com.hp.cmomc;

// Internal class to model where clauses in queries

class CMWhere {
	CMWhereOp root = null;
	CMStringParser input = null;

	// parse, validate, reduce, and test log level setting

	int parseLogLevel;
	int validateLogLevel;
	int reduceLogLevel;
	int trimLogLevel;
	int testLogLevel;

	private static boolean initialized = false;

	CMWhere(CMStringParser in) {
	    input = in;

		// The log paths are registered once per process. An existing path is not an error, since
		// another component may have added it.
		if (!initialized) {
			try {
				CMLog.getDefault().addPath("cmom.where.parse");
			} catch (CMObjectExistsException ex) {}

			try {
				CMLog.getDefault().addPath("cmom.where.validate");
			} catch (CMObjectExistsException ex) {}

			try {
				CMLog.getDefault().addPath("cmom.where.test");
			} catch (CMObjectExistsException ex) {}

			try {
				CMLog.getDefault().addPath("cmom.where.reduce");
			} catch (CMObjectExistsException ex) {}

			try {
				CMLog.getDefault().addPath("cmom.where.trim");
			} catch (CMObjectExistsException ex) {}

			initialized = true;
	    }

		// Levels are read on every construction so later changes to the log settings take effect.
		// A missing path leaves the remaining levels at 0.
		try {
            CMLog logger = CMLog.getDefault();
			parseLogLevel    = logger.getPathCategory("cmom.where.parse");
			validateLogLevel = logger.getPathCategory("cmom.where.validate");
			reduceLogLevel   = logger.getPathCategory("cmom.where.reduce");
			trimLogLevel     = logger.getPathCategory("cmom.where.trim");
			testLogLevel     = logger.getPathCategory("cmom.where.test");
		} catch (CMObjectNotFoundException ex) {
		}
	}

	void parse(CMContext cx, boolean orderCompound)
			throws CMBadSyntaxException, CMUnsetQueryVariableException {
		// states

		boolean preOp = true;
		boolean gotOp = false;
		boolean gotClause = false;
		boolean gotRightArg = false;
		boolean gotNot = false;
		boolean negating = false;

		CMSimpleWhereOp curOp = null; // last simple clause
		CMCompoundWhereOp theOp = null;	 // compound clause that is left half of current clause
		CMWhereOp curClause = null; // current clause

		CMWhereArg curArg = null; // curOp takes rightArg of this

		while (!input.isFinished()) {
			String s = input.getNextToken();

			// substitute variables

			if (s.startsWith("$")) { // got a query variable
				// Query variables need a context to supply values; the resolved text replaces the
				// token and is classified like literal input.
				if (cx == null)
					throw new CMUnsetQueryVariableException(
							"No context to resolve Query variable " + s);
				String value = cx.getQueryVariableValue(s.substring(1));
				if (value == null)
					throw new CMUnsetQueryVariableException("Query variable "
							+ s + "does not have value");
				if (value.length() == 0)
					throw new CMBadSyntaxException("Query variable " + s + " is empty");
				s = value;
			}

			if (this.parseLogLevel >= CMLog.TRACE) CMLog.getDefault().writemsg("cmom.where.parse", CMLog.TRACE, "Where token: " + s + " (l-" + preOp + ",s-" + gotOp + ",r-" + gotRightArg + ",c-" + gotClause + ")");
		
			// handle ORDER BY -- back up parser so ORDER BY processing can pick it up

			if (orderCompound && s.equalsIgnoreCase("order")) {
				// Put "order" back on the input so the ORDER BY handling that runs after this
				// parse reads it again; without the rewind that token would be lost.
				input.rewind();
				break;
			}

			// handle constants and operators -- if we find a constant, add it to partial
			// and if we've found an operator, complete the partial operation

			if ((s.startsWith("=")) || // is it a possible operator
			(s.startsWith("!")) || (s.charAt(0) == '<')
					|| (s.charAt(0) == '>') ||
					s.equalsIgnoreCase("in")) { // yes

				if (preOp) { // got operator where nothing was left to operate on
					throw new CMBadSyntaxException(
							"Syntax error in where clause: operator \"" + s
									+ "\" without left operand");
				}

				if (gotRightArg) { // operand where operation was expected
					throw new CMBadSyntaxException(
							"Syntax error in where clause: dangling operator \""
									+ s + "\"");
				}

				if (gotClause) {
					throw new CMBadSyntaxException(
							"Syntax error in where clause: simple operator \""
									+ s
									+ "\" where compound operator expected");
				}

				// OK, simple operator -- make new one and connect it up to last
				// operator as right arg and current as left arg

				curOp = new CMSimpleWhereOp(this, s, gotNot);
				gotNot = false; // neutralize not operation
				curOp.leftArg = curArg;
				curArg = null;

				// A compound waiting for its right half takes this simple operation. Otherwise it
				// starts the first clause, and root is set only if nothing came before it.
				if ((theOp != null) && (theOp.rightOp == null)) { // current compound incomplete?
					theOp.rightOp = curOp; // yes -- finish it off with current (simple) operator
				} else {
					curClause = curOp; // compound has just been finished -- point clause at this op
					if (root == null) root = curClause; // if root isn't set, set it
				}

				gotOp = false;
				gotRightArg = true; // now expect the right operand
			} else if ((s.startsWith("&"))
					|| // compound operator
					(s.startsWith("|"))
					||
					s.equalsIgnoreCase("and") ||
					s.equalsIgnoreCase("or")) {

				if (gotOp) {
					throw new CMBadSyntaxException(
							"Syntax error in where clause: compound expression operator \""
									+ s
									+ "\" where simple operator expected");
				}

				if (gotRightArg || preOp) {
					throw new CMBadSyntaxException(
							"Syntax error in where clause: compound expression operator \""
									+ s + "\" where operand expected");
				}

				theOp = new CMCompoundWhereOp(this, s, gotNot);
				gotNot = false; // neutralize not operation

				// the clause so far becomes the left half of the new compound

				theOp.leftOp = curClause;
				curClause = theOp;
				// Each compound becomes the new root with the earlier tree as its left half, so
				// "a=1 and b=2 or c=3" nests as ((a=1 and b=2) or c=3), evaluated left to right
				// with no precedence.
				root = theOp;

				gotClause = false;
				preOp = true; // get left arg
			} else if (s.equalsIgnoreCase("not")) { // got a not?
				// "not" is only accepted right after a left operand, before its operator, and it
				// applies to the next simple or compound operator created.
				if (preOp || gotRightArg || gotClause) {
					throw new CMBadSyntaxException(
							"Syntax error in where clause: \"" + s
									+ "\" unexpected");
				} else {
					gotNot = true;
				}
			} else if (s.charAt(0) == '-') { // got unary minus
				// A second '-' before its value is consumed is rejected; the flag is cleared only
				// by a constant.
				if (negating)
					throw new CMBadSyntaxException(
							"Syntax error in where clause: Unexpected '-'");

				negating = true;
			} else { // got an operand -- could be simple value or another where 
				     // clause (ex: <propertyname> = <value> or (<propertyname> = <val>))

				if (gotOp || gotClause) {
					throw new CMBadSyntaxException(
							"Syntax error in where clause: operator expected at \""
									+ s + "\" in " + input.getString());
				}

				// got something that resolves to a string atom (a value) 

				if ((s.charAt(0) == '"') || // got a quoted string
						Character.isDigit(s.charAt(0)) || // starts with decimal digit
						s.equalsIgnoreCase("true") || // or looks like boolean value
						s.equalsIgnoreCase("false")) { // or looks like boolean value

					// we're constant

					curArg = new CMConstantWhereArg(s,negating);
					negating = false; // turn off negation
				} else if (s.charAt(0) == '(') { // got embedded expression
				
				    	// Drop the surrounding parentheses. The token is taken to end with ')',
				    	// since the last character is cut without being checked.
				    	s = s.substring(1, (s.length() - 1));
					// A parenthesised token where a left operand is expected is a nested clause.
					// After an operator it is a subquery giving the right operand.
					if (preOp) { // got anything yet?
						// When a compound still lacks its right half, the nested clause fills it.
						// Otherwise it becomes the current clause, and the root if nothing came before.
						if ((theOp != null) && (theOp.rightOp == null)) {
							theOp.rightOp = new CMNestedWhereOp(this, s, gotNot);
							((CMNestedWhereOp) theOp.rightOp).parse(cx);
						} else {
							curClause = new CMNestedWhereOp(this, s, gotNot);
							((CMNestedWhereOp) curClause).parse(cx);
							if (root == null) root = curClause;
						}

						gotClause = true;
						gotNot = false;
						preOp = false;
						continue;
					} else { // it's an arg value
						if (negating)
							throw new CMBadSyntaxException(
									new StringBuffer()
											.append("Syntax error in where clause: Unsupported negation operator ('-') before subquery (")
											.append(s).append(")").toString());
						// Only reached after a simple operator, so curOp is set when preOp is
						// false.
						curOp.rightArg = new CMSubqueryWhereArg(s);
						((CMSubqueryWhereArg)curOp.rightArg).parse(cx);
						gotRightArg = false;
						gotClause = true;
						continue;
					}
				} else { // got property
					if (negating)
						throw new CMBadSyntaxException(
								new StringBuffer()
										.append("Syntax error in where clause: Unsupported negation operator ('-') before property (")
										.append(s).append(").").toString());

					// yup, it's a property

					curArg = new CMPropertyWhereArg(s);
				}

				// The first operand becomes the left argument and an operator must follow. The
				// second completes curOp and closes the clause.
				if (preOp) {
					preOp = false;
					gotOp = true;
				} else {
					curOp.rightArg = curArg;
					curArg = null;
					gotRightArg = false;
					gotClause = true;
				}
			}
		}

		// At end of input the clause must be complete. An empty input leaves preOp true and fails
		// as a missing left operand.
		if (gotOp)
			throw new CMBadSyntaxException(
					"Syntax error in where clause: missing operation");
		if (gotRightArg)
			throw new CMBadSyntaxException(
					"Syntax error in where clause: missing right operand");
		if (preOp)
			throw new CMBadSyntaxException(
					"Syntax error in where clause: missing left operand");
	}

	void validate(CMQueryTable t[], CMContext cx)
				throws CMBadSyntaxException, CMObjectNotFoundException, CMUnsetQueryVariableException {
		// root is null until parse has run, so parse must come first.
		root.validate(t, cx);
	}

	void reduce(CMContext cx, boolean reduceRight) {
	    // A simple root always reduces its right side; a compound root does so only when asked.
	    if ((root instanceof CMSimpleWhereOp) || reduceRight) {
		root.reduce(cx, true);
	    } else {
		root.reduce(cx, false);
	    }
	}

	void trim(CMContext cx, CMQueryTable t, CMQueryTable o) {
	    root.trim(cx, t, o);
	}

	boolean test() {
		return root.test();
	}
}
