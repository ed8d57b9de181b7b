// A plain stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry
// here serves. Only the members this app calls are written.
package com.dantsu.escposprinter.connection;

import java.io.IOException;

/**
 * A printer the receipt bytes can be sent to.
 */
public abstract class DeviceConnection {
    /**
     * Opens the connection, writes and flushes the bytes, then closes it again.
     */
    public abstract void send(byte[] data) throws IOException;
}
