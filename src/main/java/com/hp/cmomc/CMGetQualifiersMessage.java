/*
 * Sends an "enumerate qualifiers" request and parses the braced reply into an array of qualifier
 * definitions.
 */
package com.hp.cmomc;

import java.io.IOException;

class CMGetQualifiersMessage extends CMConnectionMessage {
    int flags;
    CMQualifier[] result;

    CMGetQualifiersMessage(CMConnection connection, int flags, CMLog log) {
        super(connection, "enumerate qualifiers", connection.defaultTimeout, log);
        this.flags = flags;
    }

    /**
     * A missing opening or closing brace is logged at TRACE level and reported as IOException.
     */
    protected void readData() throws IOException, CMBadSyntaxException {
        if (! r.skipThrough ('{', ";}")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
            throw new IOException("Syntax error, expected '{'"); 
        }
        result = CMQualifier.unserializeDefinitionListIn (r);
        if (! r.skipThrough ('}', ";{")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
            throw new IOException("Syntax error, expected '}'"); 
        }
    }
}
