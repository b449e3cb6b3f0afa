/*
 * Keeps a display counter in "print_record_dialog_state"; increment and decrement read the stored
 * value and write it back.
 */
package com.priberix.printassistant.prefs;

public class RecordDialogConfig extends BaseSharedPrefs {

    public RecordDialogConfig () {
        prefsName = "print_record_dialog_state";
    }

    public void incrementShowCount() {
        int count = getShowCount();
        putInt("print_show_count", count + 1);
    }

    public int getShowCount() {
        return getInt("print_show_count", 0);
    }

    public void decrementShowCount() {
        int count = getShowCount();
        // Clamps at zero: with a stored 0, count becomes 1 and 0 is written again; with a stored
        // 3, 2 is written.
        count = count - 1 < 0 ? 1 : count;
        putInt("print_show_count", count - 1);
    }
}
