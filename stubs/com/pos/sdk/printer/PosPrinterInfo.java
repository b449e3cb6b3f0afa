/* Stand-in for the terminal's printer SDK: com.pos.sdk.printer.PosPrinterInfo, the description of one printer. */
package com.pos.sdk.printer;

public class PosPrinterInfo {
    public int mType;
    public String mName;
    public String mAddress;
    public int mPixelX;
    public int mHavePaper;

    @Override
    public String toString() {
        return "PosPrinterInfo{type=" + mType + ", name=" + mName + ", address=" + mAddress
                + ", pixelX=" + mPixelX + ", havePaper=" + mHavePaper + "}";
    }
}
