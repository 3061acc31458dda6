// Stand-in for the POS device's built-in printer: it lays each ticket out as plain text, writes it to
// standard output when the buffer is committed, and keeps it for a caller to read.
package woyou.aidlservice.jiuiv5;

import java.util.ArrayList;
import java.util.List;

public class StandInPrinter extends IWoyouService.Stub {
    public final List<String> tickets = new ArrayList<>();
    private final StringBuilder ticket = new StringBuilder();
    private final StringBuilder line = new StringBuilder();

    @Override
    public void lineWrap(int n, ICallback callback) {
        for (int i = 0; i < n; i++) {
            ticket.append(line).append('\n');
            line.setLength(0);
        }
    }

    /**
     * Alignment and font size are ignored here, so the text keeps one layout. On the device these
     * calls change how the text printed after them is set.
     */
    @Override
    public void setAlignment(int alignment, ICallback callback) {
    }

    @Override
    public void setFontSize(float fontSize, ICallback callback) {
    }

    @Override
    public void printText(String text, ICallback callback) {
        line.append(text);
    }

    @Override
    public void printColumnsText(String[] texts, int[] widths, int[] alignments, ICallback callback) {
        for (int i = 0; i < texts.length; i++) {
            int space = Math.max(0, widths[i] - texts[i].length());
            int before = alignments[i] == 2 ? space : alignments[i] == 1 ? space / 2 : 0;
            line.append(" ".repeat(before)).append(texts[i]).append(" ".repeat(space - before));
        }
        lineWrap(1, callback);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) {
        line.append("[QR ").append(data).append(']');
        lineWrap(1, callback);
    }

    @Override
    public void commitPrinterBuffer() {
        String text = ticket.append(line).toString();
        System.out.print(text);
        tickets.add(text);
        ticket.setLength(0);
        line.setLength(0);
    }
}
