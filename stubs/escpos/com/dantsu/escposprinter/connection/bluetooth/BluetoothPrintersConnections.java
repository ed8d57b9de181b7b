// A plain stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry
// here serves. Only the members this app calls are written.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.util.Set;

/**
 * Lists the paired (bonded) Bluetooth devices as printer connections.
 */
public class BluetoothPrintersConnections {
    /**
     * Returns null when the device has no Bluetooth adapter, and an empty array when none is
     * paired.
     */
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null) return new BluetoothConnection[0];
        BluetoothConnection[] list = new BluetoothConnection[bonded.size()];
        int i = 0;
        for (BluetoothDevice device : bonded) list[i++] = new BluetoothConnection(device);
        return list;
    }
}
