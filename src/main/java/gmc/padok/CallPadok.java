/*
 * Runs an external executable on an XML command, given either as a file path or as an XML string,
 * and reports the outcome as an error code, error text and, for synchronous calls, the result XML.
 * The synchronous path rewrites the command so it names a result file and a fresh named event. It
 * saves the command to a temp file, launches the executable with /cmdFile, waits for the event and
 * reads last_error from the result file. The asynchronous path only saves or passes on the command
 * file and launches the process. main and the four public methods all delegate to these two paths,
 * which use the XML, event and file helpers below.
 */
package gmc.padok;

import gmc.windows.Windows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CallPadok {

    /**
     * Codes placed in errorCode and passed to System.exit by main; executeCommand sets one before
     * each stage so an exception keeps the code of the stage that failed.
     */
    static protected final int PADOK_ERROR_SUCCESS                  = 0;
    static protected final int PADOK_ERROR_UNKNOWN                  = 99;
    static protected final int PADOK_ERROR_CMD_UNKNOWN              = 131;
    static protected final int PADOK_ERROR_CMD_INVALID              = 132;
    static protected final int PADOK_ERROR_CMD_SVC_NOT_SUPPORTED    = 133;
    static protected final int PADOK_ERROR_OUT_OF_MEMORY            = 199;
    

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // console application interface
    // 
    static public void main(String[] args) {
        String sPadokFilePath = "";
        String sCmdFilePath = "";
        boolean bAsyncMode = false;
        boolean bServiceMode = false;
        String arg;
        
        // Flags may come in any order; -p and -c take the next argument only if one remains, a
        // repeated flag overwrites the earlier value and unrecognised arguments are skipped.
        // Example: "-p app.exe -c" leaves the command path empty and leads to the usage message.
        int i = 0, nCount = (args == null ? 0 : args.length);
        while (i < nCount) {
            arg = args[i++];
            if (arg.equals("-p")) {
                if (i < nCount) sPadokFilePath = args[i++];
            }
            else if (arg.equals("-c")) {
                if (i < nCount) sCmdFilePath = args[i++];
            } 
            else if (arg.equals("-a")) {
                bAsyncMode = true;
            } 
            else if (arg.equals("-s")) {
                bServiceMode = true;
            }
        }
        
        PadokCmdRet ret;
        PadokCmdRetAsync retAsync;
        if (sPadokFilePath.isEmpty() || sCmdFilePath.isEmpty()) {
            System.out.println("Invalid command line!\n" + 
                               "Usage: gmc.padok.CallPadok -p \"padokapp\" -c \"commandfile\" [-a] [-s]");
            System.exit(PADOK_ERROR_CMD_INVALID);
        }
        else if (bAsyncMode) { // asynchronous call 
            // The async result carries no XML, so only the code and text are printed; success here
            // means the process was launched, not that the command finished.
            retAsync = executeCommandAsync(sPadokFilePath, sCmdFilePath, true /* commandfile path */, bServiceMode);
            if (retAsync.errorCode == PADOK_ERROR_SUCCESS) {
                System.out.println("Success  (" + PADOK_ERROR_SUCCESS + ")");
            }
            else {
                System.out.println("Error  (" + Integer.toString(retAsync.errorCode) + ")" + "\n");
                System.out.println(retAsync.errorText);
            }
            // The exit code of this JVM is the call's errorCode, so a calling script can test it.
            System.exit(retAsync.errorCode);
        }
        else { // synchronous call
            ret = executeCommand(sPadokFilePath, sCmdFilePath, true /* commandfile path */, bServiceMode);
            if (ret.errorCode == PADOK_ERROR_SUCCESS) {
                System.out.println("Success  (" + PADOK_ERROR_SUCCESS + ")");
            }
            else {
                System.out.println("Error  (" + Integer.toString(ret.errorCode) + ")" + "\n");
                System.out.println(ret.errorText);
            }
            // resultXml stays empty when the call failed before the result file was read, so
            // nothing extra is printed then.
            if (ret.resultXml.length() > 0) {
                System.out.println("\n" + ret.resultXml);
            }
            System.exit(ret.errorCode);
        }
    }
    

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // public interfaces
    // 
    static public PadokCmdRet executeCommandFile(
            String sPadokFilePath,
            String sCmdFilePath,
            boolean bServiceMode) {
        // The four entry points differ only in whether the command is a path or inline XML and
        // whether the call waits; bServiceMode adds /svc to the command line and suppresses error
        // dialogs.
        return executeCommand(sPadokFilePath, sCmdFilePath, true, bServiceMode);
    }

    static public PadokCmdRet executeCommandXml(
            String sPadokFilePath,
            String sCmdXml,
            boolean bServiceMode) {
        return executeCommand(sPadokFilePath, sCmdXml, false, bServiceMode);
    }

    static public PadokCmdRetAsync executeCommandFileAsync(
            String sPadokFilePath,
            String sCmdFilePath,
            boolean bServiceMode) {
        return executeCommandAsync(sPadokFilePath, sCmdFilePath, true, bServiceMode);
    }

    static public PadokCmdRetAsync executeCommandXmlAsync(
            String sPadokFilePath,
            String sCmdXml,
            boolean bServiceMode) {
        return executeCommandAsync(sPadokFilePath, sCmdXml, false, bServiceMode);
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // synchronous call
    // 
    static protected PadokCmdRet executeCommand(
            String sPadokFilePath,
            String sCommand,
            boolean bCommandFile,
            boolean bServiceMode) {
        PadokCmdRet ret = new PadokCmdRet();
        // Starts from bServiceMode and may be switched on by the command itself; it only decides
        // whether an error opens a message dialog, while the command line depends on bServiceMode
        // alone.
        boolean bHiddenMode = bServiceMode; 
        String sCmdFilePath = "";
        String sResultFilePath = "";
        // Set only when the result file is a temp file created here, so a result file named by the
        // caller survives the cleanup in finally.
        boolean bOwnResultFile = false;
        // Name of a sync_event the caller put in the command; finally sets that event by name once
        // this call is over, success or failure.
        String sOriSyncEventName = "";
        long hSyncEvent =0;
        
        try {
            // 132 covers parsing, node editing and a missing executable; 99 covers temp files,
            // launching, waiting and reading the result, because the generic handler below keeps
            // whatever value was last set.
            ret.errorCode = PADOK_ERROR_CMD_INVALID;

            XPath xPath = XPathFactory.newInstance().newXPath();
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // parse(String) treats sCommand as a URI or file path; the other branch parses the
            // string itself as XML text.
            Document cmdDoc = (bCommandFile ? docBuilder.parse(sCommand) : docBuilder.parse(new InputSource(new StringReader(sCommand))));
        
            Element root = selectSingleNode(xPath, "/mcc_cmd_file", cmdDoc);
            
            // exec_mode 2 on the first command forces hidden mode
            if (!bHiddenMode && selectSingleNode(xPath, "command_list/*[1]/exec_mode[@V = \"2\"]", root) != null) {
                bHiddenMode = true;
            }
            
            // evaluate result file path
            Element elem = selectSingleNode(xPath, "result_file", root);
            if (elem != null) {
                sResultFilePath = elem.getAttribute("path");
                if (sResultFilePath.isEmpty()) { // remove empty result_file node
                    // Removing it keeps a single result_file element once a temp path is appended
                    // below.
                    root.removeChild(elem);
                }
            }
            if (sResultFilePath.isEmpty()) {
                ret.errorCode = PADOK_ERROR_UNKNOWN;
                
                // create a result file path and add a node for it to the command file
                sResultFilePath = File.createTempFile("mcc_ret_", ".xml").getPath();
                bOwnResultFile = true;
                appendNodeAndAttrib(cmdDoc, root, "result_file", "path", sResultFilePath);
            }

            // remove sync event node (if available)
            ret.errorCode = PADOK_ERROR_CMD_INVALID;
            // The caller's sync_event is removed so the launched process signals the event created
            // here instead; its name is kept for the finally block.
            elem = selectSingleNode(xPath, "sync_event", root);
            if (elem != null) {
                sOriSyncEventName = elem.getAttribute("name");
                root.removeChild(elem);
            }
            
            // add a sync_event node
            ret.errorCode = PADOK_ERROR_UNKNOWN;
            // A random UUID gives each call an event name that no other call shares, in this JVM
            // or in another process.
            String sSyncEventName = String.format("CALL_PADOK_CMD_%1$s", UUID.randomUUID()); 
            appendNodeAndAttrib(cmdDoc, root, "sync_event", "name", sSyncEventName);
            
            // The rewritten command always goes to a new temp file, even when the input came from
            // a file, so the caller's file is not changed.
            sCmdFilePath = File.createTempFile("mcc_cmd_", ".xml").getPath();
            saveXmlDocument(cmdDoc, sCmdFilePath);

            // The temp command file already exists at this point, so finally deletes it when this
            // check throws.
            if (!new File(sPadokFilePath).isFile()) {
                ret.errorCode = PADOK_ERROR_CMD_INVALID;
                throw new IOException(String.format("Das System kannn die angegebene Datei \"%1$s\" nicht finden!", sPadokFilePath));
            }
            
            // Created before the launch so the event already exists under its name when the
            // process starts; the handle is closed in finally.
            hSyncEvent = createSyncEvent(sSyncEventName);
            
            // use service mode (or not)
            String sCmdLine = (bServiceMode ? 
                          String.format("%1$s /cmdFile:\"%2$s\" /svc", sPadokFilePath, sCmdFilePath) :
                          String.format("%1$s /cmdFile:\"%2$s\"", sPadokFilePath, sCmdFilePath));
            Process process = Runtime.getRuntime().exec(sCmdLine);
            
            // wait for the sync_event; a process that has ended without setting it ends the wait
            while (!waitForSyncEvent(hSyncEvent, 1000L)) {
                // The zero-timeout recheck covers a process that sets the event and exits between
                // the timed wait and isAlive; without it that success would be reported as a
                // failure.
                if (!process.isAlive() && !waitForSyncEvent(hSyncEvent, 0L)) {
                    throw new IOException(String.format("\"%1$s\" ended without setting the sync event (exit code %2$d)", sPadokFilePath, process.exitValue()));
                }
            }
            
            // process result file
            Document resultDoc = docBuilder.parse(sResultFilePath);
            // The command's own last_error code becomes the returned code, and text is copied only
            // for non-zero codes; a missing last_error element or a non-numeric code throws and is
            // reported with code 99.
            elem = selectSingleNode(xPath, "/mcc_result_file/last_error", resultDoc);
            ret.errorCode = Integer.parseInt(elem.getAttribute("code"));
            if (ret.errorCode != PADOK_ERROR_SUCCESS) {
                ret.errorText = elem.getAttribute("text");
            }
            // The whole result document is returned as text, including when the code is non-zero.
            ret.resultXml = getDocumentXmlString(resultDoc);
        } 
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            ret.errorCode = PADOK_ERROR_OUT_OF_MEMORY;
            ret.errorText = e.getMessage();
        }
        catch (Throwable e) {
            e.printStackTrace();
            ret.errorText = e.getMessage();
            if (!bHiddenMode) JOptionPane.showMessageDialog(null, ret.errorText, "MCC PaDok", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            // Cleanup runs on every outcome in this order: close the event, delete the temp
            // command file, delete the result file only if created here, then set the caller's
            // original event by name.
            if (hSyncEvent != 0) Windows.CloseHandle(hSyncEvent);
            if (sCmdFilePath.length() > 0) safeDeleteFile(sCmdFilePath);
            if (bOwnResultFile && sResultFilePath.length() > 0) safeDeleteFile(sResultFilePath);
            if (sOriSyncEventName.length() > 0) safeSignalSyncEvent(sOriSyncEventName);
        }
        return ret;
    }

    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // asynchronous call
    // 
    static protected PadokCmdRetAsync executeCommandAsync(
            String sPadokFilePath,
            String sCommand,
            boolean bCommandFile,
            boolean bServiceMode) {
        PadokCmdRetAsync ret = new PadokCmdRetAsync();
        String sCmdFilePath = "";
        // True only while a temp command file exists that no exit hook will delete; finally
        // deletes the file only in that state.
        boolean bTmpCmdFile = false;
        
        try {
            ret.errorCode = PADOK_ERROR_CMD_INVALID;

            // Unlike the synchronous path, the executable is checked before any temp file is made,
            // and the command is not rewritten: no result file, no sync event, no waiting.
            if (!new File(sPadokFilePath).isFile()) {
                throw new IOException(String.format("Das System kannn die angegebene Datei \"%1$s\" nicht finden!", sPadokFilePath));
            }
            
            // A caller's command file is passed through unmodified and never deleted; only a temp
            // file written from XML is removed, once the launched process has ended.
            if (bCommandFile) {
                sCmdFilePath = sCommand;
            }
            else {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                // Parsing checks that the string is well-formed XML and lets saveXmlDocument write
                // it with its encoding and BOM rules.
                Document cmdDoc = docBuilder.parse(new InputSource(new StringReader(sCommand)));

                ret.errorCode = PADOK_ERROR_UNKNOWN;
                sCmdFilePath = File.createTempFile("mcc_cmd_", ".xml").getPath();
                saveXmlDocument(cmdDoc, sCmdFilePath);
                bTmpCmdFile = true;
            }
            
            // use service mode (or not)
            String sCmdLine = (bServiceMode ? 
                          String.format("%1$s /cmdFile:\"%2$s\" /svc", sPadokFilePath, sCmdFilePath) :
                          String.format("%1$s /cmdFile:\"%2$s\"", sPadokFilePath, sCmdFilePath));
            Process process = Runtime.getRuntime().exec(sCmdLine);
            if (bTmpCmdFile) {
                String sTmpCmdFilePath = sCmdFilePath;
                // The hook deletes the file after the process exits, on another thread; clearing
                // bTmpCmdFile hands deletion to it, so finally leaves the file for the running
                // process.
                process.onExit().thenRun(() -> safeDeleteFile(sTmpCmdFilePath));
                bTmpCmdFile = false;
            }
            // Success is set only after exec returns.
            ret.errorCode = PADOK_ERROR_SUCCESS;
        } 
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            ret.errorCode = PADOK_ERROR_OUT_OF_MEMORY;
            ret.errorText = e.getMessage();
        }
        catch (Throwable e) {
            e.printStackTrace();
            ret.errorText = e.getMessage();
            // Unlike executeCommand, only bServiceMode decides whether the dialog opens, since the
            // command is not inspected for exec_mode.
            if (!bServiceMode) JOptionPane.showMessageDialog(null, ret.errorText, "MCC PaDok", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            // A temp file is deleted here only when the launch failed.
            if (bTmpCmdFile && sCmdFilePath.length() > 0) safeDeleteFile(sCmdFilePath);
        }
        return ret;
    }

    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // xml helper impl
    //
    static protected Element selectSingleNode(XPath xpath, String sExpr, Node ctx)
    throws XPathExpressionException
    {
        // Returns the first matching node in document order cast to Element, or null when nothing
        // matches; a matching node that is not an element makes the cast throw ClassCastException.
        return (Element) xpath.evaluate(sExpr, ctx, XPathConstants.NODE);
    }
    static protected void appendNodeAndAttrib(Document doc, Node parent, String sNodeName, String sAttribName, String sAttribValue)
    throws DOMException
    {
        // The new element goes after any existing children of parent.
        Element elem = doc.createElement(sNodeName);
        elem.setAttribute(sAttribName, sAttribValue);
        parent.appendChild(elem);
    }
    static protected void saveXmlDocument(Document doc, String sFilePath)
    throws IOException, TransformerException
    {
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        trans.setOutputProperty(OutputKeys.METHOD, "xml");
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        
        // UTF-8 output (explicit or default) gets a BOM
        boolean bPrependBOM = false;
        // The encoding named in the parsed document's declaration decides both the output encoding
        // and whether the three UTF-8 BOM bytes come first. Example: encoding="ISO-8859-1" is kept
        // with no BOM, while no declaration gives UTF-8 with a BOM.
        String sEncoding = doc.getXmlEncoding();
        if (sEncoding == null || sEncoding.isEmpty()) {
            sEncoding = "UTF-8";
            bPrependBOM = true;
        } else if (sEncoding.equalsIgnoreCase("UTF-8")) {
            bPrependBOM = true;
        }
        trans.setOutputProperty(OutputKeys.ENCODING, sEncoding);

        // The BOM is written to the stream before the transformer writes the declaration, so it
        // ends up as the first bytes of the file.
        FileOutputStream os = new FileOutputStream(sFilePath);
        if (bPrependBOM) {
            byte[] utf8Bom = { (byte)0xef, (byte)0xbb, (byte)0xbf };
            os.write(utf8Bom, 0, 3);
        }
        StreamResult result = new StreamResult(os);

        trans.transform(new DOMSource(doc), result);
        os.flush();
        os.close();
    }
    static protected String getDocumentXmlString(Document doc)
    throws TransformerException
    {
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        trans.setOutputProperty(OutputKeys.METHOD, "xml");
        trans.setOutputProperty(OutputKeys.INDENT, "yes");

        // default to UTF-8 if the document declares no encoding
        String sEncoding = doc.getXmlEncoding();
        if (sEncoding == null || sEncoding.isEmpty()) {
            sEncoding = "UTF-8";
        }
        // With a StringWriter target the encoding only names the declaration; the returned String
        // has no byte encoding and no BOM.
        trans.setOutputProperty(OutputKeys.ENCODING, sEncoding);
        
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        trans.transform(new DOMSource(doc), result);
        return sw.toString();
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // sync event helper impl
    //
    static protected long createSyncEvent(String sEventName)
    throws RuntimeException
    {
        // Manual reset keeps the event set once signalled, so later waits on it, such as the
        // zero-timeout recheck, still succeed; it starts unset, and a zero handle means creation
        // failed.
        long handle = Windows.CreateEventA(true /* bManualReset */ , false /* bSignaled */, sEventName);
        if (handle == 0) {
            throw new RuntimeException("Error creating Event object \""+sEventName+"\"");
        }
        return handle;
    }
    static protected boolean waitForSyncEvent(long handle, long lMilliSeconds)
    {
        // true when the event is set, false on a timeout or failure
        return Windows.WaitForSingleObject(handle, (int)lMilliSeconds) == 0 /* WAIT_OBJECT_0 */;
    }
    static protected boolean safeSignalSyncEvent(String sEventName)
    {
        try {
            // A zero handle means no event of that name could be opened; any exception from the
            // native calls also yields false.
            long handle = Windows.OpenEventA(0x1f0003 /* EVENT_ALL_ACCESS */, false, sEventName);
            if (handle == 0) {
                return false;
            }
            Windows.SetEvent(handle);
            Windows.CloseHandle(handle);
            return true;
        } 
        catch (Throwable e) {
            // do nothing
            return false;
        } 
    }

    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // misc helper impl
    //
    static protected boolean safeDeleteFile(String sFilePath)
    {
        try {
            File f = new File(sFilePath);
            // Returns false only when the file is absent or an exception occurs; true means the
            // file existed before delete was called.
            if (!f.exists()) return false;
            f.delete();
            return true;
        } 
        catch (Throwable e) {
            // do nothing
            return false;
        } 
    }
}
