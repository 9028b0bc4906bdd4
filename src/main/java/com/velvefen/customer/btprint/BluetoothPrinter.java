/*
 * Holds at most one open RFCOMM socket to a printer, in a static instance. connect closes any
 * earlier connection, opens a new socket for the device and publishes it only once connected;
 * close shuts the socket and clears the instance. BtPrintManager drives these calls and sends raw
 * bytes through write.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

// 与一台蓝牙打印机的连接（SPP串口）
public class BluetoothPrinter {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothPrinter instance;

    private final BluetoothDevice device;
    private final BluetoothSocket socket;

    private BluetoothPrinter(BluetoothDevice device, BluetoothSocket socket) {
        this.device = device;
        this.socket = socket;
    }

    public static BluetoothPrinter getInstance() {
        return instance;
    }

    public static boolean isConnected() {
        // False before any connect and again after close clears the instance.
        return instance != null && instance.socket.isConnected();
    }

    public String getDeviceName() {
        return device.getName();
    }

    /**
     * Synchronized with close so that connections can't interleave. socket.connect blocks, so
     * callers run this off the main thread. If it throws, the earlier connection is already closed
     * and instance stays null.
     */
    static synchronized void connect(BluetoothDevice device) throws IOException {
        close();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        instance = new BluetoothPrinter(device, socket);
    }

    void write(byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    static synchronized void close() {
        if (instance != null) {
            try {
                instance.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when closing the socket fails.
            instance = null;
        }
    }
}
