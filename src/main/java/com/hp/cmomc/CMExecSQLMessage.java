/*
 * Sends an SQL string, with an optional scope, as an "execute sql" request and reads an optional
 * instance table from the reply. The constructor settles which scope to use. sendData writes the
 * escaped query and the scope. readData fills result, which stays null when the reply has no
 * table.
 */
package com.hp.cmomc;

import java.io.IOException;

class CMExecSQLMessage extends CMConnectionMessage {
    String sqlString;
    CMInstanceTable result;
    CMScope scope;

    CMExecSQLMessage(CMConnection connection, String sqlString, CMScope scope, long timeout, CMLog log) throws CMScopeException {
        super(connection, "execute sql", timeout, log);
        this.sqlString = sqlString;
        // With no scope given, the connection's scope is used. If that scope's table is null or
        // empty, the constructor throws, but a CMObjectNotFoundException from getTable is ignored
        // and the scope is kept.
        if(scope == null)
            {
            this.scope = connection.getScope();
            try
                {
                if(this.scope != null)
                    {
                    CMInstanceTable t = this.scope.getTable();
                    if(t == null || t.size() == 0)
                        throw new CMScopeException("Empty scope passed on ExecSQLMessage");
                    }
                }
            catch(CMObjectNotFoundException oonf)
                {
                }
            }
        else
            {
            this.scope = scope;
            }
    }

    /**
     * Puts a backslash before each double quote and backslash so the query fits inside a quoted
     * string. For example, a"b\c becomes a\"b\\c.
     */
    private String escapeQuotes(String s)
    {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
            {
            if(s.charAt(i) == '"' || s.charAt(i) == '\\')
                out.append('\\');
            out.append(s.charAt(i));
            }
        return (out.toString());
    }

    protected void sendData() throws IOException {
        w.println("sqlString = \"" + escapeQuotes(sqlString) + "\";");
        if(scope != null)
            {
            scope.serializeOut(w);
            }
    }

    protected void readData() throws IOException, CMBadSyntaxException {
        if (! r.skipThrough ('{', ";}")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
            throw new IOException("Syntax error, expected '{'"); 
        }
        r.skipWhitespace ();

        /*
        ** Optional result table, followed by its instances
        */

	r.mark (15);
	// startsWith consumes the keyword it matches, so the reader is reset to the earlier mark
	// before CMInstanceTable.unserializeIn reads the table.
	if (r.startsWith ("instance table")) {
	    r.reset();
	    result = CMInstanceTable.unserializeIn (r, null);
	    r.skipWhitespace ();
	    r.mark (9);
	    while (r.startsWith ("instance ")) {
		r.reset();
		try {
		    CMInstance.unserializeIn (r, null, result);
		} catch (CMTransactionConflictException e) {
		    throw new RuntimeException("Unexpected Exception");

		}
		r.skipWhitespace ();
	    }
	}
 	if (! r.skipThrough ('}', ";{")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
            throw new IOException("Syntax error, expected '}'"); 
        }
    }
}
