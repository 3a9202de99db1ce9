package gmc.padok;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gmc.windows.Windows;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library calls through CallPadok with the padok stand-in; a call waits while the padok app runs,
 * hence the limit.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CallPadokTest {

    static final String PADOK = "stubs/padok/padok";

    @TempDir
    Path tmpDir;

    /**
     * Puts sNodes before command_list and adds one empty command element per name; with no names
     * the list stays empty. Example: cmdXml("", "a") gives <mcc_cmd_file><command_list><command
     * name="a"/></command_list></mcc_cmd_file>.
     */
    static String cmdXml(String sNodes, String... commands) {
        StringBuilder sb = new StringBuilder("<mcc_cmd_file>" + sNodes + "<command_list>");
        for (String sCommand : commands) {
            sb.append("<command name=\"").append(sCommand).append("\"/>");
        }
        return sb.append("</command_list></mcc_cmd_file>").toString();
    }

    static String[] tempFiles() {
        // Lists the names starting with mcc_ in the JVM's temp directory, which is where the
        // temp-file test looks for files left behind.
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("mcc_"));
    }

    static void awaitFile(Path path) throws InterruptedException {
        // Polls every 100 ms up to 300 times, so it waits about 30 seconds before the assertion
        // fails.
        for (int i = 0; i < 300 && !Files.exists(path); i++) Thread.sleep(100);
        assertTrue(Files.exists(path), "no file " + path);
    }

    @Test
    void synchronousCallReturnsResultXmlAndRemovesItsTempFiles() {
        List<String> tempFilesBefore = List.of(tempFiles());
        PadokCmdRet ret = CallPadok.executeCommandXml(PADOK, cmdXml("", "open_case", "print_case"), false);
        assertEquals(0, ret.errorCode, ret.errorText);
        assertTrue(ret.resultXml.contains("<command name=\"open_case\"/>"), ret.resultXml);
        assertTrue(ret.resultXml.contains("<command name=\"print_case\"/>"), ret.resultXml);
        // Passes only if every mcc_ file present after the call already existed before it.
        assertTrue(tempFilesBefore.containsAll(List.of(tempFiles())));
    }

    @Test
    void resultFileOfCallerIsUsedAndKept() throws Exception {
        Path result = tmpDir.resolve("result.xml");
        Path cmdFile = tmpDir.resolve("cmd.xml");
        Files.writeString(cmdFile, cmdXml("<result_file path=\"" + result + "\"/>", "save_case"));
        PadokCmdRet ret = CallPadok.executeCommandFile(PADOK, cmdFile.toString(), false);
        assertEquals(0, ret.errorCode, ret.errorText);
        assertTrue(Files.readString(result).contains("save_case"));
    }

    @Test
    void syncEventOfCallerIsSetOnSuccessAndFailure() {
        for (String sPadok : new String[] { PADOK, "stubs/padok/missing" }) {
            String sEventName = "PADOK_TEST_" + System.nanoTime();
            // Manual reset and initially unsignalled, so the signal stays set once raised and only
            // the call under test can have raised it.
            long hEvent = Windows.CreateEventA(true, false, sEventName);
            try {
                CallPadok.executeCommandXml(sPadok, cmdXml("<sync_event name=\"" + sEventName + "\"/>", "open_case"), true);
                // A timeout of 0 only polls: WaitForSingleObject gives 0 (WAIT_OBJECT_0) only if
                // the event is already signalled when the synchronous call returns.
                assertEquals(0, Windows.WaitForSingleObject(hEvent, 0), sPadok);
            }
            finally {
                Windows.CloseHandle(hEvent);
            }
        }
    }

    @Test
    void errorsGiveCodeAndText() {
        PadokCmdRet ret = CallPadok.executeCommandXml("stubs/padok/missing", cmdXml("", "open_case"), true);
        assertEquals(132, ret.errorCode);
        assertTrue(ret.errorText.contains("stubs/padok/missing"), ret.errorText);

        // A root other than mcc_cmd_file must be rejected with 132.
        ret = CallPadok.executeCommandXml(PADOK, "<other_root/>", true);
        assertEquals(132, ret.errorCode);

        // last_error of the padok app
        ret = CallPadok.executeCommandXml(PADOK, cmdXml(""), true);
        assertEquals(132, ret.errorCode);
        assertEquals("command_list is missing or empty", ret.errorText);

        // a padok app that ends without setting the sync event
        ret = CallPadok.executeCommandXml("/bin/false", cmdXml("", "open_case"), true);
        assertEquals(99, ret.errorCode);
        assertTrue(ret.errorText.contains("ended without setting the sync event"), ret.errorText);

        PadokCmdRetAsync retAsync = CallPadok.executeCommandXmlAsync("stubs/padok/missing", cmdXml("", "open_case"), true);
        assertEquals(132, retAsync.errorCode);
    }

    @Test
    void errorDialogOnlyOutsideHiddenMode() {
        // no display in the tests: the dialog throws HeadlessException
        assertThrows(HeadlessException.class, () -> CallPadok.executeCommandXml("stubs/padok/missing", cmdXml("", "open_case"), false));
        // The same failing call, with exec_mode V="2" on its command, must return the error code
        // and show no dialog.
        String sHidden = "<mcc_cmd_file><command_list><command name=\"open_case\"><exec_mode V=\"2\"/></command></command_list></mcc_cmd_file>";
        assertEquals(132, CallPadok.executeCommandXml("stubs/padok/missing", sHidden, false).errorCode);
    }

    @Test
    void concurrentCallsWaitForTheirOwnAnswers() throws Exception {
        // a first call loads the classes, so the four below start within a millisecond or two
        CallPadok.executeCommandXml("stubs/padok/missing", cmdXml("", "warm_up"), true);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        // Four parties: each task blocks in await until all four arrive, so the four calls
        // overlap.
        CyclicBarrier barrier = new CyclicBarrier(4);
        List<Future<PadokCmdRet>> calls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String sCmdXml = cmdXml("", "command_" + i);
            calls.add(executor.submit(() -> {
                barrier.await();
                return CallPadok.executeCommandXml(PADOK, sCmdXml, true);
            }));
        }
        for (int i = 0; i < 4; i++) {
            // Futures are read in submit order, so index i matches the command_i that task i sent;
            // get rethrows a task's failure.
            PadokCmdRet ret = calls.get(i).get();
            assertEquals(0, ret.errorCode, ret.errorText);
            // Each result must echo its own command_i, which fails if overlapping calls receive
            // each other's answers.
            assertTrue(ret.resultXml.contains("command_" + i), ret.resultXml);
        }
        executor.shutdown();
    }

    @Test
    void asynchronousCallStartsPadokApp() throws Exception {
        Path result = tmpDir.resolve("result.xml");
        // The async call returns once the app is started, so the result file is awaited
        // afterwards.
        PadokCmdRetAsync ret = CallPadok.executeCommandXmlAsync(PADOK, cmdXml("<result_file path=\"" + result + "\"/>", "open_case"), true);
        assertEquals(0, ret.errorCode, ret.errorText);
        awaitFile(result);
    }
}
