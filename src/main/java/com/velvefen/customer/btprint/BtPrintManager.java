/*
 * Links page requests to a Bluetooth printer, and init must run first to fetch the default
 * adapter. startBluetooth then either asks the user to turn Bluetooth on or connects, on a worker
 * thread, to the first bonded device whose major class is imaging. print assembles one GBK-encoded
 * buffer of RESET, an optional title line, the text line and FEED, and writes it in a single call.
 * Toasts are posted to the main looper because connect reports from its worker thread.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class BtPrintManager {

    private static final byte[] RESET = {0x1B, 0x40};
    private static final byte[] FEED = {0x1B, 0x64, 4};

    private final Context context;
    /**
     * Null before init and on devices without Bluetooth; startBluetooth reports both cases as
     * unsupported.
     */
    private BluetoothAdapter adapter;

    public BtPrintManager(Context context) {
        this.context = context;
    }

    public void init() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    // 蓝牙未打开时请求打开，否则连接已配对的打印机
    public void startBluetooth() {
        if (adapter == null) {
            toast("本机不支持蓝牙");
        } else if (!adapter.isEnabled()) {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass btClass = device.getBluetoothClass();
                // Only the major class is checked. The first match in bonded-set order wins and
                // any others are ignored.
                if (btClass != null && btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    connect(device);
                    return;
                }
            }
            toast("没有已配对的蓝牙打印机");
        }
    }

    private void connect(BluetoothDevice device) {
        // Connecting blocks, so it runs on its own thread, and its outcome is reported only by
        // toast.
        new Thread(() -> {
            try {
                BluetoothPrinter.connect(device);
                toast("打印机已连接：" + device.getName());
            } catch (IOException e) {
                toast("打印机连接失败");
            }
        }).start();
    }

    public void print(String text, int type) {
        BluetoothPrinter printer = BluetoothPrinter.getInstance();
        if (!BluetoothPrinter.isConnected()) {
            toast("蓝牙打印机未连接");
            return;
        }
        // The title is a static field of whichever main screen owns this manager; any other
        // context reads MainNoX5Activity's.
        String title = context instanceof MainX5Activity ? MainX5Activity.printTitle : MainNoX5Activity.printTitle;
        Charset gbk = Charset.forName("GBK");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(RESET);
            // For example, title "订单 #12" with text "牛肉面 x1" gives RESET, then "订单 #12\n牛肉面 x1\n"
            // in GBK, then FEED. A null or empty title leaves its line out.
            if (title != null && !title.isEmpty()) {
                out.write((title + "\n").getBytes(gbk));
            }
            out.write((text + "\n").getBytes(gbk));
            out.write(FEED);
            printer.write(out.toByteArray());
        } catch (IOException e) {
            // A failed write drops the connection, so isConnected turns false and the next print
            // asks for a reconnect.
            BluetoothPrinter.close();
            toast("打印失败，请重新连接打印机");
        }
    }

    public void release() {
        BluetoothPrinter.close();
    }

    private void toast(String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }
}
