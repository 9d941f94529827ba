/*
 * Implements the port over USB host mode. OpenPort picks the first interface with both a bulk OUT
 * and a bulk IN endpoint, claims it, and starts a daemon thread. That thread keeps a UsbRequest
 * queued on the IN endpoint and passes every completed packet to the shared receive buffer. Writes
 * go out as synchronous bulk transfers in 16 KB slices, and ReadDataMillisecond only drains what
 * the thread has buffered.
 */
package cpcl.operator;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import cpcl.IPort;

import java.nio.ByteBuffer;

/**
 * USB打印：批量OUT写入，批量IN由读线程接收
 */
public class USBOperator extends IPort {
    /**
     * The largest slice per bulkTransfer call; for example, 40000 bytes go out as 16384, 16384 and
     * 7232.
     */
    private static final int PACKET = 16 * 1024;
    /**
     * A per-slice timeout in milliseconds, not a limit on the whole write.
     */
    private static final int WRITE_TIMEOUT = 3000;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest request;

    public USBOperator(Context context, String printerName) {
        super(context, printerName);
    }

    @Override
    public int OpenPort(UsbDevice usbDevice) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without permission already granted, opening fails instead of asking for it.
        if (usbDevice == null || manager == null || !manager.hasPermission(usbDevice)) {
            return -1;
        }
        //取第一个同时有批量OUT和IN端点的接口
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface face = usbDevice.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int j = 0; j < face.getEndpointCount(); j++) {
                UsbEndpoint endpoint = face.getEndpoint(j);
                // Interrupt, control and isochronous endpoints are skipped.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                // When an interface has several bulk endpoints in one direction, the last one
                // listed is kept.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }
            if (out != null && in != null) {
                // Stops at the first suitable interface, whether or not opening it succeeds.
                return open(manager.openDevice(usbDevice), face, out, in);
            }
        }
        return -1;
    }

    private int open(UsbDeviceConnection opened, UsbInterface face, UsbEndpoint out, UsbEndpoint in) {
        if (opened == null) {
            return -1;
        }
        UsbRequest reading = new UsbRequest();
        // force true detaches a kernel driver bound to the interface. On failure the connection is
        // closed so nothing stays open.
        if (!opened.claimInterface(face, true) || !reading.initialize(opened, in)) {
            opened.close();
            return -1;
        }
        // Fields are set only after claiming and request setup succeed, so a failed open leaves
        // earlier state untouched.
        connection = opened;
        usbInterface = face;
        endpointOut = out;
        request = reading;
        // The thread is handed its own connection and request rather than reading the fields; its
        // buffer size is the IN endpoint's max packet size.
        Thread reader = new Thread(() -> readLoop(opened, reading, in.getMaxPacketSize()), "USBOperator-read");
        // A daemon thread, so it cannot keep the process alive by itself.
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    //端口关闭后queue或requestWait失败，线程结束
    private void readLoop(UsbDeviceConnection opened, UsbRequest reading, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        try {
            while (true) {
                buffer.clear();
                // requestWait blocks until a queued request on the connection completes; any
                // result other than this request, including null, ends the loop.
                if (!reading.queue(buffer) || opened.requestWait() != reading) {
                    return;
                }
                // After completion, position is the number of bytes received; clear resets the
                // buffer for the next request.
                onReceived(buffer.array(), buffer.position());
            }
        } catch (RuntimeException e) {
            //连接已关闭
        }
    }

    @Override
    public boolean ClosePort() {
        if (connection != null) {
            // Runs only while connection is set, so a second ClosePort does nothing.
            request.close();
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        return true;
    }

    @Override
    public int WriteData(byte[] data) {
        if (connection == null) {
            return -1;
        }
        for (int i = 0; i < data.length; i += PACKET) {
            int length = Math.min(PACKET, data.length - i);
            // A short or negative result, including a timeout, returns -1 at once; slices already
            // sent stay sent.
            if (connection.bulkTransfer(endpointOut, data, i, length, WRITE_TIMEOUT) != length) {
                return -1;
            }
        }
        return data.length;
    }

    @Override
    public byte[] ReadDataMillisecond(int millisecond) {
        // Without a connection, returns empty at once; otherwise waits up to millisecond for data
        // from the read thread.
        return connection == null ? new byte[0] : takeReceived(millisecond);
    }
}
