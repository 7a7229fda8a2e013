/*
 * Tests the CMCheckSyntax, CMReadLog and CMVersion tools by starting each in its own JVM through
 * run. run builds the java command from the running JVM's home and class path, then returns the
 * exit code and the combined output. The syntax test writes a merged MOF, then loads that output
 * again and checks the second write is identical. The log test first writes a log in-process
 * through CMLog, then has the tool filter it by path and by category.
 */
package com.hp.cmomc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The command-line tools, each run as its own process as a user runs it.
 */
public class ToolsTest {

    /** Runs the tool; returns its exit code and then its output. */
    static String[] run(String tool, String... args) throws Exception {
        // Four fixed slots (java binary, -cp, class path, main class) come before the tool's
        // arguments, which are copied in from index 4.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.hp.cmomc." + tool;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Standard error is merged into standard output so one stream holds everything the tool
        // prints.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe;
        // the loop ends when read returns -1.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        // The exit code is returned as text so the tests compare it with strings such as "0".
        return new String[] { String.valueOf(p.waitFor()), out.toString() };
    }

    @Test
    public void checkSyntaxWritesMOFThatLoadsAgain() throws Exception {
        File out = File.createTempFile("merged", ".mof");
        File again = File.createTempFile("again", ".mof");
        out.deleteOnExit();
        again.deleteOnExit();
        String[] r = run("CMCheckSyntax", "-f", out.getPath(), "src/test/resources/cluster.mof");
        // The tool's output is the assertion message, so a failing exit shows what it printed.
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1].startsWith("Loaded src/test/resources/cluster.mof"));
        String merged = new String(Files.readAllBytes(out.toPath()));
        assertTrue(merged, merged.indexOf("Qualifier Max : int32;") >= 0);
        assertTrue(merged, merged.indexOf("Reboot(int32 delay = 2, [Description(\"why\")]string reason)") >= 0);
        assertTrue(merged, merged.indexOf("id = \"Node:b\";") >= 0);
        // Loading the tool's own output and writing it again must give the same text.
        r = run("CMCheckSyntax", "-f", again.getPath(), out.getPath());
        assertEquals(r[1], "0", r[0]);
        assertEquals(merged, new String(Files.readAllBytes(again.toPath())));
    }

    @Test
    public void checkSyntaxReportsTheLine() throws Exception {
        String[] r = run("CMCheckSyntax", "src/test/resources/bad.mof");
        // A load failure exits with 1 and names the file and the line where parsing failed.
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].startsWith("Failed to load src/test/resources/bad.mof: ") &&
                   r[1].indexOf("at line 4 in bad.mof") > 0);
    }

    @Test
    public void readLogFilters() throws Exception {
        File f = File.createTempFile("app", ".log");
        // The file is deleted at once so the log is written to a path that holds no file yet.
        f.delete();
        f.deleteOnExit();
        CMLog log = new CMLog(f);
        log.addPath("app.db");
        log.writemsg("app.db", CMLog.ERROR, "disk full");
        log.writemsg("app.web", CMLog.INFO, "started");
        log.close();
        String[] r = run("CMReadLog", "-f", f.getPath(), "-p", "app.db");
        assertEquals("0", r[0]);
        assertTrue(r[1], r[1].trim().endsWith(":ERROR:app.db:disk full"));
        // One line only, so the app.web line was filtered out.
        assertEquals(r[1], 1, r[1].trim().split("\n").length);
        r = run("CMReadLog", "-f", f.getPath(), "-c", "INFO");
        assertTrue(r[1], r[1].trim().endsWith(":INFO:app.web:started"));
        // A log file that does not exist makes the tool exit with 1.
        assertEquals("1", run("CMReadLog", "-f", "no-such.log")[0]);
    }

    @Test
    public void versionIsPrinted() throws Exception {
        String[] r = run("CMVersion");
        assertEquals("0", r[0]);
        // indexOf > 0 requires other text before the version line.
        assertTrue(r[1], r[1].indexOf("Version         : " + CMVersion.getVersion()) > 0);
    }
}
