/*
 * Keeps one socket to a server and turns calls into request messages whose replies come back on
 * another thread. deliver numbers each message under the write lock, puts it in the pending table
 * and waits on it. The ReplyReader thread reads each reply, finds its message by number, fills it
 * in and wakes the caller. Server events are matched by criteria id to the listeners that request
 * registered, and an EventDispatcher thread hands them out. connect must succeed before any
 * request. When the socket ends, every waiting message fails and DROPPED goes to the connection
 * listeners.
 */
package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A connection to an OM server.  Requests are written by the CMConnectionMessage
 * classes; a reader thread matches each reply to its message by sequence number
 * and passes server events on to their CMEventListener.
 */
public class CMConnection {

    /** Timeout of a request in milliseconds. */
    long defaultTimeout = 60000;

    /** The class on the server whose methods carry the notification requests. */
    static final String EVENT_CLASS = "OMEventService";

    private static final String logPath = "cmom.connection";
    /**
     * Static, so the log path is added by the first connection built in this class loader only.
     */
    private static boolean initialized = false;

    private String server;
    private int port;
    private boolean connected;
    private Socket socket;
    private CMMOFWriter writer;
    private CMMOFReader reader;
    private Object writeLock;
    /**
     * Last sequence number handed out; it is changed only while writeLock is held.
     */
    private int sequence;
    /**
     * Entries leave the table when their reply is read, when deliver stops waiting, or when the
     * socket ends.
     */
    private Hashtable pending;          // map from Integer to CMConnectionMessage
    private Hashtable eventListeners;   // map from criteria id to a Vector of CMEventListener
    private Vector queryCriteria;       // criteria ids of query notifications
    /**
     * Each entry is an Object[] of listener and event. The head stays queued while its listener
     * runs, which tells readEvent that a dispatcher is still alive.
     */
    private Vector events;              // events waiting for their listener
    private Vector connectionListeners;
    private CMScope scope;
    private CMScopeListener scopeListener;
    private CMTaskListener taskListener;
    /**
     * progress counts refreshed views since the last READY; progressTotal is the sum the listeners
     * reported then.
     */
    private int progress, progressTotal;

    // "1" on the thread that reads the replies
    private CMConnectionThreadLocal readerThread;

    /**
     * Creates a connection to the given server and port; connect() opens it.
     */
    public CMConnection(String server, int port) {
        this.server = server;
        this.port = port;
        writeLock = new Object();
        pending = new Hashtable();
        eventListeners = new Hashtable();
        queryCriteria = new Vector();
        events = new Vector();
        connectionListeners = new Vector();
        readerThread = new CMConnectionThreadLocal(this);
        // Any change inside the scope given to setScope is passed on to the connection listeners
        // as SCOPE_CHANGED.
        scopeListener = new CMScopeListener() {
            public void scopeChanged(CMScopeEvent e) {
                fireConnectionEvent(CMConnectionEvent.SCOPE_CHANGED);
            }
        };
        if (!initialized) {
            initialized = true;
            // If the default log already has the path, the exception is ignored.
            try {
                CMLog.getDefault().addPath(logPath);
            } catch (CMObjectExistsException ex) {}
        }
    }

    /**
     * Opens the socket, sends the connect request and authenticates with the provider.
     *
     * @param provider    the authentication provider
     * @param logCategory the most verbose category of server log lines wanted, 0 for none
     * @param serverLogPath the server log path wanted, or null
     * @param log         receives the server's log lines, or null
     */
    public void connect(CMAuthenProvider provider, int logCategory, String serverLogPath, CMLog log)
            throws IOException, CMException, CMBadProtocolException, InterruptedException {
        if (connected) {
            throw new IllegalStateException("Already connected to " + this);
        }
        // The socket, writer and reader fields are replaced on each connect; a reader thread from
        // an earlier socket keeps its own socket and reader.
        socket = new Socket(server, port);
        writer = new CMMOFWriter(new BufferedWriter(
            new OutputStreamWriter(socket.getOutputStream(), "US-ASCII")));
        reader = new CMMOFReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
        // The reader must run before the first request, because deliver returns only when this
        // thread hands it the reply or the timeout passes. As a daemon thread, it doesn't keep the
        // JVM alive.
        Thread t = new ReplyReader(socket, reader);
        t.setDaemon(true);
        t.start();
        boolean ok = false;
        try {
            CMConnectMessage cm = new CMConnectMessage(this, logCategory, serverLogPath, log);
            cm.deliver();
            // Only transport version 1 is spoken, so a server whose minimum is 2 or more is
            // refused here.
            if (cm.omTransportMinVersion > 1) {
                throw new CMBadProtocolException("Server " + this + " needs transport version " +
                                                 cm.omTransportMinVersion);
            }
            provider.setOmVersion(cm.omVersion);
            // The provider starts with a null input token. Each server reply's token feeds the
            // next round until the provider stops answering CONTINUE or has no token left to send.
            String token = provider.getAuthentication(null);
            while (provider.getStatus() == CMAuthenStatus.CONTINUE && token != null) {
                CMAuthenticationMessage am =
                    new CMAuthenticationMessage(this, provider.getName(), token, log);
                am.deliver();
                token = provider.getAuthentication(am.inputToken);
            }
            if (provider.getStatus() != CMAuthenStatus.OK) {
                throw new CMSecurityException("Authentication to " + this + " failed: " +
                    CMAuthenStatus.statusToString(provider.getStatus()), log);
            }
            ok = true;
        } finally {
            // On any failure the socket is closed, which ends the reader thread and fires DROPPED;
            // connected stays false.
            if (!ok) {
                socket.close();
            }
        }
        // connected is set only after authentication succeeds, so getServer returns null until
        // then.
        connected = true;
        CMLog.getDefault().writemsg(logPath, CMLog.INFO, "Connected to " + this);
        fireConnectionEvent(CMConnectionEvent.READY);
    }

    /**
     * Closes the connection; waiting requests fail and DROPPED is sent to the listeners.
     */
    public void disconnect() throws IOException {
        // Only the socket is closed here. The reader thread then sees the stream end, fails the
        // pending messages and fires DROPPED, so this method can return before that cleanup has
        // run.
        if (socket != null) {
            socket.close();
        }
    }

    CMMOFWriter getWriter() {
        return writer;
    }

    CMMOFReader getReader() {
        return reader;
    }

    /**
     * Sends the message and waits for its reply, at most timeout milliseconds.
     */
    void deliver(CMConnectionMessage msg, long timeout) throws IOException, InterruptedException {
        // A request sent from the reader thread would wait for a reply that only this thread can
        // read, so it is refused.
        if ("1".equals(readerThread.get())) {
            throw new IllegalStateException("Request sent from the reply reader of " + this);
        }
        Integer key;
        // Numbering, registering and writing happen under one lock, so messages go out in sequence
        // order. The entry is in pending before send, so an early reply finds it. A failed send
        // removes it again.
        synchronized (writeLock) {
            msg.setSequence(++sequence);
            key = new Integer(msg.getSequence());
            pending.put(key, msg);
            try {
                msg.send();
            } catch (IOException e) {
                pending.remove(key);
                throw e;
            }
        }
        // Waiting happens outside writeLock, so other threads can send while this one waits.
        msg.setState(CMConnectionMessage.WAITING_FOR_REPLY);
        long end = System.currentTimeMillis() + timeout;
        synchronized (msg) {
            long left = timeout;
            // left is recomputed after every wakeup, so an early or spurious wakeup just waits out
            // the rest. For example, with a timeout of 60000 and a wakeup at 20000 ms, it waits up
            // to 40000 ms more.
            while (!msg.isFinished() && left > 0) {
                msg.wait(left);
                left = end - System.currentTimeMillis();
            }
        }
        // With the entry gone, a reply that comes later is read and dropped by readReply instead
        // of reaching this message.
        pending.remove(key);
        // Only a message that is still unfinished is marked; one finished in time by a reply or a
        // failure keeps its state.
        if (!msg.isFinished()) {
            msg.setState(CMConnectionMessage.TIMEDOUT);
        }
    }

    public CMQualifier[] getQualifiers(int flags, CMLog log)
            throws IOException, CMException, InterruptedException {
        CMGetQualifiersMessage m = new CMGetQualifiersMessage(this, flags, log);
        m.deliver();
        // A null result becomes an empty array, so callers can loop over it without a null check.
        return (m.result == null ? new CMQualifier[0] : m.result);
    }

    public CMClass getClass(String className, Vector qualifiers, CMLog log)
            throws IOException, CMException, InterruptedException {
        CMGetClassMessage m = new CMGetClassMessage(this, className, qualifiers, log);
        m.deliver();
        return m.result;
    }

    public CMClass[] getClasses(Vector qualifiers, CMLog log)
            throws IOException, CMException, InterruptedException {
        CMGetClassesMessage m = new CMGetClassesMessage(this, qualifiers, log);
        m.deliver();
        return (m.result == null ? new CMClass[0] : m.result);
    }

    /**
     * Returns the direct subclasses of the class, or all of them with CMContext.DEEP.
     */
    public CMClass[] getSubClasses(String className, int flag, CMLog log)
            throws IOException, CMException, CMObjectNotFoundException, InterruptedException {
        // Subclasses are worked out on the client: the whole class list is fetched once, with
        // every qualifier the server knows, and scanned by superclass name.
        CMQualifier[] q = getQualifiers(0, log);
        Vector qualifiers = new Vector();
        for (int i = 0; i < q.length; i++) {
            qualifiers.addElement(q[i]);
        }
        CMClass[] all = getClasses(qualifiers, log);
        Vector names = new Vector();
        for (int i = 0; i < all.length; i++) {
            names.addElement(all[i].getName());
        }
        // An unknown class name throws, while a known class with no subclasses gives an empty
        // array.
        if (!names.contains(className)) {
            throw new CMObjectNotFoundException("No such Class named " + className);
        }
        Vector v = new Vector();
        addSubClasses(all, className, flag, v);
        CMClass[] result = new CMClass[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Scans the whole array for classes whose superclass is className. With DEEP, each match is
     * followed at once by its own subclasses, so results come depth first: A's child B, then B's
     * child C, then A's next child D.
     */
    private void addSubClasses(CMClass[] all, String className, int flag, Vector v) {
        for (int i = 0; i < all.length; i++) {
            if (className.equals(all[i].getSuperClassName())) {
                v.addElement(all[i]);
                if ((flag & CMContext.DEEP) != 0) {
                    addSubClasses(all, all[i].getName(), flag, v);
                }
            }
        }
    }

    public CMInstance getInstance(String id, CMContext context, CMLog log)
            throws IOException, CMException, InterruptedException {
        CMGetInstanceMessage m = new CMGetInstanceMessage(this, id, context, log);
        m.deliver();
        return m.result;
    }

    /**
     * Returns a new instance of the class with the defaults of its properties.
     */
    public CMInstance newInstance(String className, CMLog log)
            throws IOException, CMException, InterruptedException {
        CMNewInstanceMessage m = new CMNewInstanceMessage(this, className, log);
        m.deliver();
        return m.result;
    }

    /**
     * Runs the query on the server.  A timeout above 0 is in seconds, else the
     * default timeout is used; a null scope means the connection's scope.
     */
    public CMInstanceTable execSQL(String query, CMScope scope, long timeout, CMLog log)
            throws IOException, CMException, InterruptedException {
        // Seconds become milliseconds, so a timeout of 5 gives 5000 ms, while 0 or a negative
        // value gives defaultTimeout, 60000 ms.
        CMExecSQLMessage m = new CMExecSQLMessage(this, query, scope,
            timeout > 0 ? timeout * 1000 : defaultTimeout, log);
        m.deliver();
        return m.result;
    }

    public CMValue execMethod(String instanceId, String className, String methodName,
                              Vector names, Vector values, CMLog log)
            throws IOException, CMException, InterruptedException {
        return execMethod(instanceId, className, methodName, names, values, null, null, log);
    }

    /**
     * Runs the method and sets its return value into q.
     */
    public void execMethod(String instanceId, String className, String methodName,
                           Vector names, Vector values, CMValue q, CMLog log)
            throws IOException, CMException, InterruptedException {
        execMethod(instanceId, className, methodName, names, values, q, null, log);
    }

    private CMValue execMethod(String instanceId, String className, String methodName,
                               Vector names, Vector values, CMValue q, Vector out, CMLog log)
            throws IOException, CMException, InterruptedException {
        // names and values are paired by index. A null names means no parameters, and values must
        // be at least as long as names.
        Vector in = new Vector();
        for (int i = 0; names != null && i < names.size(); i++) {
            in.addElement(new CMParameter((String)names.elementAt(i),
                                          (CMValue)values.elementAt(i)));
        }
        // When given, out receives the reply's out parameters; request reads the criteria id from
        // it.
        CMExecMethodMessage m = new CMExecMethodMessage(this, className, methodName,
            instanceId, in, out, q, log);
        m.deliver();
        return m.returnValue;
    }

    public String requestNotification(CMSQLString trigger, CMSQLString cb, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        // Each overload only fixes whether the trigger and callback are sql or id text. The
        // listener overloads send an empty callback and keep the listener on this side instead.
        return requestNotification("sql", trigger.toString(), "sql", cb.toString(), null, state, log);
    }

    public String requestNotification(CMIdString trigger, CMIdString cb, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        return requestNotification("id", trigger.toString(), "id", cb.toString(), null, state, log);
    }

    public String requestNotification(CMSQLString trigger, CMIdString cb, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        return requestNotification("sql", trigger.toString(), "id", cb.toString(), null, state, log);
    }

    public String requestNotification(CMIdString trigger, CMSQLString cb, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        return requestNotification("id", trigger.toString(), "sql", cb.toString(), null, state, log);
    }

    public String requestNotification(CMSQLString trigger, CMEventListener l, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        return requestNotification("sql", trigger.toString(), "listener", "", l, state, log);
    }

    public String requestNotification(CMIdString trigger, CMEventListener l, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        return requestNotification("id", trigger.toString(), "listener", "", l, state, log);
    }

    /**
     * Asks for an event whenever the result of the query changes; the event carries the
     * current table, and the previous one with CMContext.DELIVER_PREV_TABLE.
     */
    public String requestQueryNotification(String name, CMSQLString query, CMScope scope,
                                           CMEventListener l, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        // With no scope given, the connection's scope is used; if both are null, neither the scope
        // nor the nodes parameter is sent.
        if (scope == null) {
            scope = this.scope;
        }
        Vector names = new Vector();
        Vector values = new Vector();
        addParameter(names, values, "name", "string", name);
        addParameter(names, values, "query", "string", query.toString());
        if (scope != null) {
            // the node names of a user defined scope, joined by '|'
            StringBuffer nodes = new StringBuffer();
            try {
                // Only a USER_DEFINED scope lists its nodes, so n1 and n2 become n1|n2; any other
                // type sends an empty nodes string.
                for (int i = 0; scope.getType() == CMScope.USER_DEFINED && i < scope.size(); i++) {
                    nodes.append(i > 0 ? "|" : "").append(scope.getNodeNameAt(i));
                }
            } catch (Exception e) {
                // Any failure while reading the scope is rethrown as CMScopeException carrying the
                // notification name.
                throw new CMScopeException("Scope of " + name + ": " + e.getMessage());
            }
            addParameter(names, values, "scope", "string", scope.getTypeAsString());
            addParameter(names, values, "nodes", "string", nodes.toString());
        }
        // state goes out as a uint32 parsed back from its decimal text, so 3 becomes Long 3.
        addParameter(names, values, "state", "uint32", String.valueOf(state));
        return request("requestQueryNotification", names, values, l, true, log);
    }

    private String requestNotification(String triggerType, String trigger, String cbType,
                                       String cb, CMEventListener l, int state, CMLog log)
            throws IOException, CMException, InterruptedException {
        Vector names = new Vector();
        Vector values = new Vector();
        addParameter(names, values, "triggerType", "string", triggerType);
        addParameter(names, values, "trigger", "string", trigger);
        addParameter(names, values, "callbackType", "string", cbType);
        addParameter(names, values, "callback", "string", cb);
        addParameter(names, values, "state", "uint32", String.valueOf(state));
        return request("requestNotification", names, values, l, false, log);
    }

    private static void addParameter(Vector names, Vector values, String name, String type,
                                     String value) {
        // A null value drops the parameter, name and all. For any type but string, value must be
        // decimal text, since new Long throws NumberFormatException otherwise.
        if (value != null) {
            names.addElement(name);
            values.addElement(new CMValue(new CMType(type), (Object)
                (type.equals("string") ? value : new Long(value))));
        }
    }

    /**
     * Runs a notification method of the event class; the server hands back the
     * criteria id as an out parameter, and the listener is kept under it.
     */
    private String request(String method, Vector names, Vector values, CMEventListener l,
                           boolean query, CMLog log)
            throws IOException, CMException, InterruptedException {
        Vector out = new Vector();
        CMValue id = execMethod("", EVENT_CLASS, method, names, values, null, out, log);
        // Without a listener, the out parameters are not looked at, and the caller only gets the
        // method's return value.
        if (l != null) {
            for (Enumeration e = out.elements(); e.hasMoreElements(); ) {
                CMParameter p = (CMParameter)e.nextElement();
                if (p.getName().equals("criteriaId")) {
                    Object criteriaId = p.getValue().get();
                    // Requests that yield the same criteria id share one listener list, and
                    // readEvent queues the event for each listener in it, in order.
                    Vector listeners = (Vector)eventListeners.get(criteriaId);
                    if (listeners == null) {
                        listeners = new Vector();
                        eventListeners.put(criteriaId, listeners);
                    }
                    listeners.addElement(l);
                    // Marking the id as a query makes readEvent build a CMQueryEvent for its
                    // events.
                    if (query) {
                        queryCriteria.addElement(criteriaId);
                    }
                }
            }
        }
        return (String)id.get();
    }

    public void cancelNotification(CMIdString criteriaId, CMLog log)
            throws IOException, CMException, InterruptedException {
        Vector names = new Vector();
        Vector values = new Vector();
        addParameter(names, values, "criteriaId", "string", criteriaId.toString());
        // The server is asked first, so if it throws, the listeners stay registered.
        execMethod("", EVENT_CLASS, "cancelNotification", names, values, log);
        // The listener list and the query mark are both removed by the id's text.
        eventListeners.remove(criteriaId.toString());
        queryCriteria.removeElement(criteriaId.toString());
    }

    public void cancelNotification(CMIdString criteriaId, CMEventListener l, CMLog log)
            throws IOException, CMException, InterruptedException {
        cancelNotification(criteriaId, log);
    }

    /**
     * Reports a refreshed view to the task listener; done() follows the last one.
     */
    public void progressChanged(int count, String viewName) {
        // progress adds up the counts since the last READY, and done fires when it reaches the
        // total exactly. With a total of 3 and counts 1, 1, 1, done comes after the third call.
        // The task listener hears both the running count and the view's name.
        progress += count;
        if (taskListener != null) {
            taskListener.progressChanged(progress);
            taskListener.progressChanged(viewName);
            if (progress == progressTotal) {
                taskListener.done();
            }
        }
    }

    public void setTaskListener(CMTaskListener l) {
        taskListener = l;
    }

    public CMScope getScope() {
        return scope;
    }

    /**
     * Sets the scope of the queries that give none; the views on this connection are refreshed.
     */
    public void setScope(CMScope scope) {
        // The scope listener moves from the old scope to the new one, so later changes inside the
        // new scope also fire SCOPE_CHANGED.
        if (this.scope != null) {
            this.scope.removeScopeListener(scopeListener);
        }
        this.scope = scope;
        if (scope != null) {
            scope.addScopeListener(scopeListener);
        }
        // Fires even when the new scope is null or the same as before.
        fireConnectionEvent(CMConnectionEvent.SCOPE_CHANGED);
    }

    /**
     * Returns the server name while connected, else null.
     */
    public String getServer() {
        return (connected ? server : null);
    }

    public void addConnectionListener(CMConnectionListener l) {
        connectionListeners.addElement(l);
    }

    public void removeConnectionListener(CMConnectionListener l) {
        connectionListeners.removeElement(l);
    }

    public String toString() {
        return server + ":" + port;
    }

    private void fireConnectionEvent(int type) {
        // Listeners are copied first, so one that adds or removes listeners while being called
        // doesn't disturb the loop.
        Vector listeners = (Vector)connectionListeners.clone();
        Enumeration e;
        if (type == CMConnectionEvent.READY) {
            // On READY the total is the number of views the listeners will refresh. With zero,
            // done is sent at once, because no progressChanged call will follow.
            progress = 0;
            progressTotal = 0;
            for (e = listeners.elements(); e.hasMoreElements(); ) {
                progressTotal += ((CMConnectionListener)e.nextElement()).getNumAffectedViews(this);
            }
            if (taskListener != null) {
                taskListener.start(CMTaskListener.CLEARCACHE_WORK);
                if (progressTotal == 0) {
                    taskListener.done();
                }
            }
        }
        CMConnectionEvent ev = new CMConnectionEvent(this, type);
        for (e = listeners.elements(); e.hasMoreElements(); ) {
            ((CMConnectionListener)e.nextElement()).connectionStatusChanged(ev);
        }
    }

    /**
     * Reads one block that is not wanted, from its opening line to its closing brace.
     */
    private void skipBlock(CMMOFReader r) throws IOException {
        r.readLine();
        CMConnectionMessage.consumeMessage(r, 1);
    }

    /**
     * Reads a reply and drives its message through the reply states.
     */
    private void readReply(CMMOFReader r, String line) throws IOException {
        // The reply line starts with the 6-character prefix "reply ", and the sequence number sits
        // between that prefix and the brace; for "reply 12 {" the key is 12.
        Integer key = new Integer(line.substring(6, line.indexOf('{')).trim());
        CMConnectionMessage msg = (CMConnectionMessage)pending.remove(key);
        r.skipWhitespace();
        String status = r.readLine();
        // The status is taken between the first = and the last ;, quotes included, which is why it
        // is compared with the quoted ok below.
        status = status.substring(status.indexOf('=') + 1, status.lastIndexOf(';')).trim();
        r.skipWhitespace();
        int errno = Integer.parseInt(CMConnectionMessage.getValue(r.readLine()));
        // msg is null when deliver has stopped waiting and removed it. The data block, the log
        // block and the closing brace must still be consumed, so that the next line read starts
        // the next reply or event.
        if (msg == null) {
            // timed out: the reply is read and dropped
            r.skipWhitespace();
            skipBlock(r);
            r.skipWhitespace();
            skipBlock(r);
            r.skipThrough('}', null);
            return;
        }
        try {
            // The states follow the reply's layout: status, then data only when the status is ok,
            // then the log, then the closing brace.
            msg.setState(CMConnectionMessage.CHECK_REPLY);
            msg.setStatus(status);
            msg.setErrno(errno);
            if (status.equals("\"ok\"")) {
                msg.setState(CMConnectionMessage.DATA_TO_READ);
                msg.readData();
                msg.setState(CMConnectionMessage.DATA_RECEIVED);
            } else {
                // With any other status, the data block is skipped unread, but the log is still
                // read below.
                r.skipWhitespace();
                skipBlock(r);
            }
            msg.setState(CMConnectionMessage.LOG_TO_READ);
            msg.readLog();
            msg.setState(CMConnectionMessage.LOG_RECEIVED);
            r.skipThrough('}', null);
            msg.setState(CMConnectionMessage.DONE);
        } catch (Exception e) {
            // The waiting caller is woken with the exception, and the IOException ends the reader
            // loop, which closes the socket.
            fail(msg, e);
            // the rest of the reply can't be found again
            throw new IOException("Bad reply " + key + " from " + this + ": " + e.getMessage());
        }
        // Waking comes only after DONE is set, so deliver's isFinished check sees the complete
        // reply.
        synchronized (msg) {
            msg.notifyAll();
        }
    }

    private void fail(CMConnectionMessage msg, Exception e) {
        // The exception is set before the state, so a caller woken by EXCEPTION also finds its
        // cause.
        msg.setException(e);
        msg.setState(CMConnectionMessage.EXCEPTION);
        synchronized (msg) {
            msg.notifyAll();
        }
    }

    /**
     * Reads an event pushed by the server and queues it for its listener.
     */
    private void readEvent(CMMOFReader r) throws IOException, CMBadSyntaxException,
            CMTransactionConflictException {
        // An event is laid out as a criteria id line, an opening brace, the event instance, the
        // criteria instance and two closing braces. All of it is read even when no listener wants
        // it, so the stream stays in step.
        r.skipWhitespace();
        String criteriaId = CMConnectionMessage.getValue(r.readLine());
        r.skipThrough('{', null);
        CMInstance event = CMInstance.unserializeIn(r, null, null);
        CMInstance criteria = CMInstance.unserializeIn(r, null, null);
        r.skipThrough('}', null);
        r.skipThrough('}', null);
        Vector listeners = (Vector)eventListeners.get(criteriaId);
        // Events for an id that has no listeners, for example one already canceled, are dropped
        // here.
        if (listeners == null) {
            return;
        }
        CMEvent e;
        if (queryCriteria.contains(criteriaId)) {
            e = new CMQueryEvent(this, event, criteria);
        } else {
            e = new CMEvent(this, event, criteria);
        }
        // One entry is queued per listener. The head is removed only after its listener returns,
        // so a queue holding just this event's entries was empty before, and no dispatcher is
        // running. For example, two listeners on an empty queue make the size 2, and a new thread
        // starts.
        synchronized (events) {
            for (Enumeration en = listeners.elements(); en.hasMoreElements(); ) {
                events.addElement(new Object[] { en.nextElement(), e });
            }
            if (events.size() == listeners.size()) {
                new EventDispatcher().start();
            }
        }
    }

    /**
     * Calls the listeners of the queued events, in order, off the reader thread.
     */
    private class EventDispatcher extends Thread {
        public void run() {
            for (;;) {
                Object[] next;
                synchronized (events) {
                    if (events.size() == 0) {
                        return;
                    }
                    // The entry is only peeked here and removed after its listener returns, which
                    // keeps the queue non-empty while this thread works.
                    next = (Object[])events.firstElement();
                }
                try {
                    ((CMEventListener)next[0]).eventArrived((CMEvent)next[1]);
                } catch (RuntimeException ex) {
                    // A listener's RuntimeException is logged and its entry still removed, so the
                    // events after it are still delivered.
                    CMLog.getDefault().writeException(logPath, CMLog.ERROR, ex);
                }
                synchronized (events) {
                    events.removeElementAt(0);
                }
            }
        }
    }

    /**
     * Reads the replies and events of one socket until it ends.
     */
    private class ReplyReader extends Thread {
        private Socket s;
        private CMMOFReader r;

        ReplyReader(Socket s, CMMOFReader r) {
            super("CMConnection " + CMConnection.this);
            this.s = s;
            this.r = r;
        }

        public void run() {
            // Marks this thread so that deliver refuses requests made on it, including requests
            // from code that readReply and readEvent call.
            readerThread.set("1");
            try {
                for (;;) {
                    r.skipWhitespace();
                    String line = r.readLine();
                    // A null line is the end of the stream, which is what closing the socket in
                    // disconnect leads to.
                    if (line == null) {
                        break;
                    }
                    if (line.startsWith("reply ")) {
                        readReply(r, line);
                    } else if (line.startsWith("event ")) {
                        readEvent(r);
                    } else {
                        // Any other line means the stream is out of step, so reading stops.
                        throw new IOException("Unexpected line from " + CMConnection.this + ": " + line);
                    }
                }
            } catch (Exception e) {
                // Errors are logged at INFO only, because a closed socket also ends up here.
                CMLog.getDefault().writeException(logPath, CMLog.INFO, e);
            }
            try {
                s.close();
            } catch (IOException e) {}
            // After a reconnect the field holds a newer socket, so a reader of an old socket
            // leaves connected alone.
            if (s == socket) {
                connected = false;
            }
            // Every message still waiting fails with a lost-connection IOException, which wakes
            // its caller.
            Enumeration e = pending.elements();
            while (e.hasMoreElements()) {
                fail((CMConnectionMessage)e.nextElement(),
                     new IOException("Connection to " + CMConnection.this + " lost"));
            }
            pending.clear();
            CMLog.getDefault().writemsg(logPath, CMLog.INFO, "Disconnected from " + CMConnection.this);
            fireConnectionEvent(CMConnectionEvent.DROPPED);
        }
    }
}
