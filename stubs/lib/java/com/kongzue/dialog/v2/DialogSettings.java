package com.kongzue.dialog.v2;

/**
 * A small stand-in written for this project for the kongzue dialog library, which can't be had
 * from any reachable registry. Only what the app calls is here.
 *
 * Global dialog settings. The app sets style before showing a BottomMenu; this stand-in keeps the
 * value but draws every sheet the same way.
 */
public class DialogSettings {
    public static int style = 0;
}
