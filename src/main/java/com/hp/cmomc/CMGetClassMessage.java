/*
 * Requests one class definition by name and parses the reply into result. sendData writes only the
 * quoted class name. readData requires braces around the reply, logging and throwing IOException
 * when one is missing.
 */
package com.hp.cmomc;

import java.io.IOException;
import java.util.Vector;

class CMGetClassMessage extends CMConnectionMessage {
    String className;
    /**
     * Passed unchanged to CMClass.unserializeIn when the reply is parsed.
     */
    Vector existingQualifiers;
    CMClass result;

    CMGetClassMessage(CMConnection connection, String className, Vector existingQualifiers, CMLog log) {
        super(connection, "get class", connection.defaultTimeout, log);
        this.className = className;
	this.existingQualifiers = existingQualifiers;
    }

    protected void sendData() throws IOException {
        w.println("className = \"" + className + "\";");
    }

    protected void readData() throws IOException, CMBadSyntaxException {
        if (! r.skipThrough ('{', ";}")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
            throw new IOException("Syntax error, expected '{'"); 
        }
        result = CMClass.unserializeIn (r, null, existingQualifiers);
        if (! r.skipThrough ('}', ";{")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
            throw new IOException("Syntax error, expected '}'"); 
        }
    }
}
