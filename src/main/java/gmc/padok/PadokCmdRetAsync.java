/*
 * Holds an asynchronous launch's error code and text, without result XML.
 */
package gmc.padok;

public class PadokCmdRetAsync {
    public int errorCode = 0;
    public String errorText = "";
}
