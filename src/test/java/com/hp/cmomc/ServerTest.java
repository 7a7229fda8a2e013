/*
 * Exercises CMConnection and CMContext end to end against an OMServer that each test starts from
 * the cluster schema file with the admin, secret and node1 settings. The @Before method starts the
 * server and opens the shared connection conn, and @After disconnects conn and stops whichever
 * server the field then holds. Tests read schema and instances, run scoped and transactional SQL,
 * call remote methods, register event and query notifications, and follow connection status
 * through a server restart. Helpers open extra connections with a chosen authentication provider
 * and turn results into comma-joined names through LocalTest.
 */
package com.hp.cmomc;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The library through CMConnection, against the OM server stand-in on a free localhost port.
 * The build sets com.hp.java.cm.doDynamicEventNotification for the tests.
 */
public class ServerTest {

    /**
     * connectionStatus replaces this with a new server on the same port, so stop() must act on
     * whatever the field holds at the end.
     */
    private OMServer server;
    private CMConnection conn;
    private CMContext c;
    /**
     * The same Properties object goes to the server, and tests change hostUsers or
     * transportMinVersion after start, expecting the next connect to see them.
     */
    private Properties settings;

    @Before
    public void start() throws Exception {
        settings = new Properties();
        settings.setProperty("user", "admin");
        settings.setProperty("password", "secret");
        settings.setProperty("node", "node1");
        // Port 0 is passed here, and every connection then asks server.getPort() for the port
        // actually in use.
        server = new OMServer(0, "stubs/cluster.mof", settings);
        server.start();
        // stop() disconnects only this connection, so tests close any extra connections they open
        // themselves.
        conn = connect(password("secret"), null);
        c = new CMContext();
    }

    @After
    public void stop() throws Exception {
        conn.disconnect();
        server.stop();
    }

    /**
     * Connects at trace level; when log is not null it collects the server's log lines, as
     * eachProviderConnects checks.
     */
    private CMConnection connect(CMAuthenProvider p, CMLog log) throws Exception {
        CMConnection cn = new CMConnection("localhost", server.getPort());
        cn.connect(p, CMLog.TRACE, null, log);
        return cn;
    }

    /**
     * The username is fixed to admin, matching the server's user setting, so only pw decides
     * whether the login succeeds.
     */
    private static CMUserPasswordAuthenProvider password(String pw) throws Exception {
        CMUserPasswordAuthenProvider p = new CMUserPasswordAuthenProvider();
        p.setPromptValue("Username", "admin");
        p.setPromptValue("Password", pw);
        return p;
    }

    /**
     * Runs the query on the shared context and connection and joins the row names, for example
     * web,db,mail.
     */
    private String select(String query, CMScope scope) throws Exception {
        return LocalTest.names(c.execSQL(conn, query, scope, null));
    }

    @Test
    public void eachProviderConnects() throws Exception {
        // Host-based login is expected to succeed only when the local account name is listed in
        // hostUsers.
        settings.setProperty("hostUsers", System.getProperty("user.name"));
        CMLog log = new CMLog();
        connect(new CMHostBasedAuthenProvider(), log).disconnect();
        connect(new CMLocalHostAuthenProvider(), null).disconnect();
        assertEquals("localhost", conn.getServer());
        // the server's log lines reach the caller's log
        String lines = "";
        // Drains the log as an Enumeration and joins messages with semicolons, so a failed
        // assertion prints all of them.
        while (log.hasMoreElements()) {
            lines += ((CMLogMessage)log.nextElement()).getMessage() + ";";
        }
        assertTrue(lines, lines.indexOf("Handled get authentication") >= 0);
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        try {
            connect(password("guess"), null);
            fail();
        } catch (CMSecurityException e) {}
        settings.setProperty("hostUsers", "nobody");
        try {
            connect(new CMHostBasedAuthenProvider(), null);
            fail();
        } catch (CMSecurityException e) {}
        // A raised minimum transport version makes even the right password fail, as a protocol
        // error and not a security error.
        settings.setProperty("transportMinVersion", "2");
        try {
            connect(password("secret"), null);
            fail();
        } catch (CMBadProtocolException e) {}
    }

    @Test
    public void remoteSchemaAndInstances() throws Exception {
        Vector names = new Vector();
        for (Enumeration e = c.getClasses(conn); e.hasMoreElements(); ) {
            names.addElement(((CMClass)e.nextElement()).getName());
        }
        assertTrue(names.toString(), names.contains("OMServerNode") && names.contains("OMPackage"));
        assertNotNull(c.getClass(conn, "OMPackage").getMethod("move"));
        // DEEP returns every descendant of OMNode; this schema has exactly one, OMServerNode.
        Enumeration e = c.getSubClasses(conn, "OMNode", CMContext.DEEP);
        assertEquals("OMServerNode", ((CMClass)e.nextElement()).getName());
        assertFalse(e.hasMoreElements());
        assertEquals("Key", c.getQualifier(conn, "Key").getName());
        // Instance ids take the form Class:key, so this reads the node column of package web.
        assertEquals("node1", c.getInstance(conn, "OMPackage:web").get("node"));
        CMInstance fresh = conn.newInstance("OMPackage", null);
        // A new, unsaved instance carries the class default priority of 10, returned as a Long.
        assertEquals(new Long(10), fresh.get("priority"));
        // Each kind of missing item has its own exception: unknown class, unknown instance key,
        // and unknown class for a subclass listing.
        try {
            c.getClass(conn, "Nope");
            fail();
        } catch (CMSchemaException ex) {}
        try {
            c.getInstance(conn, "OMPackage:nope");
            fail();
        } catch (CMUserErrorException ex) {}
        try {
            c.getSubClasses(conn, "Nope", 0);
            fail();
        } catch (CMObjectNotFoundException ex) {}
    }

    @Test
    public void lostServerFailsTheWaitingCall() throws Exception {
        // Accepts one client, sends nothing, and closes after half a second, so the handshake
        // loses its peer while waiting.
        final ServerSocket silent = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = silent.accept();
                    Thread.sleep(500);
                    s.close();
                } catch (Exception e) {}
            }
        }.start();
        long start = System.currentTimeMillis();
        try {
            // The connect must end in an IOException once the peer closes, well inside ten
            // seconds, rather than waiting on forever.
            new CMConnection("localhost", silent.getLocalPort()).connect(password("secret"), 0, null, null);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
        silent.close();
    }

    @Test
    public void remoteSQL() throws Exception {
        // the stand-in scopes rows by their node column
        assertEquals("web,db,mail", select("select name, node from OMPackage", null));
        // USER_DEFINED scope keeps only rows on the listed nodes; mail is the one package on
        // node2.
        CMScope nodes = new CMScope(CMScope.USER_DEFINED);
        nodes.addNodeName("node2");
        assertEquals("mail", select("select name, node from OMPackage", nodes));
        // LOCAL scope gives web and db, the node1 rows, matching the server's node setting.
        assertEquals("web,db", select("select name, node from OMPackage", new CMScope(CMScope.LOCAL)));
        // A connection-wide scope applies when the call passes null; resetting it to null keeps
        // later queries unscoped.
        conn.setScope(nodes);
        assertEquals("mail", select("select name, node from OMPackage", null));
        conn.setScope(null);
        // After commit, placed still holds node1, so the stored select ran before the update that
        // moved db to node3.
        c.beginTransaction();
        c.setQueryVariable("pkg", "db");
        c.execSQL(conn, "select node from OMPackage where name = $pkg", "placed");
        c.execSQL(conn, "update OMPackage set node = \"node3\" where name = $pkg");
        c.commitTransaction();
        assertEquals("node1", c.getInstanceTable("placed").get("node"));
        assertEquals("db", select("select name from OMPackage where node = \"node3\"", null));
        try {
            c.execSQL(conn, "select name from Nope");
            fail();
        } catch (CMUserErrorException e) {}
        // The view delivers its first table to a listener added after creation; await(n) waits for
        // the n-th delivered event.
        CMView v = c.createView("Up", conn, "select name from OMNode where status = \"up\"");
        LocalTest.Recorder r = new LocalTest.Recorder();
        v.addDataListener(r);
        assertEquals("node2,node1", LocalTest.names(r.await(1).getCurrentTable()));
    }

    @Test
    public void remoteMethods() throws Exception {
        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("node");
        values.addElement(new CMValue(new CMType("string"), (Object)"node3"));
        // move returns the package's previous node, node1, and the instance then reads node3.
        CMValue left = c.execMethod(conn, "OMPackage:web", "OMPackage", "move", names, values, (CMLog)null);
        assertEquals("node1", left.get());
        assertEquals("node3", c.getInstance(conn, "OMPackage:web").get("node"));
        // This overload fills the given CMValue instead; moving web back to node2 stores the
        // previous node, node3.
        CMValue into = new CMValue(new CMType("string"));
        values.setElementAt(new CMValue(new CMType("string"), (Object)"node2"), 0);
        c.execMethod(conn, "OMPackage:web", "OMPackage", "move", names, values, into);
        assertEquals("node3", into.get());
        // The returned CMValue wraps an instance table; node2 now holds web, after the second
        // move, and mail.
        CMValue table = c.execMethod(conn, "OMNode:node2", "OMNode", "getPackages",
                                     new Vector(), new Vector(), (CMLog)null);
        assertEquals("web,mail", LocalTest.names((CMInstanceTable)table.get()));
        // Moving to node9, a node the schema lacks, fails inside the provider.
        values.setElementAt(new CMValue(new CMType("string"), (Object)"node9"), 0);
        try {
            c.execMethod(conn, "OMPackage:web", "OMPackage", "move", names, values, (CMLog)null);
            fail();
        } catch (CMProviderException e) {}
    }

    @Test
    public void eventNotifications() throws Exception {
        // The changes come from a second connection, so the events must travel through the server.
        CMConnection other = connect(password("secret"), null);
        LocalTest.Recorder bySQL = new LocalTest.Recorder();
        LocalTest.Recorder byId = new LocalTest.Recorder();
        // Registering by SQL returns the id of a link row whose objectId1 column holds the
        // criteria id, which then registers byId on the same criteria.
        String row = c.requestNotification(conn,
            new CMSQLString("select name from OMPackage where node = \"node2\""), bySQL, 0);
        String criteria = (String)c.execSQL(conn,
            "select objectId1 from OMEventCriteriaLogicalConsumerConnection where id = \"" + row + "\"")
            .getInstanceAt(0).get("objectId1");
        c.requestNotification(conn, new CMIdString(criteria), byId, 0);
        // Moving db onto node2 changes the watched result, so both listeners get one event.
        c.execSQL(other, "update OMPackage set node = \"node2\" where name = \"db\"");
        CMEvent e = (CMEvent)bySQL.next(1);
        assertEquals(criteria, e.getCriteriaId());
        assertEquals("Result of " + criteria + " changed", e.getEventDescription());
        assertEquals(criteria, ((CMEvent)byId.next(1)).getCriteriaId());
        // After bySQL is cancelled a second change is made, and the sleep gives any late event
        // time to arrive; bySQL must still hold only the first.
        c.cancelNotification(conn, new CMIdString(criteria), bySQL);
        c.execSQL(other, "update OMPackage set node = \"node1\" where name = \"db\"");
        Thread.sleep(300);
        assertEquals(1, bySQL.events.size());
        try {
            // This listener-less cancel of the same criteria is expected to be refused with a user
            // error.
            c.cancelNotification(conn, new CMIdString(criteria));
            fail();
        } catch (CMUserErrorException ex) {}
        other.disconnect();
    }

    @Test
    public void callbacksRunOnTheServer() throws Exception {
        // The consumer here is an SQL statement run by the server: when the set of down nodes
        // changes, mail's priority becomes 5.
        String row = c.requestNotification(conn, new CMSQLString("select name from OMNode where status = \"down\""),
            new CMSQLString("update OMPackage set priority = 5 where name = \"mail\""), 0);
        // Stores a named consumer whose statement sets web's priority to 6; the escaped quotes
        // nest a string literal inside the inserted value.
        c.execSQL(conn, "insert into OMEventConsumer (id, statement) values " +
                        "(\"OMEventConsumer:mine\", \"update OMPackage set priority = 6 where name = \\\"web\\\"\")");
        String criteria = (String)c.execSQL(conn,
            "select objectId1 from OMEventCriteriaLogicalConsumerConnection where id = \"" + row + "\"")
            .getInstanceAt(0).get("objectId1");
        // Attaches the stored consumer to the same criteria, once only through ONETIME.
        c.requestNotification(conn, new CMIdString(criteria), new CMIdString("OMEventConsumer:mine"),
                              CMContext.ONETIME);
        // Both statements must have run by the time the next queries are answered, with no wait in
        // between.
        c.execSQL(conn, "update OMNode set status = \"down\" where name = \"node2\"");
        assertEquals("5", c.execSQL(conn, "select priority from OMPackage where name = \"mail\"")
            .getInstanceAt(0).get("priority").toString());
        assertEquals("6", c.execSQL(conn, "select priority from OMPackage where name = \"web\"")
            .getInstanceAt(0).get("priority").toString());
    }

    @Test
    public void queryNotifications() throws Exception {
        LocalTest.Recorder q = new LocalTest.Recorder();
        // DELIVER_PREV_TABLE makes the event carry the old table too: node3 alone was down, then
        // node2 joins.
        c.requestQueryNotification(conn, "down", new CMSQLString("select name from OMNode where status = \"down\""),
                                   q, CMContext.DELIVER_PREV_TABLE);
        CMView v = c.createView("Pkgs", conn, "select name from OMPackage where node = \"node1\"");
        LocalTest.Recorder r = new LocalTest.Recorder();
        v.addDataListener(r);
        assertEquals("web,db", LocalTest.names(r.await(1).getCurrentTable()));
        // the view keeps its server subscription while a listener is left
        LocalTest.Recorder gone = new LocalTest.Recorder();
        // Adding and removing a second listener must leave r subscribed, which its second event
        // below proves.
        v.addDataListener(gone);
        gone.await(1);
        v.removeDataListener(gone);
        CMConnection other = connect(password("secret"), null);
        c.execSQL(other, "update OMNode set status = \"down\" where name = \"node2\"");
        // Moving web off node1 leaves only db in the view, delivered as r's second event.
        c.execSQL(other, "update OMPackage set node = \"node2\" where name = \"web\"");
        CMQueryEvent e = (CMQueryEvent)q.next(1);
        assertEquals("node3", LocalTest.names(e.getPreviousTable()));
        assertEquals("node2,node3", LocalTest.names(e.getCurrentTable()));
        assertEquals("db", LocalTest.names(r.await(2).getCurrentTable()));
        other.disconnect();
    }

    @Test
    public void connectionStatus() throws Exception {
        // Records connection event types in order, so lastElement() is the most recent one.
        final Vector seen = new Vector();
        conn.addConnectionListener(new CMConnectionListener() {
            public void connectionStatusChanged(CMConnectionEvent e) {
                seen.addElement(new Integer(e.getType()));
            }
            public int getNumAffectedViews(CMConnection cn) {
                return 0;
            }
        });
        final Vector progress = new Vector();
        // Records the task label, numeric progress, view names and done; after the reconnect six
        // entries are expected, starting with clear cache and ending with done.
        conn.setTaskListener(new CMTaskListener() {
            public void start(int type) {
                progress.addElement(type == CMTaskListener.CMVIEW_FIRE_WORK ? "fire rules" : "clear cache");
            }
            public void progressChanged(int n) { progress.addElement(String.valueOf(n)); }
            public void progressChanged(String view) { progress.addElement(view); }
            public void done() { progress.addElement("done"); }
        });
        LocalTest.Recorder a = new LocalTest.Recorder();
        LocalTest.Recorder b = new LocalTest.Recorder();
        // View A follows every package and view B the down nodes; both are reused after the
        // reconnect.
        c.createView("A", conn, "select name, node from OMPackage").addDataListener(a);
        c.createView("B", conn, "select name from OMNode where status = \"down\"").addDataListener(b);
        a.await(1);
        b.await(1);

        CMScope nodes = new CMScope(CMScope.USER_DEFINED);
        nodes.addNodeName("node2");
        // Setting the scope re-runs view A, giving mail; adding node1 to the same scope object
        // afterwards is expected to give a third table without another setScope call.
        conn.setScope(nodes);
        assertEquals("mail", LocalTest.names(a.await(2).getCurrentTable()));
        nodes.addNodeName("node1");
        assertEquals("web,db,mail", LocalTest.names(a.await(3).getCurrentTable()));
        conn.setScope(null);
        // Clearing the scope fires SCOPE_CHANGED as the latest event.
        assertEquals(new Integer(CMConnectionEvent.SCOPE_CHANGED), seen.lastElement());

        int port = server.getPort();
        // Stopping the server drops conn; the loop polls up to 100 times at 50 ms, about five
        // seconds, until getServer() returns null.
        server.stop();
        for (int i = 0; i < 100 && conn.getServer() != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(new Integer(CMConnectionEvent.DROPPED), seen.lastElement());
        assertNull(conn.getServer());
        // Same port, so conn can reconnect to the address it was opened with.
        server = new OMServer(port, "stubs/cluster.mof", settings);
        server.start();
        CMConnection other = connect(password("secret"), null);
        // node2 goes down while conn is disconnected, so view B can learn of it only after
        // reconnecting.
        c.execSQL(other, "update OMNode set status = \"down\" where name = \"node2\"");
        other.disconnect();
        // Counts B's events so far, so the wait below asks for exactly one more.
        int before = b.events.size();
        // Reconnecting the same object is expected to fire READY and refresh both views, reported
        // through the task listener.
        conn.connect(password("secret"), 0, null, null);
        assertEquals(new Integer(CMConnectionEvent.READY), seen.lastElement());
        assertEquals("node2,node3", LocalTest.names(b.await(before + 1).getCurrentTable()));
        assertEquals(6, progress.size());
        assertEquals("clear cache", progress.firstElement());
        assertEquals("done", progress.lastElement());
        assertTrue(progress.toString(), progress.containsAll(java.util.Arrays.asList(new String[] { "1", "2", "A", "B" })));
    }
}
