package com.hp.cmomc;

// An operation (possibly simple or compound) in where clause evaluation

class CMWhereOp {
	CMWhere where;
	String op;
	boolean not;

	/**
	 * isNot records a "not" that came before this operator.
	 */
	CMWhereOp(CMWhere w, String oper, boolean isNot) {
		where = w;
		op = oper;
		not = isNot;
	}

	/**
	 * These defaults do nothing and test() always accepts, so a subclass without overrides matches
	 * every row.
	 */
	void validate(CMQueryTable targets[], CMContext cx)
			throws CMBadSyntaxException, CMObjectNotFoundException, CMUnsetQueryVariableException {
		// Nothing to do
	}

	void reduce(CMContext cx, boolean descendRight) {
		// Nothing to do
	}
	
	void trim(CMContext cx, CMQueryTable targets, CMQueryTable others) {
		// Nothing to do
	}

	boolean test() {
		return true;
	}
}
