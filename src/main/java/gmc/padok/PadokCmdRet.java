/*
 * Holds a synchronous call's error code, error text and result XML.
 */
package gmc.padok;

public class PadokCmdRet {
    public int errorCode = 0;
    public String errorText = "";
    public String resultXml = "";
}
