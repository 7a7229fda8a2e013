/*
 * Sends a request to run a named method on an instance and reads back its return value and out
 * parameters. Each constructor stores its arguments and uses the connection's default timeout.
 * sendData writes the class, method and instance id, then the in parameters. readData checks the
 * reply's braces, calls readReturnValue, and then appends each parsed parameter to the caller's
 * outParams vector. If returnValue is null, readReturnValue creates it from the type it reads.
 */
package com.hp.cmomc;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class CMExecMethodMessage extends CMConnectionMessage {
    String className;
    String methodName;
    String id;
    /**
     * Must hold only CMParameter elements, because sendData casts each element to CMParameter.
     */
    Vector inParams;
    Vector outParams;
    CMValue returnValue;

   /**
    * Constructs a CMExecMethodMessage object.
    * @param connection the CMConnection to execute the method
    * @param className class of the CMInstance to execute the method
    * @param methodName the method name
    * @param id instance id
    * @param inParams the list of in parameters
    * @param outParams the list of out parameters
    */
    CMExecMethodMessage(CMConnection connection, String className,
                     String methodName, String id, Vector inParams, Vector outParams, CMLog log) {
        super(connection, "exec method", connection.defaultTimeout, log);
        this.className = className;
        this.methodName = methodName;
        this.id = id;
        this.inParams = inParams;
        this.outParams = outParams;
    }

    /**
    * Constructs a CMExecMethodMessage object.
    * @param connection the CMConnection to execute the method
    * @param className class of the CMInstance to execute the method
    * @param methodName the method name
    * @param id instance id
    * @param in the list of in parameters
    * @param out the list of out parameters
    * @param returnValue receives the return value
    */
    CMExecMethodMessage(CMConnection connection, String className,
                     String methodName, String id, Vector in, Vector out,
                     CMValue returnValue, CMLog log) {
        // Differs from the first constructor only in taking a caller-supplied returnValue, which
        // readReturnValue fills in instead of creating a new value.
        super(connection, "exec method", connection.defaultTimeout, log);
        this.className = className;
        this.methodName = methodName;
        this.id = id;
        this.inParams = in;
        this.outParams = out;
        this.returnValue = returnValue;
    }

    /**
     * A null inParams still produces a parameter list block, only an empty one: the opening line
     * is followed directly by the closing brace.
     */
    protected void sendData() throws IOException {
        w.println("className = \"" + className + "\";");
        w.println("methodName = \"" + methodName + "\";");
        w.println("instanceId = \"" + id + "\";");
        w.println("parameter list {");

        if (inParams != null) {
            Enumeration e = inParams.elements();
            while (e.hasMoreElements()) {
                CMParameter param = (CMParameter)e.nextElement();
                param.serializeOut(w);
                w.println(";");
            }
        }
        w.println("}");
    }
    /**
     * Does nothing unless the reply starts with "return value {", so returnValue keeps whatever it
     * held before. Otherwise it consumes the whole block up to its closing brace. A block that
     * holds only "}" yields a void value when no value was supplied.
     */
    protected void readReturnValue() throws IOException, CMException, CMBadSyntaxException
    {
        StringBuffer s = new StringBuffer(80);
        if(r.startsWith("return value {"))
        {
            r.skipWhitespace();
            if (r.startsWith ("}"))
            {
                if(returnValue == null)
                     returnValue = new CMValue(new CMType("void"));

                return;
            }
            // The type comes first, and it decides whether the rest is an embedded instance table
            // or a single token.
            CMType tempType = CMType.unserializeIn (r);
            if(returnValue == null)
                 returnValue = new CMValue(tempType);

            // an instance table: embedded object
            if (tempType.type == CMType.INSTANCE_TABLE)
            {
                boolean quotes = false;
                // The embedded table may be wrapped in double quotes; the flag records this so the
                // closing quote can be required afterwards.
                if (r.startsWith ("\""))
                {
                    quotes = true;
                    r.skipWhitespace();
                }
                //Get the embedded object
                CMInstanceTable embeddedObject = CMInstanceTable.unserializeIn (r, null);

                //Set the instances for the embedded object
                r.skipWhitespace ();
                // startsWith consumes the text it matches, so the position is marked first and
                // reset afterwards, which lets CMInstance.unserializeIn read the keyword itself.
                // The limit of 9 is the length of "instance ".
                r.mark (9);
                while (r.startsWith ("instance ")) {
                    r.reset();
                    try {
                        CMInstance.unserializeIn (r, null, embeddedObject);
                    } catch (CMTransactionConflictException e) {
                        throw new RuntimeException("Unexpected Exception");
                    }
                    r.skipWhitespace ();
                }
                //Skip past the close quote, if it exists
                r.skipWhitespace ();
                if (quotes && !r.startsWith ("\""))
                    throw new CMBadSyntaxException("Syntax error in return value, \'\"\' expected");
                try {
                    returnValue.set(embeddedObject);
                } catch (CMTransactionConflictException e) {
                    throw new RuntimeException(e.getMessage());
                }
                r.skipWhitespace ();
                if (! r.startsWith ("}"))
                    throw new CMBadSyntaxException("Syntax error in return value , '}' expected");
            }
            else
            {
                // Reads one token that ends at whitespace or a semicolon. For example, a body
                // ending in "42;" gives the token 42.
                if (!r.readToken(s, CMMOFReader.WHITESPACE_STR + ";", "{}"))
                    throw new CMBadSyntaxException("Syntax error in return value , ';' expected");
                try{
                    // A conversion failure is rethrown with the method-return context added to its
                    // message.
                    returnValue.setSerialized(s.toString());
                } catch(NumberFormatException e) {
                    throw new NumberFormatException("Failed to set value for method return.  Exception : " + e.getMessage());
                } catch (CMTransactionConflictException e) {
                    throw new RuntimeException(e.getMessage());
                }
                r.skipWhitespace();
                if (! r.startsWith (";"))
                    throw new CMBadSyntaxException("Syntax error in return value , ';' expected");
                r.skipWhitespace ();
                if (! r.startsWith ("}"))
                    throw new CMBadSyntaxException("Syntax error in return value , '}' expected");
            }
        }
    }

    /**
     * The reply must be wrapped in braces. A missing brace is logged at TRACE level and thrown as
     * IOException.
     */
    protected void readData() throws IOException, CMException, CMBadSyntaxException {
        if (! r.skipThrough ('{', ";}")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '{'");
            throw new IOException("Syntax error, expected '{'"); 
        }
	r.skipWhitespace ();
	readReturnValue();

        r.skipWhitespace ();
        if (r.startsWith ("parameter list {"))
            {
            boolean done = false;
            while(!done)
                {
                r.skipWhitespace();
                if(r.startsWith("}"))
                    break;
                // Comment lines inside the parameter list are skipped up to their newline.
                if(r.startsWith("//"))
                    {
                    r.skipThrough('\n', "");
                    continue;
                    }
                CMParameter p = CMParameter.unserializeIn(r);
                r.skipWhitespace();
                // Called only to consume a trailing semicolon; a parameter without one is still
                // accepted.
                if(r.startsWith(";"))
                    {
                    }
                // Parsed parameters are kept only when the caller supplied an outParams vector;
                // otherwise they are dropped.
                if(p != null && outParams != null)
                    outParams.addElement(p);
                }
            }
        if (! r.skipThrough ('}', ";{")) {
            log.writemsg(logPath, CMLog.TRACE, "Syntax error, expected '}'");
            throw new IOException("Syntax error, expected '}'"); 
        }
    }
}
