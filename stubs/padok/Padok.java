// Stand-in for the padok app, a Windows host program that is not rebuilt here.
// Reads the command file, writes to result_file/@path an mcc_result_file that echoes each
// element of command_list and ends with last_error, then sets the named sync_event.

import gmc.windows.Windows;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Padok {

    static public void main(String[] args) throws Exception {
        String sCmdFilePath = "";
        boolean bServiceMode = false;
        for (String arg : args) {
            if (arg.startsWith("/cmdFile:")) {
                // Runtime.exec keeps the quotes around the path
                sCmdFilePath = arg.substring("/cmdFile:".length()).replace("\"", "");
            }
            else if (arg.equals("/svc")) {
                bServiceMode = true;
            }
        }

        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document cmdDoc = docBuilder.parse(new File(sCmdFilePath));
        Element root = cmdDoc.getDocumentElement();

        Document resultDoc = docBuilder.newDocument();
        Element result = resultDoc.createElement("mcc_result_file");
        resultDoc.appendChild(result);
        if (bServiceMode) {
            result.setAttribute("svc", "1");
        }
        int nCommands = 0;
        NodeList lists = root.getElementsByTagName("command_list");
        if (lists.getLength() > 0) {
            for (Node node = lists.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    result.appendChild(resultDoc.importNode(node, true));
                    nCommands++;
                }
            }
        }
        Element lastError = resultDoc.createElement("last_error");
        lastError.setAttribute("code", nCommands > 0 ? "0" : "132");
        lastError.setAttribute("text", nCommands > 0 ? "" : "command_list is missing or empty");
        result.appendChild(lastError);

        String sResultFilePath = attribute(root, "result_file", "path");
        if (!sResultFilePath.isEmpty()) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(resultDoc), new StreamResult(new File(sResultFilePath)));
        }

        String sSyncEventName = attribute(root, "sync_event", "name");
        if (!sSyncEventName.isEmpty()) {
            long hEvent = Windows.OpenEventA(0x1f0003 /* EVENT_ALL_ACCESS */, false, sSyncEventName);
            if (hEvent != 0) {
                Windows.SetEvent(hEvent);
                Windows.CloseHandle(hEvent);
            }
        }
    }

    static private String attribute(Element root, String sNodeName, String sAttribName) {
        NodeList nodes = root.getElementsByTagName(sNodeName);
        return (nodes.getLength() > 0 ? ((Element) nodes.item(0)).getAttribute(sAttribName) : "");
    }
}
