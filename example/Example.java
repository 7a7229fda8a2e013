/*
 * Walks through the library against a running server and then with no connection. It logs in with
 * the user name and password from the arguments and lists the server's classes and its OMPackage
 * rows. It runs the move method on one package, then watches a view while an update moves another
 * package, and disconnects. Last, it loads a MOF file into a fresh context and queries it. The
 * view's listener and the main thread share one lock object, so the main thread can wait for the
 * data event that the update causes.
 */
import java.util.Enumeration;
import java.util.Vector;

import com.hp.cmomc.CMClass;
import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMContext;
import com.hp.cmomc.CMDataEvent;
import com.hp.cmomc.CMDataListener;
import com.hp.cmomc.CMLog;
import com.hp.cmomc.CMType;
import com.hp.cmomc.CMUserPasswordAuthenProvider;
import com.hp.cmomc.CMValue;
import com.hp.cmomc.CMView;

/**
 * A short tour of the library: on an OM server (the stand-in in stubs/ will do), then
 * with no connection.
 *
 * Usage: Example server port [user password]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] and args[1] are required; with fewer arguments this line throws before anything
        // is sent.
        CMConnection conn = new CMConnection(args[0], Integer.parseInt(args[1]));
        CMUserPasswordAuthenProvider login = new CMUserPasswordAuthenProvider();
        login.setPromptValue("Username", args.length > 2 ? args[2] : "admin");
        login.setPromptValue("Password", args.length > 3 ? args[3] : "secret");
        // Log category 0 asks for no server log lines. Any failure while connecting or
        // authenticating closes the socket and throws.
        conn.connect(login, 0, null, null);
        System.out.println("Connected to " + conn);

        CMContext context = new CMContext();
        System.out.print("Classes:");
        for (Enumeration e = context.getClasses(conn); e.hasMoreElements(); ) {
            System.out.print(" " + ((CMClass)e.nextElement()).getName());
        }
        System.out.println();

        System.out.println("Packages:");
        System.out.print(context.execSQL(conn, "select name, node from OMPackage"));

        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("node");
        values.addElement(new CMValue(new CMType("string"), (Object)"node2"));
        CMValue left = context.execMethod(conn, "OMPackage:web", "OMPackage", "move",
                                          names, values, (CMLog)null);
        System.out.println("Moved web to node2 from " + left.get());

        // with -Dcom.hp.java.cm.doDynamicEventNotification=true the server tells the view
        final Object changed = new Object();
        CMView view = context.createView("Node3", conn,
            "select name, node from OMPackage where node = \"node3\"");
        view.addDataListener(new CMDataListener() {
            public void dataChange(CMDataEvent e) {
                System.out.println("View Node3 now holds " + e.getCurrentTable().size() + " packages");
                synchronized (changed) {
                    changed.notifyAll();
                }
            }
        });
        // The lock is taken before the update is sent, so the listener's notifyAll can't come
        // before wait starts. After 5000 ms with no event, the program goes on anyway.
        synchronized (changed) {
            context.execSQL(conn, "update OMPackage set node = \"node3\" where name = \"db\"");
            changed.wait(5000);
        }
        conn.disconnect();

        CMContext local = new CMContext();
        local.beginTransaction();
        local.loadMOF("stubs/cluster.mof");
        local.commitTransaction();
        System.out.println("Nodes in stubs/cluster.mof, with no connection:");
        System.out.print(local.execSQL(null, "select name, status from OMNode"));
    }
}
