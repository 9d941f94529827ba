/*
 * Base class for printer connections: each subclass opens its transport through the OpenPort
 * overload that fits it, and shares the stream helpers and the receive buffer defined here.
 * Transports with a blocking stream read through readStream. Transports that get data on a
 * callback thread push it with onReceived, and readers pull it with takeReceived. takeReceived
 * hands over and empties everything buffered so far, synchronized on that buffer.
 */
package cpcl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 连接端口：打开返回0，失败返回负数；写入返回写入的字节数，失败返回-1；
 * 读取最多等待指定时间，没有数据或端口已关闭时返回空数组
 */
public abstract class IPort {
    protected final Context context;
    protected final String printerName;
    //后台收到的数据（BLE通知、USB读线程）
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    protected IPort(Context context, String printerName) {
        this.context = context;
        this.printerName = printerName;
    }

    /**
     * A transport that does not override an overload reports failure, so calling the wrong
     * OpenPort for a port type returns -1.
     */
    public int OpenPort(String address) {
        return -1;
    }

    public int OpenPort(String host, String port) {
        return -1;
    }

    public int OpenPort(UsbDevice usbDevice) {
        return -1;
    }

    public abstract boolean ClosePort();

    public abstract int WriteData(byte[] data);

    public abstract byte[] ReadDataMillisecond(int millisecond);

    /**
     * Seconds are scaled by 1000; for example, 3 waits up to 3000 ms.
     */
    public byte[] ReadData(int second) {
        return ReadDataMillisecond(second * 1000);
    }

    public void IsBLEType(boolean bleType) {
    }

    /**
     * A null closeable counts as closed; the result is false only when close throws IOException.
     */
    protected static boolean close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the full length after flushing, since OutputStream.write either writes everything or
     * throws; any IOException maps to -1.
     */
    protected static int writeStream(OutputStream out, byte[] data) {
        try {
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }

    //等待第一批数据，再读取随后连续到达的数据
    protected static byte[] readStream(InputStream in, int millisecond) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + millisecond;
        byte[] buffer = new byte[1024];
        try {
            // Polls every 10 ms until bytes are available or the deadline passes. If nothing
            // arrives by then, the second loop is skipped and an empty array is returned.
            while (in.available() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            // Once data starts, reading has no deadline and continues while more arrives within
            // each 20 ms pause, so a steady stream can run past millisecond.
            while (in.available() > 0) {
                // Asks only for what available() reports, capped at the buffer size, so the read
                // is not expected to block.
                int len = in.read(buffer, 0, Math.min(buffer.length, in.available()));
                out.write(buffer, 0, len);
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            //返回已收到的数据
        }
        return out.toByteArray();
    }

    protected void onReceived(byte[] data, int length) {
        synchronized (received) {
            received.write(data, 0, length);
            // Runs on transport callback threads; notifyAll wakes a reader waiting in
            // takeReceived.
            received.notifyAll();
        }
    }

    protected byte[] takeReceived(int millisecond) {
        long deadline = System.currentTimeMillis() + millisecond;
        synchronized (received) {
            try {
                long left;
                // Loops because wait can return early or spuriously, and left is recomputed each
                // time so the total wait never exceeds millisecond. The left > 0 test also keeps
                // wait(0), which would wait without limit, from ever being called; zero or
                // negative millisecond skips waiting entirely.
                while (received.size() == 0 && (left = deadline - System.currentTimeMillis()) > 0) {
                    received.wait(left);
                }
            } catch (InterruptedException e) {
                // On interrupt, returns empty and leaves any buffered data for the next call.
                return new byte[0];
            }
            byte[] data = received.toByteArray();
            // Clears right after copying, inside the lock, so each byte reaches exactly one reader
            // and anything arriving later waits for the next call.
            received.reset();
            return data;
        }
    }
}
