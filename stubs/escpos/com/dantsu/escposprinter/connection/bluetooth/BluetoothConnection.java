// A plain stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry
// here serves. Only the members this app calls are written.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.dantsu.escposprinter.connection.DeviceConnection;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A paired Bluetooth printer, reached over an RFCOMM socket with the Serial Port Profile.
 */
public class BluetoothConnection extends DeviceConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public void send(byte[] data) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } finally {
            socket.close();
        }
    }
}
