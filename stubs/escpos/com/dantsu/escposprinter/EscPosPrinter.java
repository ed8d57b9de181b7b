// A plain stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry
// here serves. Only the members this app calls are written.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Prints formatted receipt text as plain lines: the alignment and style markup is dropped, and a
 * QR code is printed as its content. The size arguments are kept for the caller but not used.
 */
public class EscPosPrinter {
    private final DeviceConnection connection;

    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.connection = connection;
    }

    /**
     * Sends the text in one connection. Throws IOException when the printer cannot be reached.
     */
    public void printFormattedText(String text) throws IOException {
        String plain = text
                .replace("[C]", "")
                .replace("[L]", "")
                .replace("[R]", " ")
                .replaceAll("</?(b|u|font|qrcode)\\b[^>]*>", "");
        connection.send((plain + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
