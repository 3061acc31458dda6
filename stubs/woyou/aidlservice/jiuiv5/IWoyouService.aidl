// Stand-in for the POS device's built-in printer service interface: only the members MainActivity calls.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    void lineWrap(int n, ICallback callback);
    void setAlignment(int alignment, ICallback callback);
    void setFontSize(float fontSize, ICallback callback);
    void printText(String text, ICallback callback);
    void printColumnsText(in String[] texts, in int[] widths, in int[] alignments, ICallback callback);
    void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback);
    void commitPrinterBuffer();
}
