/*
 * Exercises the library with no server. Each test starts from a context loaded with one MOF file
 * and then checks MOF loading and storing, schema lookup, and local SQL and its errors. It also
 * covers query variables, instance tables, transactions and the read-write lock, views and their
 * listeners, scopes, logging, and the crypt, token and diff utilities. Queries run with a null
 * connection, and small helpers turn the results into comma-joined names or a single number.
 * Recorder collects listener events, so a test can wait for the n-th one.
 */
package com.hp.cmomc;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The library with no connection: MOF, schema, SQL, query variables, tables, transactions,
 * views, scopes, logging and utilities.
 */
public class LocalTest {

    private CMContext c;

    @Before
    public void load() throws Exception {
        // Loading needs an open transaction. Each test sees the committed cluster data: Node rows
        // a, b and s (s being a Server), and Owners rows ann, aged 41, and bob, aged 7.
        c = new CMContext();
        c.beginTransaction();
        c.loadMOF(new File("src/test/resources/cluster.mof").getPath());
        c.commitTransaction();
    }

    static void write(File f, String text) throws Exception {
        // The file is deleted when the JVM exits, so temporary files don't build up across runs.
        f.deleteOnExit();
        java.io.FileWriter fw = new java.io.FileWriter(f);
        fw.write(text);
        fw.close();
    }

    /** The value of a one-row, one-column result. */
    static long value(CMInstanceTable t) throws Exception {
        // The cursor is put back on the first row before that row's single value is read as a
        // long.
        t.resetCursor();
        return t.longValue();
    }

    static String names(CMInstanceTable t) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < t.size(); i++) {
            // Rows are joined by commas with no spaces, so ann and bob give ann,bob, and an empty
            // table gives the empty string.
            s.append(i > 0 ? "," : "").append(t.getInstanceAt(i).get("name"));
        }
        return s.toString();
    }

    private String select(String query) throws Exception {
        return names(c.execSQL(null, query));
    }

    /** Keeps the data events, or the server events, that it hears. */
    static class Recorder implements CMDataListener, CMEventListener {
        Vector events = new Vector();

        public synchronized void dataChange(CMDataEvent e) {
            events.addElement(e);
            notifyAll();
        }

        public synchronized void eventArrived(CMEvent e) {
            events.addElement(e);
            notifyAll();
        }

        /** The n-th event, waiting for it up to 10 seconds; null if it doesn't come. */
        synchronized Object next(int n) throws InterruptedException {
            // n counts from 1. The list is polled every 100 ms for up to 10 s, and an event that
            // never comes gives null, so the test fails on its next use.
            long end = System.currentTimeMillis() + 10000;
            while (events.size() < n && System.currentTimeMillis() < end) {
                wait(100);
            }
            return events.size() < n ? null : events.elementAt(n - 1);
        }

        CMDataEvent await(int n) throws InterruptedException {
            return (CMDataEvent)next(n);
        }
    }

    @Test
    public void storeMOFLoadsAgain() throws Exception {
        StringWriter s = new StringWriter();
        // Everything in the context is written as MOF text, loaded into a new context, and
        // compared by rows, a whole table and a method.
        c.storeMOF(new CMMOFWriter(new BufferedWriter(s)));
        File f = File.createTempFile("stored", ".mof");
        write(f, s.toString());
        CMContext c2 = new CMContext();
        c2.beginTransaction();
        c2.loadMOF(f.getPath());
        c2.commitTransaction();
        assertEquals("a,b,s", names(c2.execSQL(null, "select name from Node order by name")));
        assertTrue(c2.getInstanceTable("Owners").equals(c.getInstanceTable("Owners")));
        assertNotNull(c2.getClass(null, "Node").getMethod("Reboot"));
    }

    @Test
    public void loadMOFRules() throws Exception {
        // outside a transaction
        try {
            new CMContext().loadMOF("src/test/resources/cluster.mof");
            fail();
        } catch (CMTransactionConflictException e) {}
        // a file is loaded once, unless RELOAD; an include is found beside its file
        File dir = File.createTempFile("mof", "");
        dir.delete();
        dir.mkdir();
        dir.deleteOnExit();
        // rows.mof adds one Owners row, eve, so each load that is not skipped raises the count by
        // one from 2.
        write(new File(dir, "rows.mof"), "instance of Owners { name = \"eve\"; age = 5; };\n");
        write(new File(dir, "main.mof"), "#pragma Include(\"rows.mof\")\n");
        c.beginTransaction();
        c.loadMOF(new File(dir, "main.mof").getPath());
        // rows.mof was already loaded through main.mof's include, so this load is skipped and the
        // count stays 3.
        c.loadMOF(new File(dir, "rows.mof").getPath());
        assertEquals(3, c.getInstanceTable("Owners").size());
        // a file loaded before is closed again
        int open = new File("/proc/self/fd").list().length;
        // The open-descriptor count, read from /proc/self/fd on Linux, may grow by fewer than 10
        // over 20 skipped loads, so a skipped file can't stay open each time.
        for (int i = 0; i < 20; i++) {
            c.loadMOF(new File(dir, "rows.mof").getPath());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        // RELOAD loads the file even though it was loaded before, adding a second eve row: 3
        // becomes 4.
        c.loadMOF(new File(dir, "rows.mof").getPath(), CMContext.RELOAD);
        assertEquals(4, c.getInstanceTable("Owners").size());
        c.commitTransaction();
        try {
            c.beginTransaction();
            c.loadMOF("src/test/resources/bad.mof");
            fail();
        } catch (CMBadSyntaxException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("line 4") > 0);
        }
    }

    @Test
    public void browseSchema() throws Exception {
        Vector all = new Vector();
        for (Enumeration e = c.getClasses(null); e.hasMoreElements(); ) {
            all.addElement(((CMClass)e.nextElement()).getName());
        }
        // The local schema lists Node, then Server.
        assertEquals("[Node, Server]", all.toString());
        // Only Server derives from Node, so even the deep search gives exactly one class.
        Enumeration e = c.getSubClasses(null, "Node", CMContext.DEEP);
        assertEquals("Server", ((CMClass)e.nextElement()).getName());
        assertFalse(e.hasMoreElements());
        assertEquals("Node", c.getClass(null, "Server").getSuperClassName());
        // A missing class gives null from getClass, while getSubClasses throws for the same name.
        assertNull(c.getClass(null, "Nope"));
        assertEquals("Max", c.getQualifier(null, "Max").getName());
        try {
            c.getSubClasses(null, "Nope", 0);
            fail();
        } catch (CMObjectNotFoundException ex) {}
    }

    @Test
    public void localSQL() throws Exception {
        assertEquals("a,b,s", select("select name from Node order by name"));
        // or takes the bracketed and-clause as one operand; only a has load 2, and no row
        // satisfies the bracket.
        assertEquals("a", select("select name from Node where load = 2 or (name = \"a\" and load > 5)"));
        assertEquals("s", select("select name from Node where name in (select name from Server)"));
        // Of ann (41) and bob (7), only ann is over 10.
        assertEquals("ann", select("select name from Owners where age > 10 and name in (select name from Owners)"));
        assertEquals("3", c.execSQL(null, "select count(*) from Node").getInstanceAt(0).getPropertyAt(0).get().toString());
        assertEquals(41, value(c.execSQL(null, "select max(age) from Owners")));
        assertEquals(7, value(c.execSQL(null, "select min(age) from Owners")));
        assertEquals(2, c.execSQL(null, "select distinct load from Node where load < 3").size());
        assertEquals("ann,s", select("select name from Owners where age = 41 union select name from Server"));
        // The join pairs Node a (load 2) with Owners ann (age 41), which names2 prints as a:ann.
        assertEquals("a:ann", names2(c.execSQL(null,
            "select Node.name, Owners.name from Node, Owners where Node.load = 2 and Owners.age = 41")));
        // After this transaction, Owners holds bob aged 8 and cid aged 3, ann is gone, and Young
        // selects both as under 10.
        c.beginTransaction();
        c.execSQL(null, "insert into Owners (name, age) values (\"cid\", 3)");
        c.execSQL(null, "update Owners set age = 8 where name = \"bob\"");
        c.execSQL(null, "delete Owners where name = \"ann\"");
        c.execSQL(null, "create table Pets (name string, legs int32)");
        c.execSQL(null, "create view Young as select name from Owners where age < 10");
        c.commitTransaction();
        assertEquals("bob,cid", select("select name from Young order by name"));
        // BEGIN and COMMIT as SQL text open and close a transaction like the method calls. The
        // third execSQL argument names the result table, which getInstanceTable then finds.
        c.execSQL(null, "BEGIN");
        c.execSQL(null, "select name from Owners where age = 8", "Eight");
        assertEquals("bob", names(c.getInstanceTable("Eight")));
        // After the drops, both the view and the table lookups give null.
        c.execSQL(null, "drop view Young");
        c.execSQL(null, "drop table Pets");
        c.execSQL(null, "COMMIT");
        assertNull(c.getView("Young"));
        assertNull(c.getInstanceTable("Pets"));
    }

    private static String names2(CMInstanceTable t) {
        CMInstance i = t.getInstanceAt(0);
        return i.getPropertyAt(0).get() + ":" + i.getPropertyAt(1).get();
    }

    @Test
    public void localSQLErrors() throws Exception {
        // Each statement must fail with its own exception type, and the transaction must still
        // commit afterwards.
        c.beginTransaction();
        try {
            c.execSQL(null, "update Nope set x = 1");
            fail();
        } catch (CMObjectNotFoundException e) {}
        try {
            c.execSQL(null, "create table Owners (name string)");
            fail();
        } catch (CMObjectExistsException e) {}
        try {
            c.execSQL(null, "frobnicate Owners");
            fail();
        } catch (CMBadSyntaxException e) {}
        c.commitTransaction();
        try {
            // A blank command is refused with IllegalArgumentException and this exact message.
            c.execSQL(null, "   ");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Missing SQL command", e.getMessage());
        }
        try {
            // A result table named select is refused as bad syntax.
            c.execSQL(null, "select name from Owners", "select");
            fail();
        } catch (CMBadSyntaxException e) {}
    }

    /** The slips in the where clause and union that gave wrong results. */
    @Test
    public void whereRules() throws Exception {
        c.beginTransaction();
        // 4294967296 is 2^32, beyond any 32-bit value, and u is unsigned, so these rows test
        // 64-bit and unsigned comparisons.
        c.execSQL(null, "create table Big (name string, n int64, u uint32)");
        c.execSQL(null, "insert Big (name, n, u) values (\"big\", 4294967296, 5)");
        c.execSQL(null, "insert Big (name, n, u) values (\"zero\", 0, 7)");
        c.commitTransaction();
        // n = 0 must match only the row whose n is 0.
        assertEquals("zero", select("select name from Big where n = 0"));
        assertEquals("big,zero", select("select name, n from Big order by n desc"));
        assertEquals(4294967296L, value(c.execSQL(null, "select max(n) from Big")));
        // -3000000000 lies below the int range and below every uint32, so both rows (u 5 and 7)
        // match, while -5 equals neither.
        assertEquals("big,zero", select("select name from Big where u > -3000000000"));
        assertEquals("", select("select name from Big where u = -5"));
        // The column keeps its declared uint32 type.
        assertEquals("uint32", c.getInstanceTable("Big").getProperty("u").getType().toString());
        assertEquals("a,b,s", select("select name from Node where 1 = 1 order by name"));
        assertEquals("ann,bob", select("select name from Owners where name IN (select name from Owners) order by name"));
        assertEquals("a:ann", names2(c.execSQL(null,
            "select Node.name, Owners.name from Node, Owners where Owners.age = Owners.age and Node.load = 2 and Owners.age = 41")));
        assertEquals("ann,s", select("select name from Owners where age = 41 UNION select name from Server"));
        // a string constant with escapes is read as the value that it writes
        c.beginTransaction();
        // The SQL text holds the constant with backslash escapes; the stored name is the four
        // characters d, quote, q and backslash, and the same escaped constant must find it again.
        c.execSQL(null, "insert Owners (name, age) values (\"d\\\"q\\\\\", 9)");
        c.commitTransaction();
        assertEquals("d\"q\\", select("select name from Owners where name = \"d\\\"q\\\\\""));
    }

    /** Constants on the left, joins by order, nested clauses, ORDER BY, constant columns, unions. */
    @Test
    public void queryRules() throws Exception {
        // A constant may stand on the left of a comparison. With only Node a joined, ann appears
        // once.
        assertEquals("ann", select("select Owners.name from Owners, Node where 10 < Owners.age and Node.name = \"a\""));
        // All 3 Node loads are below both ages, 7 and 41, so the join keeps every pair: 3 × 2 = 6
        // rows.
        assertEquals(6, c.execSQL(null, "select Node.name, Owners.name from Node, Owners where Node.load < Owners.age").size());
        assertEquals("ann", select("select name from Owners where (age > 10)"));
        assertEquals("ann,bob", select("select name from Owners where age > 1 ORDER BY name"));
        // A constant column and an aggregate share one row: 5 and max(age), which is 41.
        CMInstance row = c.execSQL(null, "select 5, max(age) from Owners").getInstanceAt(0);
        assertEquals("5:41", row.getPropertyAt(0).get() + ":" + row.getPropertyAt(1).get());
        // The tables after FROM are collected from both halves of the union.
        assertEquals("[Owners, Server]", java.util.Collections.list(
            CMQuery.parseFromTableNames("select name from Owners union select name from Server")).toString());
        // an expression tree prints as text that parses back to the same tree
        String[] exprs = { "-(1 - 3) * 2", "\"a\" = \"a\"" };
        for (int i = 0; i < exprs.length; i++) {
            // Each tree is evaluated, printed, parsed back and evaluated again; -(1 - 3) * 2 must
            // give 4 both times.
            CMEval tree = CMEval.createEvalTree(exprs[i]);
            assertEquals(tree.eval(null, null).get(), CMEval.createEvalTree(tree.toString()).eval(null, null).get());
        }
    }

    /** Select-list arithmetic reads a uint32 past 2^31 whole, on either side. */
    @Test
    public void uint32Arithmetic() throws Exception {
        c.beginTransaction();
        c.execSQL(null, "create table Disks (name string, bytes uint32, ratio float64)");
        c.execSQL(null, "insert Disks (name, bytes, ratio) values (\"sda\", 3000000000, 0.5)");
        c.commitTransaction();
        // 3000000000 is above 2^31 - 1, the largest int, so it must be read as a whole unsigned
        // value; adding 1 on either side gives 3000000001.
        assertEquals(3000000001L, value(c.execSQL(null, "select max(bytes) + 1 from Disks")));
        assertEquals(3000000001L, value(c.execSQL(null, "select 1 + max(bytes) from Disks")));
        // A float64 times a uint32: 0.5 × 3000000000 is 1.5E9, as a Java double prints it.
        assertEquals("1.5E9", c.execSQL(null, "select max(ratio) * max(bytes) from Disks")
            .getInstanceAt(0).getPropertyAt(0).get().toString());
    }

    /** A comparison with an unset operand gives an unset boolean, for strings and numbers. */
    @Test
    public void unsetOperands() throws Exception {
        c.beginTransaction();
        c.execSQL(null, "create table E (s string, n int32, k int32)");
        c.execSQL(null, "insert E (k) values (1)");
        c.commitTransaction();
        // Only k is set, so max(s) and max(n) have no value. Each comparison must still give a
        // boolean column, looked up as expr_0.
        assertEquals("boolean", c.execSQL(null, "select max(s) = \"x\" from E").getTableProperty("expr_0").getType().toString());
        assertEquals("boolean", c.execSQL(null, "select max(n) > 0 from E").getTableProperty("expr_0").getType().toString());
    }

    @Test
    public void queryVariables() throws Exception {
        c.beginTransaction();
        // The value is SQL text, quotes included, so $who becomes the string constant bob.
        c.setQueryVariable("who", "\"bob\"");
        c.commitTransaction();
        assertEquals("bob", select("select name from Owners where name = $who"));
        // parseQueryVariables quotes the value it is given, so v with 1 becomes a quoted 1 in the
        // query.
        assertEquals("select x from T where a = \"1\"",
            c.parseQueryVariables("select x from T where a = $v", new String[] { "v" }, new String[] { "1" }));
        c.beginTransaction();
        c.unsetQueryVariable("who");
        c.commitTransaction();
        try {
            // Once the variable is unset, a query naming $who throws instead of running.
            c.execSQL(null, "select name from Owners where name = $who");
            fail();
        } catch (CMUnsetQueryVariableException e) {}
    }

    @Test
    public void instanceTables() throws Exception {
        CMInstanceTable t = new CMInstanceTable("T", "(name string, n int32, big int64, ok boolean)");
        t.insert("(name, n, big, ok) values (\"x\", 3, 5, true)");
        t.insert("(name, n, big, ok) values (\"y\", 4, 6, false)");
        t.update("set n = 9 where name = \"y\"");
        t.createIndex("name");
        // resetCursor stands on row x; nextElement moves to y, whose n the update set to 9.
        t.resetCursor();
        assertEquals("x", t.get("name"));
        t.nextElement();
        assertEquals(new Integer(9), t.get("n"));
        CMInstanceTable one = new CMInstanceTable("One", "(n int32)");
        one.insert("(n) values (12)");
        assertEquals(12L, value(one));
        // The same one-cell table reads as 12 both as a long and as an int; reading it as a string
        // throws further down.
        assertEquals(12, one.intValue());
        StringWriter s = new StringWriter();
        t.serializeOut(new CMMOFWriter(new BufferedWriter(s)), true);
        CMMOFReader r = new CMMOFReader(new StringReader(s.toString()));
        // The written text is a table header followed by instance blocks, and each block is read
        // into back until no more begin with instance.
        CMInstanceTable back = CMInstanceTable.unserializeIn(r, null);
        r.skipWhitespace();
        while (r.startsWith("instance ")) {
            r.reset();
            CMInstance.unserializeIn(r, null, back);
            r.skipWhitespace();
        }
        assertTrue(back.equals(t));
        // Deleting x after the copy was read back makes the tables differ, so equals compares
        // rows.
        t.delete("where name = \"x\"");
        assertFalse(back.equals(t));
        try {
            one.stringValue();
            fail();
        } catch (CMBadTypeException e) {}
    }

    /** Tables: values with no property list, text, appends, removals, aliases, file-backed rows. */
    @Test
    public void instanceTableRules() throws Exception {
        CMInstanceTable t = new CMInstanceTable("T", "(name string, n int32)");
        assertTrue(t.toString().startsWith("instance table T {"));
        // Without a property list, the values fill the columns in order: x goes to name and 3 to
        // n.
        t.insert("values (\"x\", 3)");
        assertEquals(new Integer(3), t.getInstanceAt(0).get("n"));
        CMInstanceTable copy = new CMInstanceTable();
        copy.appendInstanceTable(t);
        // An empty table with t appended must equal t.
        assertTrue(copy.equals(t));
        CMInstance x = t.getInstanceAt(0);
        // Removing the same instance a second time must not throw, and the size stays 0.
        t.removeInstance(x);
        t.removeInstance(x);
        assertEquals(0, t.size());
        CMInstance i = new CMInstance();
        i.insertProperty(new CMProperty("p", new CMValue(new CMType("int32"))), 3);
        // Inserting at index 3 into an empty instance still leaves exactly one property.
        assertEquals(1, i.getPropertyCount());

        StringWriter s = new StringWriter();
        // A table named Al built from Owners is written, then read back against c; it keeps the
        // name Al and Owners' 2 rows.
        new CMInstanceTable("Al", c.getInstanceTable("Owners")).serializeOut(new CMMOFWriter(new BufferedWriter(s)), true);
        CMInstanceTable alias = CMInstanceTable.unserializeIn(new CMMOFReader(new StringReader(s.toString())), c);
        assertEquals("Al", alias.getName());
        assertEquals(2, alias.size());

        // a file-backed table: rows with non-ASCII text, then a property added to rows not yet read
        File f = File.createTempFile("rows", ".mof");
        f.deleteOnExit();
        // Rows are kept in file f, and a second table opened on f reads them back, so the
        // non-ASCII first row must not change where the second row is found.
        CMInstanceTable file = new CMInstanceTable("F", f, 0);
        file.addProperty(new CMProperty("name", new CMValue(new CMType("string"))));
        file.insert("(name) values (\"\u00eb\u00eb\u00eb\u00eb\u00eb\u00eb\u00eb\u00eb\")");
        file.insert("(name) values (\"bob\")");
        assertEquals("bob", new CMInstanceTable("F", f, 0).getInstanceAt(1).get("name"));
        CMInstanceTable again = new CMInstanceTable("F", f, 0);
        // again has not read its rows yet when age is added, and row 1 must come back with both
        // properties.
        again.addProperty(new CMProperty("age", new CMValue(new CMType("int32"))));
        assertEquals(2, again.getInstanceAt(1).getPropertyCount());
    }

    @Test
    public void transactionsConflict() throws Exception {
        c.beginTransaction();
        try {
            // A second begin on the thread that already holds the transaction throws.
            c.beginTransaction();
            fail();
        } catch (CMTransactionConflictException e) {}
        c.execSQL(null, "update Owners set age = 1 where name = \"ann\"");
        final Exception[] seen = new Exception[1];
        // Another thread can't begin or update while this one's transaction is open. Its exception
        // is kept in seen and checked after join.
        Thread other = new Thread() {
            public void run() {
                try {
                    c.beginTransaction();
                    c.execSQL(null, "update Owners set age = 2 where name = \"ann\"");
                } catch (Exception e) {
                    seen[0] = e;
                }
            }
        };
        other.start();
        other.join();
        assertTrue(seen[0] instanceof CMTransactionConflictException);
        c.commitTransaction();
        // Only the committed update, age 1, remains.
        assertEquals(1, value(c.execSQL(null, "select age from Owners where name = \"ann\"")));
        try {
            // Committing with no transaction open throws as well.
            c.commitTransaction();
            fail();
        } catch (CMTransactionConflictException e) {}
        // a reader that asks for the write lock gets it as soon as the other reader leaves
        final CMRWLock lock = new CMRWLock(this);
        // This thread holds a read lock, and the other thread reads too and leaves after 300 ms.
        // The 100 ms sleep lets it get in first, so write must wait for it and then be granted to
        // a thread still holding a read lock, well within 10 s.
        lock.read("test");
        Thread reader = new Thread() {
            public void run() {
                lock.read("other");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {}
                lock.unlockRead("other");
            }
        };
        reader.start();
        Thread.sleep(100);
        long start = System.currentTimeMillis();
        lock.write("test");
        assertTrue(System.currentTimeMillis() - start < 10000);
        lock.unlockWrite("test");
        lock.unlockRead("test");
    }

    @Test
    public void viewsNotifyListeners() throws Exception {
        CMView v = c.createView("Adults", "select name from Owners where age > 18");
        c.createView("AdultNames", "select name from Adults");
        Recorder r = new Recorder();
        Recorder nested = new Recorder();
        v.addDataListener(r);
        // AdultNames reads from the view Adults, and its events carry the previous table as well
        // as the current one.
        c.getView("AdultNames").addDataListener(nested, true, true, false);
        // Each listener hears the view's current rows at once as event 1, then again after a
        // commit that changes them.
        assertEquals("ann", names(r.await(1).getCurrentTable()));
        assertEquals("ann", names(nested.await(1).getCurrentTable()));
        c.beginTransaction();
        c.execSQL(null, "insert Owners (name, age) values (\"dan\", 30)");
        c.commitTransaction();
        assertEquals("ann,dan", names(r.await(2).getCurrentTable()));
        CMDataEvent e = nested.await(2);
        assertEquals("ann", names(e.getPreviousTable()));
        assertEquals("ann,dan", names(e.getCurrentTable()));
        try {
            // A second view named Adults is refused.
            c.createView("Adults", "select name from Owners");
            fail();
        } catch (CMObjectExistsException ex) {}
        c.beginTransaction();
        try {
            // An unclosed string in a view definition is bad syntax, and the transaction can still
            // be committed afterwards.
            c.execSQL(null, "create view Bad as select name from Owners where name = \"x");
            fail();
        } catch (CMBadSyntaxException ex) {}
        c.commitTransaction();
    }

    @Test
    public void asyncCommitNotifiesViewsOfEachContext() throws Exception {
        // Each pass makes a fresh context with its own view, and each must get the insert event
        // after commitTransaction(false).
        for (int i = 0; i < 2; i++) {
            CMContext ctx = new CMContext();
            ctx.beginTransaction();
            ctx.execSQL(null, "create table T (name string)");
            ctx.commitTransaction();
            Recorder r = new Recorder();
            ctx.createView("V", "select name from T").addDataListener(r);
            // Waiting for event 1 first makes event 2 the one that the insert causes.
            r.await(1);
            ctx.beginTransaction();
            ctx.execSQL(null, "insert T (name) values (\"x\")");
            ctx.commitTransaction(false);
            assertEquals("x", names(r.await(2).getCurrentTable()));
        }
    }

    @Test
    public void scopes() throws Exception {
        CMScope s = new CMScope(CMScope.USER_DEFINED);
        final int[] changes = new int[1];
        s.addScopeListener(new CMScopeListener() {
            public void scopeChanged(CMScopeEvent e) {
                changes[0]++;
            }
        });
        // Two adds and one remove each fire once: 3 changes, leaving only n2.
        s.addNodeName("n1");
        s.addNodeName("n2");
        s.removeNodeName("n1");
        assertEquals(3, changes[0]);
        assertEquals(1, s.size());
        assertEquals("n2", s.getNodeNameAt(0));
        // A LOCAL scope holds one node, and an ALL scope refuses node names.
        assertEquals(1, new CMScope(CMScope.LOCAL).size());
        try {
            new CMScope(CMScope.ALL).addNodeName("n3");
            fail();
        } catch (IllegalStateException e) {}
        CMScope copy = new CMScope(s);
        assertTrue(copy.equals(s));
        // A scope built from a view follows its rows: 2 owners, then 1 after bob is deleted.
        CMScope viewScope = new CMScope(c.createView("Hosts", "select name from Owners"));
        assertEquals(2, viewScope.size());
        c.beginTransaction();
        c.execSQL(null, "delete Owners where name = \"bob\"");
        c.commitTransaction();
        assertEquals(1, viewScope.size());
        // a failure while the node table is written reaches the caller
        java.io.Writer broken = new java.io.Writer() {
            public void write(char[] b, int off, int len) throws java.io.IOException {
                throw new java.io.IOException("disk full");
            }
            public void flush() {}
            public void close() {}
        };
        // Every write fails, so the IOException must come out of serializeOut, whether it is hit
        // while writing or while flushing the buffer.
        try {
            s.serializeOut(new CMMOFWriter(new BufferedWriter(broken)));
            fail();
        } catch (java.io.IOException e) {}
    }

    /**
     * The timeout fails the test instead of letting a stuck log call hang the run.
     */
    @Test(timeout = 60000)
    public void logging() throws Exception {
        CMLog log = new CMLog();
        log.addPath("db");
        log.setPathCategory("db", CMLog.WARNING);
        log.setDefaultLogCategory(CMLog.ERROR);
        final int[] heard = new int[1];
        log.addListener(new CMLogListener() {
            public void logChanged(CMLog l) {
                heard[0]++;
            }
        });
        // db keeps WARNING and above, and other paths, null included, fall back to the default
        // ERROR. So kept and no path are stored, dropped is below WARNING, and dropped by default
        // is below ERROR: 2 messages and 2 listener calls.
        log.writemsg("db", CMLog.WARNING, "kept");
        log.writemsg("db", CMLog.INFO, "dropped");
        log.writemsg(null, CMLog.ERROR, "no path");
        log.writemsg("other", CMLog.WARNING, "dropped by default");
        assertEquals(2, log.size());
        assertEquals(2, heard[0]);
        assertEquals("kept", ((CMLogMessage)log.nextElement()).getMessage());

        StringWriter w = new StringWriter();
        // A log built on a Writer writes each message's text followed by a newline.
        CMLog toWriter = new CMLog(w);
        toWriter.writemsg("x", CMLog.ERROR, "written");
        assertEquals("written\n", w.toString());

        // resource bundles: a path's own, or else the log's default
        log.setDefaultResourceBundle("testmessages");
        // bundled has its own bundle, and plain falls back to the log's default; both format
        // greeting with their argument.
        log.addPath("bundled", true, CMLog.ERROR, "testmessages");
        log.updatePaths(log.getPathTable());
        assertNotNull(log.getPathResourceBundle("bundled"));
        log.addPath("plain");
        log.writemsg("plain", CMLog.ERROR, "greeting", new Object[] { "you" });
        log.writemsg("bundled", CMLog.ERROR, "greeting", new Object[] { "db" });
        log.resetEnumeration();
        String all = "";
        while (log.hasMoreElements()) {
            all += ((CMLogMessage)log.nextElement()).getMessage() + ";";
        }
        assertEquals("kept;no path;Hello you;Hello db;", all);

        // a log copied into itself, and a failed write that leaves the log writable
        log.write(log);
        assertEquals(8, log.size());
        try {
            log.write(new CMInstance());
            fail();
        } catch (CMBadTableDefinitionException e) {}
        log.writemsg("db", CMLog.WARNING, "after");
        assertEquals(9, log.size());
    }

    @Test
    public void utilities() throws Exception {
        int[] b = { 'p', 'w' };
        // encrypt and decrypt work in place on the first 2 ints with key 42 and undo each other.
        CMCrypt.encrypt(b, 2, 42);
        assertFalse(b[0] == 'p' && b[1] == 'w');
        CMCrypt.decrypt(b, 2, 42);
        assertEquals('p', b[0]);
        assertEquals('w', b[1]);
        // Encoding the two characters pw gives a four-character string.
        assertEquals(4, CMCrypt.encrypt_encode("pw", 42).length());
        // Pairs are name=value, split by semicolons; a token with no = throws CMBadTokenException.
        CMNameValuePair[] p = CMNameValuePair.parseNameValuePairs("status=continue;path=/k");
        assertEquals("/k", CMNameValuePair.getValueInPairs(p, "path"));
        try {
            CMNameValuePair.parseNameValuePairs("NO_TOKEN");
            fail();
        } catch (CMBadTokenException e) {}
        // A status name converts back to the same status, and an unknown name gives UNKNOWN.
        assertEquals(CMAuthenStatus.OK,
            CMAuthenStatus.statusFromString(CMAuthenStatus.statusToString(CMAuthenStatus.OK)));
        assertEquals(CMAuthenStatus.UNKNOWN, CMAuthenStatus.statusFromString("maybe"));
        CMLocalHostAuthenProvider local = new CMLocalHostAuthenProvider();
        // With no input, the local provider's first token is NO_TOKEN; a reply with an unknown
        // status throws, and the message ends with that status.
        assertEquals("NO_TOKEN", local.getAuthentication(null));
        try {
            local.getAuthentication("status=maybe");
            fail();
        } catch (CMBadStatusException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(": maybe"));
        }
        CMContext changed = new CMContext();
        changed.beginTransaction();
        changed.execSQL(null, "create table Node (id string, name string, load uint32)");
        changed.execSQL(null, "insert Node (id, name, load) values (\"Node:a\", \"a\", 5)");
        changed.execSQL(null, "insert Node (id, name, load) values (\"Node:c\", \"c\", 1)");
        changed.commitTransaction();
        // Against changed, b must be deleted, a's load set to 5 and c inserted, in that order,
        // each keyed by its id.
        Vector ops = c.generateOpList(changed);
        assertEquals("[delete Node where id = \"Node:b\", update Node set load = 5 where id = \"Node:a\", "
            + "insert into Node (id, name, load) values (\"Node:c\", \"c\", 1)]", ops.toString());
        // quotes and backslashes in values and ids are written escaped; a row with no id is passed over
        CMContext from = new CMContext();
        CMContext to = new CMContext();
        from.beginTransaction();
        from.execSQL(null, "create table T (id string, name string)");
        from.execSQL(null, "insert T (name) values (\"no id\")");
        from.execSQL(null, "insert T (id, name) values (\"T:\\\"1\", \"x\")");
        from.execSQL(null, "insert T (id, name) values (\"T:2\", \"y\")");
        from.commitTransaction();
        to.beginTransaction();
        to.execSQL(null, "create table T (id string, name string)");
        to.execSQL(null, "insert T (id, name) values (\"T:\\\"1\", \"say \\\"hi\\\" \\\\ ok\")");
        to.execSQL(null, "insert T (id, name) values (\"T:3\", \"z\\\"\")");
        to.commitTransaction();
        // from has the quoted-id row and T:2, while to has the same quoted id with a different
        // name, plus T:3. That gives 3 ops; the id-less row gets none, so it is deleted by hand
        // before the tables are compared.
        ops = from.generateOpList(to);
        from.beginTransaction();
        for (int i = 0; i < ops.size(); i++) {
            from.execSQL(null, (String)ops.elementAt(i));
        }
        from.execSQL(null, "delete T where name = \"no id\"");
        from.commitTransaction();
        assertEquals(3, ops.size());
        assertTrue(from.getInstanceTable("T").equals(to.getInstanceTable("T")));
        // The applied update must store the name with its quotes and backslash unescaped.
        assertEquals("say \"hi\" \\ ok", from.getInstanceTable("T").getInstanceAt(0).get("name"));
    }
}
