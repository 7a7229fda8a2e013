/*
 * Base operand of a where clause: it keeps the token text and supplies validation that accepts
 * anything, with null type and value defaults.
 */
package com.hp.cmomc;

// An argument to a where clause

class CMWhereArg {
    String content;
    
    CMWhereArg(String s) {
	content = s;
    }

    void validate(CMQueryTable[] targets, CMContext cx, CMWhereArg need) 
	throws CMBadSyntaxException, CMObjectNotFoundException {

    }

    /**
     * Null from these getters means no type or value is known at this level.
     */
    CMType getType() { return null; }
    CMValue getValue() { return null; }
    CMValue[] getValues() { return null; }
}
