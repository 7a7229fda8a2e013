/*
 * Requests a single instance by its id and parses the braced reply into result, using the caller's
 * context. sendData writes only the quoted id.
 */
package com.hp.cmomc;

import java.io.IOException;

class CMGetInstanceMessage extends CMConnectionMessage {
    String id;
    CMContext context;
    CMInstance result;

    CMGetInstanceMessage(CMConnection connection, String id, CMContext context, CMLog log) {
        super(connection, "get instance", connection.defaultTimeout, log);
        this.id = id;
	this.context = context;
    }

    protected void sendData() throws IOException {
        w.println("id = \"" + id + "\";");
    }

    protected void readData() throws IOException, CMBadSyntaxException {
        if (! r.skipThrough ('{', ";}")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
            throw new IOException("Syntax error, expected '{'"); 
        }
        try {
            // No instance table is passed here. A transaction conflict is rethrown as an unchecked
            // RuntimeException.
            result = CMInstance.unserializeIn (r, context, null);
        } catch (CMTransactionConflictException e) {
            throw new RuntimeException("Unexpected Exception");
        }
        // Without a closing brace the reply is rejected even after the instance has parsed.
        if (! r.skipThrough ('}', ";{")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
            throw new IOException("Syntax error, expected '}'"); 
        }
    }
}
