// Stand-in, written for this project: the global settings of a dialog library that no reachable registry serves.
package com.kongzue.dialog.v2;

/**
 * Global dialog settings. The app sets style before showing a BottomMenu; this stand-in keeps the
 * value but draws every sheet the same way.
 */
public class DialogSettings {
    public static int style = 0;
}
