package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * STAND-IN for the OM server, which can't be had here: a small server on localhost that
 * speaks the wire protocol of the CM*Message classes (see PROTOCOL.md) and answers from a
 * MOF file loaded with CMContext.  Credentials and the local node name come from a
 * properties file.  It runs the methods that its MOF declares and pushes event
 * notifications; it is not the real server.
 *
 * Usage: OMServer port mof-file [settings-file]
 */
public class OMServer {

    private static final String LOGPATH = "omserver";

    private int port;
    private CMContext data;
    private Properties settings;
    private ServerSocket serverSocket;
    private Vector sessions;
    private Hashtable criteria;      // map from criteria id to Criteria
    private int lastId;
    private SecureRandom random;

    public OMServer(int port, String mofFile, Properties settings) throws Exception {
        this.port = port;
        this.settings = settings;
        data = new CMContext();
        data.beginTransaction();
        data.loadMOF(mofFile);
        data.commitTransaction();
        sessions = new Vector();
        criteria = new Hashtable();
        random = new SecureRandom();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: OMServer port mof-file [settings-file]");
            System.exit(1);
        }
        Properties settings = new Properties();
        if (args.length > 2) {
            FileInputStream in = new FileInputStream(args[2]);
            settings.load(in);
            in.close();
        }
        OMServer server = new OMServer(Integer.parseInt(args[0]), args[1], settings);
        server.start();
        System.out.println("OM server stand-in listening on localhost:" + server.getPort());
    }

    /**
     * Listens on localhost; a port of 0 takes a free one.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        port = serverSocket.getLocalPort();
        Thread t = new Thread("OMServer " + port) {
            public void run() {
                try {
                    for (;;) {
                        Session s = new Session(serverSocket.accept());
                        sessions.addElement(s);
                        s.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        };
        t.start();
    }

    /**
     * Closes the port and every connection.
     */
    public void stop() throws IOException {
        serverSocket.close();
        Enumeration e = ((Vector)sessions.clone()).elements();
        while (e.hasMoreElements()) {
            ((Session)e.nextElement()).socket.close();
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * An error reply: its status and errno.
     */
    static class OMError extends Exception {
        String status;
        int errno;

        OMError(String status, int errno, String message) {
            super(message);
            this.status = status;
            this.errno = errno;
        }
    }

    /**
     * A criteria: a query whose result is watched, and who is told when it changes.
     */
    class Criteria {
        String id;
        String query;
        int state;
        boolean queryEvent;
        CMScope scope;
        CMInstanceTable last;
        Vector statements = new Vector();   // consumer statements to run
        Vector listeners = new Vector();    // sessions to push the event to
    }

    private synchronized String newId(String className) {
        return className + ":" + (++lastId);
    }

    /**
     * Runs a statement on the data, with the values put in as query variables.
     */
    private CMInstanceTable runSQL(String sql, String[] names, String[] values, CMLog log)
            throws Exception {
        if (names != null) {
            sql = data.parseQueryVariables(sql, names, values);
        }
        log.writemsg(LOGPATH, CMLog.TRACE, "Running " + sql);
        data.beginTransaction();
        try {
            return data.execSQL(null, sql, null, 0, null, log);
        } finally {
            data.commitTransaction();
        }
    }

    /**
     * Runs a query and keeps the rows that lie in the scope's nodes (by their "node" property).
     */
    private CMInstanceTable select(String sql, CMScope scope, CMLog log) throws Exception {
        CMInstanceTable t = runSQL(sql, null, null, log);
        if (t != null) {
            t.setName("result");
        }
        if (t == null || scope == null || scope.getType() == CMScope.ALL ||
            t.getTableProperty("node") == null) {
            return t;
        }
        Vector nodes = new Vector();
        if (scope.getType() == CMScope.LOCAL) {
            nodes.addElement(settings.getProperty("node", "node1"));
        } else {
            for (int i = 0; i < scope.size(); i++) {
                nodes.addElement(scope.getNodeNameAt(i));
            }
        }
        for (int i = t.size() - 1; i >= 0; i--) {
            if (!nodes.contains(t.getInstanceAt(i).get("node"))) {
                t.removeInstance(t.getInstanceAt(i));
            }
        }
        return t;
    }

    /**
     * Runs every criteria again and tells of those whose result changed.
     */
    private void checkCriteria(CMLog log) throws Exception {
        boolean ran = false;
        Enumeration e = ((Hashtable)criteria.clone()).elements();
        while (e.hasMoreElements()) {
            Criteria c = (Criteria)e.nextElement();
            CMInstanceTable now = select(c.query, c.scope, log);
            if (now.equals(c.last)) {
                continue;
            }
            log.writemsg(LOGPATH, CMLog.INFO, "Event for " + c.id);
            CMInstance event = new CMInstance();
            addValue(event, "description", "string", "Result of " + c.id + " changed");
            if (c.queryEvent) {
                if ((c.state & CMContext.DELIVER_PREV_TABLE) != 0) {
                    addValue(event, "previousTable", "insttable", c.last);
                }
                addValue(event, "currentTable", "insttable", now);
            }
            StringWriter text = new StringWriter();
            CMMOFWriter w = new CMMOFWriter(new BufferedWriter(text));
            event.serializeOut(w, true);
            data.getInstance(null, c.id).serializeOut(w, true);
            c.last = now;
            for (Enumeration l = c.listeners.elements(); l.hasMoreElements(); ) {
                ((Session)l.nextElement()).push(c.id, text.toString());
            }
            for (Enumeration s = c.statements.elements(); s.hasMoreElements(); ) {
                runSQL((String)s.nextElement(), null, null, log);
                ran = true;
            }
            if ((c.state & CMContext.ONETIME) != 0) {
                cancel(c.id, log);
            }
        }
        if (ran) {
            checkCriteria(log);
        }
    }

    private static void addValue(CMInstance i, String name, String type, Object value)
            throws Exception {
        i.addProperty(new CMProperty(name, new CMValue(new CMType(type), value)));
    }

    private void cancel(String id, CMLog log) throws Exception {
        if (criteria.remove(id) == null) {
            throw new OMError("userError", 0, "No criteria " + id);
        }
        String[] names = { "id" };
        String[] values = { id };
        runSQL("delete OMEventCriteria where id = $id", names, values, log);
        runSQL("delete OMEventCriteriaLogicalConsumerConnection where objectId1 = $id", names, values, log);
    }

    /**
     * One client connection: reads requests and writes their replies.
     */
    class Session extends Thread {
        Socket socket;
        CMMOFReader r;
        CMMOFWriter w;
        int maxlogCategory = CMLog.INFO;
        boolean authenticated;
        String key;         // local-host key, while one is outstanding
        File keyFile;

        Session(Socket socket) throws IOException {
            super("OMServer session " + socket.getPort());
            this.socket = socket;
            r = new CMMOFReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            w = new CMMOFWriter(new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), "US-ASCII")));
        }

        public void run() {
            try {
                for (;;) {
                    r.skipWhitespace();
                    String line = r.readLine();
                    if (line == null) {
                        break;
                    }
                    int seq = Integer.parseInt(line.substring(8, line.indexOf('{')).trim());
                    String operation = CMConnectionMessage.getValue(r.readLine());
                    r.readLine();   // data {
                    StringBuffer body = new StringBuffer();
                    for (int nesting = 1; ; ) {
                        line = r.readLine();
                        if (line.startsWith("}")) {
                            nesting--;
                        } else if (line.endsWith("{")) {
                            nesting++;
                        }
                        if (nesting == 0) {
                            break;
                        }
                        body.append(line).append('\n');
                    }
                    r.readLine();   // }
                    handle(seq, operation, body.toString());
                }
            } catch (Exception e) {
                // the client went away
            }
            sessions.removeElement(this);
            Enumeration e = criteria.elements();
            while (e.hasMoreElements()) {
                ((Criteria)e.nextElement()).listeners.removeElement(this);
            }
            try {
                socket.close();
            } catch (IOException ex) {}
        }

        private void handle(int seq, String operation, String body) throws IOException {
            CMLog log = new CMLog();
            log.setDefaultLogCategory(maxlogCategory);
            StringWriter reply = new StringWriter();
            CMMOFWriter out = new CMMOFWriter(new BufferedWriter(reply));
            String status = "ok";
            int errno = 0;
            synchronized (OMServer.this) {
                try {
                    answer(operation, body, out, log);
                    log.writemsg(LOGPATH, CMLog.INFO, "Handled " + operation);
                } catch (OMError e) {
                    status = e.status;
                    errno = e.errno;
                    log.writemsg(LOGPATH, CMLog.ERROR, operation + ": " + e.getMessage());
                } catch (Exception e) {
                    status = (e instanceof CMBadSyntaxException ||
                              e instanceof CMObjectNotFoundException ||
                              e instanceof CMUnsetQueryVariableException) ? "userError" : "serverError";
                    log.writemsg(LOGPATH, CMLog.ERROR, operation + ": " + e);
                    if (status.equals("serverError")) {
                        e.printStackTrace();
                    }
                }
            }
            out.flush();
            synchronized (this) {
                w.println("reply " + seq + " {");
                w.println("status = \"" + status + "\";");
                w.println("errno = " + errno + ";");
                w.println("data {");
                if (status.equals("ok")) {
                    w.print(reply.toString());
                }
                w.println("}");
                w.println("log {");
                log.getTable().serializeOut(w, true, true);
                w.println("}");
                w.println("}");
                w.flush();
            }
        }

        /**
         * Pushes an event of the criteria to the client.
         */
        synchronized void push(String criteriaId, String text) throws IOException {
            w.println("event " + (++lastId) + " {");
            w.println("criteriaId = \"" + criteriaId + "\";");
            w.println("data {");
            w.print(text);
            w.println("}");
            w.println("}");
            w.flush();
        }

        private void answer(String operation, String body, CMMOFWriter out, CMLog log)
                throws Exception {
            CMMOFReader in = new CMMOFReader(new StringReader(body));
            Hashtable values = new Hashtable();
            for (String line = in.readLine(); line != null && line.indexOf('=') > 0 &&
                 !line.endsWith("{"); line = in.readLine()) {
                values.put(CMConnectionMessage.getName(line), CMConnectionMessage.getValue(line));
            }
            if (operation.equals("connect")) {
                if (values.get("maxlogCategory") != null) {
                    maxlogCategory = Integer.parseInt((String)values.get("maxlogCategory"));
                    log.setDefaultLogCategory(maxlogCategory);
                }
                out.println("format = \"ascii\";");
                out.println("transportVersion = 1;");
                out.println("transportMinVersion = " +
                            settings.getProperty("transportMinVersion", "1") + ";");
                out.println("clientMinVersion = \"B.02.00.00\";");
                out.println("omVersion = \"" + CMVersion.getVersion() + "\";");
                return;
            }
            if (operation.equals("get authentication")) {
                String token = (String)values.get("token");
                token = authenticate((String)values.get("authenMechanism"), token.indexOf('=') < 0 ?
                    null : CMNameValuePair.parseNameValuePairs(token));
                log.writemsg(LOGPATH, CMLog.INFO, values.get("authenMechanism") + ": " + token);
                out.println("token = \"" + token + "\";");
                return;
            }
            if (!authenticated) {
                throw new OMError("securityError", 0, "Not authenticated");
            }
            if (operation.equals("enumerate qualifiers")) {
                out.println("qualifier definition list {");
                for (Enumeration e = data.getQualifiers(null); e.hasMoreElements(); ) {
                    ((CMQualifier)e.nextElement()).serializeDefinitionOut(out);
                }
                out.println("}");
            } else if (operation.equals("enumerate classes")) {
                out.println("class list {");
                for (Enumeration e = data.getClasses(null); e.hasMoreElements(); ) {
                    ((CMClass)e.nextElement()).serializeOut(out, false);
                }
                out.println("}");
            } else if (operation.equals("get class")) {
                getClassNamed((String)values.get("className")).serializeOut(out, false);
            } else if (operation.equals("get instance")) {
                getInstance((String)values.get("id")).serializeOut(out, true);
            } else if (operation.equals("new instance")) {
                CMInstance i = new CMInstance();
                Enumeration e = getClassNamed((String)values.get("className")).getProperties();
                while (e.hasMoreElements()) {
                    CMProperty p = new CMProperty((CMProperty)e.nextElement());
                    p.qualifiers = null;
                    i.addProperty(p);
                }
                i.serializeOut(out, true);
            } else if (operation.equals("execute sql")) {
                String line = body.substring(0, body.indexOf('\n'));
                StringBuffer sql = new StringBuffer();
                for (int i = line.indexOf('"') + 1; i < line.lastIndexOf('"'); i++) {
                    if (line.charAt(i) == '\\') {
                        i++;
                    }
                    sql.append(line.charAt(i));
                }
                CMScope scope = null;
                if (body.indexOf("scope {") >= 0) {
                    scope = CMScope.unserializeIn(new CMMOFReader(new StringReader(
                        body.substring(body.indexOf("scope {")))));
                }
                CMInstanceTable t = select(sql.toString(), scope, log);
                if (t != null) {
                    t.serializeOut(out, true, true);
                }
                checkCriteria(log);
            } else if (operation.equals("exec method")) {
                execMethod(values, in, out, log);
                checkCriteria(log);
            } else {
                throw new OMError("unsupportedError", 0, "Unknown operation " + operation);
            }
        }

        private CMClass getClassNamed(String name) throws Exception {
            CMClass c = data.getClass(null, name);
            if (c == null) {
                throw new OMError("schemaError", 0, "No class " + name);
            }
            return c;
        }

        private CMInstance getInstance(String id) throws Exception {
            CMInstance i = null;
            if (data.getClass(null, CMInstance.getClassNameFromId(id)) != null) {
                i = data.getInstance(null, id);
            }
            if (i == null) {
                throw new OMError("userError", 0, "No instance " + id);
            }
            return i;
        }

        /**
         * Checks a token against the settings; returns the token to send back.
         */
        private String authenticate(String mechanism, CMNameValuePair[] token) throws Exception {
            String user = CMNameValuePair.getValueInPairs(token, "username");
            boolean ok = false;
            if (mechanism.equals(CMUserPasswordAuthenProvider.USERPASSWORD_AUTHEN_NAME)) {
                String password = CMNameValuePair.getValueInPairs(token, "password");
                if (CMNameValuePair.getValueInPairs(token, "encrypt") != null) {
                    // the password travels as two hex digits a character, from CMCrypt
                    int[] buffer = new int[password.length() / 2];
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = Integer.parseInt(password.substring(2 * i, 2 * i + 2), 16);
                    }
                    CMCrypt.decrypt(buffer, buffer.length, CMUserPasswordAuthenProvider.CRYPT_KEY);
                    StringBuffer plain = new StringBuffer();
                    for (int i = 0; i < buffer.length; i++) {
                        plain.append((char)buffer[i]);
                    }
                    password = plain.toString();
                }
                ok = user != null && user.equals(settings.getProperty("user")) &&
                     password != null && password.equals(settings.getProperty("password"));
            } else if (mechanism.equals(CMHostBasedAuthenProvider.HOSTBASED_AUTHEN_NAME)) {
                String users = "," + settings.getProperty("hostUsers",
                                                        System.getProperty("user.name")) + ",";
                ok = user != null && users.indexOf("," + user + ",") >= 0;
            } else if (mechanism.equals(CMLocalHostAuthenProvider.LOCALHOST_AUTHEN_NAME)) {
                if (key == null) {
                    // hand out a key in a file that only a user of this host can read
                    key = Long.toHexString(random.nextLong());
                    keyFile = File.createTempFile("omkey", ".key");
                    FileWriter fw = new FileWriter(keyFile);
                    fw.write(key);
                    fw.close();
                    return "status=continue;path=" + keyFile.getPath();
                }
                ok = key.equals(CMNameValuePair.getValueInPairs(token, "key"));
                key = null;
                keyFile.delete();
            }
            authenticated = ok;
            return "status=" + CMAuthenStatus.statusToString(ok ? CMAuthenStatus.OK : CMAuthenStatus.FAIL);
        }

        /**
         * Runs a method that the MOF declares, and writes its return value.
         */
        private void execMethod(Hashtable values, CMMOFReader in, CMMOFWriter out, CMLog log)
                throws Exception {
            String className = (String)values.get("className");
            String method = (String)values.get("methodName");
            String id = (String)values.get("instanceId");
            if (getClassNamed(className).getMethod(method) == null) {
                throw new OMError("unsupportedError", 0, "No method " + className + "." + method);
            }
            Hashtable params = new Hashtable();
            for (;;) {
                in.skipWhitespace();
                if (in.startsWith("}")) {
                    break;
                }
                CMParameter p = CMParameter.unserializeIn(in);
                params.put(p.getName(), p.getValue().get());
                in.skipWhitespace();
                in.startsWith(";");
            }
            Object result;
            String resultType;
            String outParameters = "";
            if (method.equals("move")) {
                // moves a package to another node; returns the node it left
                String node = (String)params.get("node");
                CMInstance pkg = getInstance(id);
                String[] names = { "node" };
                String[] nodeValues = { node };
                if (runSQL("select id from OMNode where name = $node", names, nodeValues, log).size() == 0) {
                    throw new OMError("providerError", 1, "No node " + node);
                }
                result = pkg.get("node");
                resultType = "string";
                String[] both = { "node", "id" };
                String[] bothValues = { node, id };
                runSQL("update OMPackage set node = $node where id = $id", both, bothValues, log);
            } else if (method.equals("getPackages")) {
                String[] names = { "node" };
                String[] nodeValues = { (String)getInstance(id).get("name") };
                result = runSQL("select * from OMPackage where node = $node", names, nodeValues, log);
                resultType = "insttable";
            } else if (method.equals("cancelNotification")) {
                cancel((String)params.get("criteriaId"), log);
                result = new Long(0);
                resultType = "uint32";
            } else {
                // requestNotification, requestQueryNotification
                Criteria c;
                boolean query = method.equals("requestQueryNotification");
                if (query || params.get("triggerType").equals("sql")) {
                    c = new Criteria();
                    c.id = newId("OMEventCriteria");
                    c.query = (String)params.get(query ? "query" : "trigger");
                    c.state = ((Long)params.get("state")).intValue();
                    c.queryEvent = query;
                    if (params.get("scope") != null) {
                        c.scope = new CMScope(CMScope.getTypeFromString((String)params.get("scope")));
                        String nodes = (String)params.get("nodes");
                        while (nodes.length() > 0) {
                            int bar = (nodes + "|").indexOf('|');
                            c.scope.addNodeName(nodes.substring(0, bar));
                            nodes = nodes.substring(Math.min(bar + 1, nodes.length()));
                        }
                    }
                    c.last = select(c.query, c.scope, log);
                    String[] names = { "id", "query" };
                    String[] rowValues = { c.id, c.query };
                    runSQL("insert into OMEventCriteria (id, query) values ($id, $query)",
                        names, rowValues, log);
                    criteria.put(c.id, c);
                } else {
                    c = (Criteria)criteria.get(params.get("trigger"));
                    if (c == null) {
                        throw new OMError("userError", 0, "No criteria " + params.get("trigger"));
                    }
                }
                String consumer = "";
                String callbackType = query ? "listener" : (String)params.get("callbackType");
                if (callbackType.equals("listener")) {
                    c.listeners.removeElement(this);
                    c.listeners.addElement(this);
                } else {
                    consumer = (String)params.get("callback");
                    if (callbackType.equals("sql")) {
                        String[] names = { "id", "statement" };
                        String[] rowValues = { newId("OMEventConsumer"), consumer };
                        runSQL("insert into OMEventConsumer (id, statement) values ($id, $statement)",
                            names, rowValues, log);
                        consumer = rowValues[0];
                    }
                    c.statements.addElement(getInstance(consumer).get("statement"));
                }
                String[] names = { "id", "criteria", "consumer" };
                String[] rowValues = { newId("OMEventCriteriaLogicalConsumerConnection"), c.id, consumer };
                runSQL("insert into OMEventCriteriaLogicalConsumerConnection (id, objectId1, objectId2) " +
                    "values ($id, $criteria, $consumer)", names, rowValues, log);
                result = rowValues[0];
                resultType = "string";
                outParameters = "string criteriaId = \"" + c.id + "\";";
            }
            out.println("return value {");
            out.print(resultType + " ");
            if (result instanceof CMInstanceTable) {
                ((CMInstanceTable)result).setName("result");
                ((CMInstanceTable)result).serializeOut(out, true, true);
            } else {
                out.println(new CMValue(new CMType(resultType), result).toSerializeString() + ";");
            }
            out.println("}");
            out.println("parameter list {");
            out.println(outParameters);
            out.println("}");
        }
    }
}
