// Stand-in, written for this project: the menu listener of a dialog library that no reachable registry serves.
package com.kongzue.dialog.listener;

/**
 * Told which item of a BottomMenu was tapped: its text and its index in the list given to show.
 */
public interface OnMenuItemClickListener {
    void onClick(String text, int index);
}
