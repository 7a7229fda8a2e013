package com.hp.cmomc;

import java.util.Enumeration;
import java.util.Vector;

class CMEval {

    private static final int FUNCTION = 0x0;
    private static final int CONSTANT = 0x1;
    private static final int OP = 0x2;
    private static final int PAREN = 0x3;

    int eval_type;
    CMType type; // For constants

    String contents;
    
    // Associates an "as" name with this eval
    String asName;
    
    Vector evalProperties;

    int id = -1;

    // Is this a negative value?
    boolean negative;

    // Children of nodes
    CMEval arg1;
    int precedence;
    CMEval arg2;
    int opCode;

    // Functions
    String func_arg;

    // Used for query synthesis
    int index = -1;
    CMProperty property = null;

    /**
     * Each of these setters may be called only once per eval; a second call throws.
     */
    void setProperty(CMProperty property) {
	if (this.property != null) {
	    throw new RuntimeException("Internal Error: Cannot set eval " + 
				       "property to " + property.getName() + 
				       " already set to " + 
				       this.property.getName());
	}
	this.property = property;
    }

    CMProperty getProperty() {
	return property;
    }

    void setIndex(int index) {
	if (this.index != -1) {
	    throw new RuntimeException("Internal Error: Cannot set eval " + 
				       "index to " + index + " already set " + 
				       "to " + this.index);
	}
	this.index = index;
    }
    
    int getIndex() {
	return index;
    }

    void setId(int id) {
	if (this.id != -1) {
	    throw new RuntimeException("Internal Error: Cannot set eval id " + 
				       "to " + id + " already set to " + 
				       this.id);
	}
	this.id = id;
    }

    int getId() {
	return id;
    }


    /**
     * Returns the eval type as a string
     */
    private String typeAsString() {

	String s;

	switch (eval_type) {
	case PAREN:
	    s = "paren";
	    break;
	case FUNCTION:
	    s = "function";
	    break;
	case OP:
	    s = "operator";
	    break;
	case CONSTANT:
	    s = "constant";
	    break;
	default:
	    s = "unknown";
	}

	return s;

    }

    /**
     * Converts the eval tree to a string, the opposite of createEvalTree
     */
    public String toString() {

	String value = null;

	switch (eval_type) {
	    
	case OP:
	    // Every operand is wrapped in parentheses, so the text parses back to the same tree
	    // whatever the precedence. PAREN nodes are never kept in the tree, so the default case is
	    // not reached for a parsed tree.
	    value = "(" + arg1.toString() + ")" + contents +
		"(" + arg2.toString() + ")";
	    break;
	case CONSTANT:
	    // a string constant gets back the quotes that parsing took off
	    value = type.equals(CMType.STRING, null) ? "\"" + contents + "\"" : contents;
	    break;
	case FUNCTION:
	    value = contents + "(" + func_arg + ")";
	    break;
	default:
	    break;
	}
	// a leading minus, on the whole operand that it negates
	if (negative && value != null) {
	    value = "-" + (eval_type == OP ? "(" + value + ")" : value);
	}

	return value;
	
    }

    /**
     * Store the associated "as" name of this eval.
     */
    void setAsName(String s) {
        asName = s;
    }

    /**
     * Grab the associated "as" name of this eval.
     */
    String getAsName() {
        return asName;
    }

    /**
     * Evalualte an eval tree
     */
    CMValue eval(CMInstanceTable table, Vector distributions) 
	throws CMUnsupportedException, CMBadSyntaxException, 
	CMObjectNotFoundException {

	CMValue value = null, val1 = null, val2 = null;
	
	switch (eval_type) {

	case CONSTANT:
	    value = new CMValue(this.type);
	    try {
		value.set(contents);
	    } catch (CMTransactionConflictException f) {
		CMLog.getDefault().writeException("cmom.query", CMLog.ERROR, f, 
						  "CMValue.set failed");
		throw new RuntimeException(f.getMessage());
	    }
	    // The leading minus is applied after the value is built, so "-(2+3)" gives the negation of
	    // the whole sum.
	    if (negative) {
		value.negate();
	    }
	    break;
	    
	case OP:
	    // Both operands are always evaluated before the operator is applied; there is no
	    // short-circuiting.
	    val1 = arg1.eval(table, distributions);
	    val2 = arg2.eval(table, distributions);
	    
	    try {
		value = val1.eval(val2, opCode);
	    } catch (CMBadTypeException f) {
		CMLog.getDefault().writeException("cmom.query", CMLog.ERROR, f, 
						  "CMValue.eval failed");
		throw new RuntimeException(f.getMessage());
	    }
	    
	    if (negative) {
		value.negate();
	    }
	    break;

	case FUNCTION:
	    // TODO: This should all be a little dynamic.
	    if (contents.equalsIgnoreCase("count")) {
		value = CMEvalFunctions.countTransform(table, func_arg, 
						       distributions);
	    }
	    else if (contents.equalsIgnoreCase("min")) {
		value = CMEvalFunctions.maxMinTransform(table, func_arg, 
							distributions, false);
	    }
	    else if (contents.equalsIgnoreCase("max")) {
		value = CMEvalFunctions.maxMinTransform(table, func_arg, 
							distributions, true);
	    }
	    else {		
		throw new CMUnsupportedException("Unsupported function " + 
						 contents);
	    }
	    if (negative) {
		value.negate();
	    }	    
	    break;
	default:
	    throw new CMUnsupportedException("Unsupported Eval type " + 
					     eval_type);
	}
	
	return value;

    }
    
    // **************************************************************
    // **************************************************************
    // There is a little bit of type checking performed on the tree
    // when it is created, but due to lack of information about the
    // tree at the time it is created most of the type checking is
    // done at run time.
    // **************************************************************
    // **************************************************************



    // Parsing methods:

    /**
     * true if the string is a string constant
     */
    private static boolean isString(String s) {
	// Throws on an empty string, since charAt(0) needs at least one character.
	if (s.charAt(0) == '\"') {
	    return true;
	}
	return false;
    }

    /**
     * true if s is "true" or "false"
     */
    private static boolean isBoolean(String s) {
	if (s.equals("true") || s.equals("false")) {
	    return true;
	}

	return false;
    }

    /**
     * true if s is an operator
     */
    static boolean isOp(String s) {
	if (s.equals("=") ||
	    s.equals("!=") ||
	    s.equals(">") ||
	    s.equals(">=") ||
	    s.equals("<") ||
	    s.equals("<=") ||
	    s.equals("+") ||
	    s.equals("-") ||
	    s.equals("*") ||
	    s.equals("/")) {
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     * true of s is a function ("count", "max", "min")
     */
    private static boolean isFunction(String s) {
	// TODO: Make this a little more dynamic.
	if (s.equalsIgnoreCase("count") ||
	    s.equalsIgnoreCase("max") ||
	    s.equalsIgnoreCase("min")) {
	    return true;
	}

	return false;
    }


    /**
     * Returns if s is an integer
     */
    private static boolean isInteger(String s) {

	try {
	    Integer.parseInt(s);
	} catch (NumberFormatException e) {
	    return false;
	}

	return true;
    }

    /**
     * Enforces that precendence is respected when forming the tree
     */
    private CMEval enforcePrecedence() {

	CMEval core, add;

	core = this;
	add = this.arg1;

	// Only must look out if add is an operator
	if (add.eval_type != OP) {
	    return core;
	}

	// Now, move the arguments
	if (core.precedence <= add.precedence) {
	    return core;
	}

	// Rotation: this operator binds tighter than its left child, so it takes the child's right
	// operand and the child becomes the root. Example "1+2*3": "*" (30) over "+" (20) becomes "+"
	// with right side "2*3".
	core.arg1 = add.arg2;
	// Recursing on the old root lets it sink below every lower-precedence operator along the right
	// spine.
	add.arg2 = core.enforcePrecedence();

	return add;
    }

    /**
     * Constructor
     */
    public CMEval(int type, String value) {

	// Now, initialize all the objects to an unknown state
	this.type = null;
	this.contents = value;
	this.asName = null;

	// Children
	arg1 = null;
	precedence = -1;
	arg2 = null;
	opCode = -1;

	// Functions
	func_arg = null;

	eval_type = type;

    }

    private static CMEval createOpEval(int eval_type, String value, 
				       int precedence, int opCode) {

	CMEval eval = new CMEval(eval_type, value);
	eval.precedence = precedence;
	eval.opCode = opCode;
	return eval;

    }

    /**
     * Returns the next eval.  Throws a syntax error if the token is
     * not recognized.
     */
    private static CMEval getNextEval(CMStringParser parser) 
	throws CMBadSyntaxException {
	
	String token = null, token2, function_str;
	Vector v = null;
	CMEval eval = null;
	
	if ((token = parser.getNextToken()) == null) {
	    throw new CMBadSyntaxException("String Parser " + 
					   "returned unexpected null token");
	}
	
	//
	// Handle the common, normal cases
	// TODO: Perhaps these should have some other order
	//
	
	if (token.equals("()")) {
	    throw new CMBadSyntaxException("Eval tree parsing " + 
					   "encountered unexpected '()'");
	}
	if (token.charAt(0) == '(') {
	    // Strip the enclosing parentheses; the inner text is parsed later by createEvalTree.
	    token2 = token.substring(1, token.length() - 1);
	    return new CMEval(PAREN, token2);
	}
	
	//
	// Ok, first check to see if it is an operator
	//

	if (token.equals("=")) {
	    // Precedence: comparisons 10, "+" and "-" 20, "*" and "/" 30. opCode is the code handed to
	    // CMValue.eval and must match it.
	    return createOpEval(OP, token, 10, CMValue.EQ);
	}
	else if (token.equals("!=")) {
	    return createOpEval(OP, token, 10, CMValue.NEQ); 
	}
	else if (token.equals(">")) {
	    return createOpEval(OP, token, 10, CMValue.GT); 
	}
	else if (token.equals(">=")) {
	    return createOpEval(OP, token, 10, CMValue.GTE); 
	}
	else if (token.equals("<")) {
	    return createOpEval(OP, token, 10, CMValue.LT); 
	}
	else if (token.equals("<=")) {
	    return createOpEval(OP, token, 10, CMValue.LTE); 
	}
	else if (token.equals("+")) {
	    return createOpEval(OP, token, 20, CMValue.ADD); 
	}
	else if (token.equals("-")) {
	    return createOpEval(OP, token, 20, CMValue.SUB); 
	}
	else if (token.equals("*")) {
	    return createOpEval(OP, token, 30, CMValue.MUL); 
	}
	else if (token.equals("/")) {
	    return createOpEval(OP, token, 30, CMValue.DIV); 
	}

	//
	// Next, perhaps it is a "function"
	//

	if (isFunction(token)) {
	    function_str = token;

	    // Grab the argument list		
	    if (((token = parser.getNextToken()) == null) || 
		(token.charAt(0) != '(') || 
		(token.equals("()"))) {
		throw new CMBadSyntaxException(token + 
					       " bad syntax. " + 
					       function_str + 
					       " expected arguments");
	    }
	    // Strip the outer parens
	    token = token.substring(1, token.length() - 1);

	    if (function_str.equalsIgnoreCase("count")) {
		v = CMEvalFunctions.countParse(token);
	    } 
	    else if (function_str.equalsIgnoreCase("max") || 
		     function_str.equalsIgnoreCase("min")) {
		v = CMEvalFunctions.maxMinParse(token);
	    }
	    else {
		throw new CMBadSyntaxException("Could not parse function " + 
					       function_str);
	    }

	    eval = new CMEval(CMEval.FUNCTION, function_str);
	    eval.func_arg = token;
	    eval.evalProperties = v;
	
	    return eval;
	}

	// 
	// Finally, the token could be a constant integer, string, 
	// or boolean
	//

	if (isInteger(token)) {
	    eval = new CMEval(CMEval.CONSTANT, token);
	    eval.type = new CMType("int32");
	    return eval;
	} else if (isString(token)) {
	    // Drop the surrounding quotes; the constant keeps only the inner text.
	    token2 = token.substring(1, token.length() - 1);
	    eval = new CMEval(CMEval.CONSTANT, token2);
	    eval.type = new CMType("string");
	    return eval;
	} else if (isBoolean(token)) {
	    eval = new CMEval(CMEval.CONSTANT, token);
	    eval.type = new CMType("boolean");
	    return eval;
	}

	throw new CMBadSyntaxException("Could not parse '" + token + 
				       "' into eval tree");
    }


    /**
     * Converter from string to "eval" structure. 
     * Parsing is recursive.
     * bypassPositionalParens: return after the first complete operand
     * (used internally for the right side of an operator)
     */
    private static CMEval createEvalTreeSP(CMStringParser parser, 
					   boolean bypassPositionalParens) 
	throws CMBadSyntaxException {
	
	CMEval eval = null, arg;

	// The most complex eval node will require three objects: a left
	// side eval, an operator, and a right side eval.
	
	// While the parser is not finished, process the string tokens
	int negative = 0;
	while (!parser.isFinished()) {

	    // Set the appropriate eval node from this token.
	    arg = CMEval.getNextEval(parser);
	    switch (arg.eval_type) {


	    //
	    // First: case of integers, functions, strings and booleans.
	    // "42", "count(*)", "\"hello\"", "true"
	    //

	    case CMEval.CONSTANT:
	    case CMEval.FUNCTION:

		// If an eval has already been created, then something wierd is going on here.
		if (eval != null) {
		    throw new CMBadSyntaxException("Syntax error: Unexpected " + arg.typeAsString());
		}
		if (negative != 0) {
		    arg.negative = true;
		    negative = 0;
		}
		eval = arg;
		break;

	    //
	    // Second: handle operators ">=", "/", "*", etc
	    //

	    case CMEval.OP:

		// An operator directly after a leading '-' is not allowed
		if (negative != 0) {
		    throw new CMBadSyntaxException("Syntax Error: Unexpected " + arg.contents + " after '-'");
		}
		// Only a leading '-' may come without a left side
		if (eval == null) {
		    // SUB is "-": a leading minus sets a flag that marks the next constant, function
		    // or parenthesized operand as negative.
		    if (arg.opCode == CMValue.SUB) {
			negative = 1;
		    }
		    else {
			throw new CMBadSyntaxException("Syntax Error: Unexpected operator " + arg.contents);
		    }
		    continue;
		}

		// The first arguement is "eval", which needs to be
		// inserted into the tree.
		arg.arg1 = eval;

		// The operator becomes the new root
		eval = arg;

		// The right side takes only the next complete operand;
		// precedence is fixed afterwards.
		if (parser.isFinished()) {
		    throw new CMBadSyntaxException("Operator " + arg.contents + " needs 2nd argument");
		}
		// The right side is parsed with bypassPositionalParens true, so it holds a single operand;
		// enforcePrecedence then rearranges the tree.
		eval.arg2 = createEvalTreeSP(parser, true);

		eval = eval.enforcePrecedence();

		break;
	    //
	    // Third: a parenthesized expression such as "( 42 * 42)"
	    //

	    case CMEval.PAREN:

		// If there is already an object here and this is a stray parens, abort.
		if (eval != null) {
		    throw new CMBadSyntaxException("Syntax Error: Unexpected (" + arg.contents + ")");
		}

		// Otherwise, start the recursive parsing process.
		eval = CMEval.createEvalTree(arg.contents);
		// A parenthesized subtree gets precedence 100, above every operator (10 to 30), so
		// enforcePrecedence never rotates into it.
		eval.precedence = 100;
		if (negative != 0) {
		    eval.negative = true;
		    negative = 0;
		}

		break;

	    //
	    // Error
	    //

	    default:
		throw new CMBadSyntaxException("Unreconized eval type "+arg.eval_type);
	    }

	    // Return this if we were called by the operator, otherwise, continue up
	    if (bypassPositionalParens) {
		break;
	    }
	}

	return eval;
    }

    /**
     * Creates an eval tree from a string, the opposite of toString
     */
    static CMEval createEvalTree(String s) throws CMBadSyntaxException {
        if (s == null) {
            return null;
        }
	// make a parser
	CMStringParser parser = new CMStringParser(s);
	// Now hand off the parser to createEvalTreeSP
	return createEvalTreeSP(parser, false);
    }	


    /**
     * Return true if <code>s</code> is a token of an eval expression.
     */
    static boolean isEvalToken(String s) 
    {
        if (
            // An argument to a function.
            s.charAt(0) == '('
                ||
            isInteger(s)
                ||
            isFunction(s)
                ||
            isOp(s)
                ||
            isString(s)
                ||
            isBoolean(s)) {
            return true;
        }

        return false;
    }

    /**
     * Gives every property used by a function in this tree the given id and appends it to newSet.
     * Returns true only if at least one function is present; constants add nothing.
     */
    boolean transferAndSetId(Vector newSet, int id) {

	boolean used;
	Enumeration e;
	CMResultProperty p;


	used = false;
	switch (eval_type) {
	case CONSTANT:
	    used = false;
	    break;
	case FUNCTION:
	    for (e = evalProperties.elements(); e.hasMoreElements();) {
		p = (CMResultProperty)e.nextElement();
		p.setId(id);
		newSet.addElement(p);
	    }
	    used = true;
	    break;
	case OP:
	    used = arg1.transferAndSetId(newSet, id);
	    used |= arg2.transferAndSetId(newSet, id);
	    break;
	default:
	    throw new RuntimeException("Internal Errors: Unrecognized " + 
				       "type " + type);
	}       

	return used;

    }

}
