/*
 * Runs CallPadok's main as a child java process and checks its exit code and standard output. The
 * child uses this JVM's java binary and class path, headless AWT and stubs/kernel32 as the JNA
 * library path. run stores the exit code in a field that each test reads right after the call.
 * cmdFile builds a command file with open_case and print_case through CallPadokTest.cmdXml.
 */
package gmc.padok;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console in a child JVM, since main ends with System.exit.
 */
public class CallPadokConsoleTest {

    @TempDir
    Path tmpDir;

    /**
     * Set by each run call, so it holds only the exit code of the latest child.
     */
    int exitCode;

    String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djna.library.path=stubs/kernel32", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "gmc.padok.CallPadok"));
        cmd.addAll(List.of(args));
        // output goes to a file, so a child that hangs fails the wait instead of blocking a read
        Path out = tmpDir.resolve("out.txt");
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(out.toFile()).start();
        // waitFor gives false if the child still runs after 60 seconds, which fails the test;
        // exitValue is read only once the child has ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "timed out");
        exitCode = process.exitValue();
        return Files.readString(out);
    }

    /**
     * Every call writes the same cmd.xml in tmpDir, so a later call overwrites the file of an
     * earlier one.
     */
    String cmdFile(String sNodes) throws Exception {
        Path cmdFile = tmpDir.resolve("cmd.xml");
        Files.writeString(cmdFile, CallPadokTest.cmdXml(sNodes, "open_case", "print_case"));
        return cmdFile.toString();
    }

    @Test
    void badCommandLineGivesUsage() throws Exception {
        // A command line with -p but no -c must give exit code 132 and the usage text.
        String sOut = run("-p", "x");
        assertEquals(132, exitCode);
        assertTrue(sOut.contains("Usage: gmc.padok.CallPadok -p"), sOut);
    }

    @Test
    void synchronousCallPrintsResult() throws Exception {
        String sOut = run("-p", CallPadokTest.PADOK, "-c", cmdFile(""));
        assertEquals(0, exitCode, sOut);
        assertTrue(sOut.startsWith("Success  (0)"), sOut);
        assertTrue(sOut.contains("<command name=\"open_case\"/>") && sOut.contains("<command name=\"print_case\"/>"), sOut);
        assertTrue(!sOut.contains("svc=\"1\""), sOut);

        sOut = run("-p", CallPadokTest.PADOK, "-c", cmdFile(""), "-s");
        assertEquals(0, exitCode, sOut);
        assertTrue(sOut.contains("<mcc_result_file svc=\"1\">"), sOut);
    }

    @Test
    void asynchronousCallStartsPadokApp() throws Exception {
        Path result = tmpDir.resolve("result.xml");
        String sOut = run("-p", CallPadokTest.PADOK, "-c", cmdFile("<result_file path=\"" + result + "\"/>"), "-a");
        assertEquals(0, exitCode, sOut);
        // The async call must print the status line alone; the started app writes the result file
        // later, so the file is awaited.
        assertEquals("Success  (0)", sOut.trim());
        CallPadokTest.awaitFile(result);
    }
}
