package com.kongzue.dialog.listener;

/**
 * A small stand-in written for this project for the kongzue dialog library, which can't be had
 * from any reachable registry. Only what the app calls is here.
 *
 * Told which item of a BottomMenu was tapped: its text and its index in the list given to show.
 */
public interface OnMenuItemClickListener {
    void onClick(String text, int index);
}
