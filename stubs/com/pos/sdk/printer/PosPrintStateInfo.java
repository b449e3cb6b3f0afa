/* Stand-in for the terminal's printer SDK: com.pos.sdk.printer.PosPrintStateInfo, the printer's state
 * (1 done, 2 typesetting, 3 printing, 4 no paper, 5 overheat, 6 other error, 8 no battery). */
package com.pos.sdk.printer;

public class PosPrintStateInfo {
    public int mState;
}
