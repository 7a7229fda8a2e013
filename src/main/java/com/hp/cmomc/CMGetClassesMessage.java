/*
 * Requests all class definitions and parses the braced reply into the result array using
 * CMClass.unserializeListIn. existingQualifiers is passed through to that parser unchanged.
 */
package com.hp.cmomc;

import java.io.IOException;
import java.util.Vector;

class CMGetClassesMessage extends CMConnectionMessage {
    CMClass[] result;
    Vector existingQualifiers;

    CMGetClassesMessage(CMConnection connection, Vector existingQualifiers, CMLog log) {
        super(connection, "enumerate classes", connection.defaultTimeout, log);
	this.existingQualifiers = existingQualifiers;
    }

    /**
     * Empty because this request has no fields to write.
     */
    protected void sendData() throws IOException {
    }

    protected void readData() throws IOException, CMBadSyntaxException {
        if (! r.skipThrough ('{', ";}")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
            throw new IOException("Syntax error, expected '{'"); 
        }
        result = CMClass.unserializeListIn (r, null, existingQualifiers);
        if (! r.skipThrough ('}', ";{")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
            throw new IOException("Syntax error, expected '}'"); 
        }
    }

}
