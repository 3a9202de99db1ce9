/*
 * Exposes kernel32's named-event calls to Java code that keeps handles as plain long values. Each
 * wrapper turns an incoming long into a JNA Pointer, and turns each returned handle Pointer into
 * its numeric address, so callers never handle JNA types.
 */
package gmc.windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Named event functions of kernel32, called through JNA; a handle of 0 means failure.
 */
public class Windows {

    private interface Kernel32 extends Library {
        Pointer CreateEventA(Pointer lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName);
        Pointer OpenEventA(int dwDesiredAccess, boolean bInheritHandle, String lpName);
        boolean SetEvent(Pointer hEvent);
        int WaitForSingleObject(Pointer hHandle, int dwMilliseconds);
        boolean CloseHandle(Pointer hObject);
    }

    /**
     * Binding happens once, when the class is first used; if JNA cannot find the library then,
     * class initialisation fails and none of the wrappers can be called.
     */
    static private final Kernel32 kernel32 = Native.load("kernel32", Kernel32.class);

    static public long CreateEventA(boolean bManualReset, boolean bInitialState, String sName) {
        // A null attributes pointer gives the event default security, and nativeValue turns a null
        // Pointer into 0.
        return Pointer.nativeValue(kernel32.CreateEventA(null, bManualReset, bInitialState, sName));
    }

    static public long OpenEventA(int dwDesiredAccess, boolean bInheritHandle, String sName) {
        return Pointer.nativeValue(kernel32.OpenEventA(dwDesiredAccess, bInheritHandle, sName));
    }

    static public boolean SetEvent(long hEvent) {
        return kernel32.SetEvent(new Pointer(hEvent));
    }

    static public int WaitForSingleObject(long hHandle, int dwMilliseconds) {
        return kernel32.WaitForSingleObject(new Pointer(hHandle), dwMilliseconds);
    }

    static public boolean CloseHandle(long hObject) {
        return kernel32.CloseHandle(new Pointer(hObject));
    }
}
