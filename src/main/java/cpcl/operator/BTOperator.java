/*
 * Implements the port over Bluetooth in one of two modes, chosen by IsBLEType before OpenPort: a
 * classic RFCOMM socket, or a GATT connection. For GATT, OpenPort blocks on the ready latch while
 * the callback chain connects, discovers services, picks characteristics and enables
 * notifications. Writes are then split into 20-byte chunks, and each chunk waits for
 * onCharacteristicWrite through the written semaphore. Notifications feed the shared receive
 * buffer read by ReadDataMillisecond, and whichever of socket or gatt is non-null tells which
 * transport is live.
 */
package cpcl.operator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cpcl.IPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙打印：经典蓝牙（SPP）或BLE
 */
public class BTOperator extends IPort {
    /**
     * The standard Serial Port Profile service UUID, used to create the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications.
     */
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    //默认ATT包可写入的字节数
    private static final int BLE_PAYLOAD = 20;
    /**
     * Bounds in milliseconds both the whole GATT connect-and-discover wait and each chunk's write
     * confirmation.
     */
    private static final int BLE_TIMEOUT = 10000;
    /**
     * Read only inside OpenPort, so it must be set before opening to take effect.
     */
    private boolean bleType;
    private BluetoothSocket socket;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    //连接并发现服务后（或连接失败时）放行
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Released once per onCharacteristicWrite; WriteData takes one permit per chunk, pairing each
     * write with its confirmation.
     */
    private final Semaphore written = new Semaphore(0);
    /**
     * Set on the GATT callback thread and read by the writing thread after it acquires the
     * semaphore.
     */
    private volatile int writeStatus;

    public BTOperator(Context context, String printerName) {
        super(context, printerName);
    }

    @Override
    public void IsBLEType(boolean bleType) {
        this.bleType = bleType;
    }

    @Override
    public int OpenPort(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter or Bluetooth switched off fails before any connection attempt.
        if (adapter == null || !adapter.isEnabled()) {
            return -1;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (bleType) {
                // autoConnect false requests a direct connection; the callback drives the
                // remaining steps asynchronously.
                gatt = device.connectGatt(context, false, callback);
                // Success needs the latch released within the timeout and a writable
                // characteristic found. The latch also opens on failures, so the
                // writeCharacteristic check tells the two outcomes apart.
                if (gatt != null && ready.await(BLE_TIMEOUT, TimeUnit.MILLISECONDS) && writeCharacteristic != null) {
                    return 0;
                }
            } else {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // connect blocks until the socket connects or throws IOException, which the catch
                // below handles.
                socket.connect();
                return 0;
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Any failure, including an invalid address rejected by getRemoteDevice or an
            // interrupt while waiting, tears down partial state and returns -1.
            ClosePort();
            return -1;
        }
        // Reached when the GATT wait times out or no writable characteristic was found.
        ClosePort();
        return -1;
    }

    @Override
    public boolean ClosePort() {
        // disconnect then close releases the GATT client; setting gatt to null marks BLE as closed
        // for writes and reads.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // If closing the socket throws, socket stays set and false is returned.
        if (!close(socket)) {
            return false;
        }
        socket = null;
        return true;
    }

    @Override
    public int WriteData(byte[] data) {
        try {
            // A classic socket takes priority, and the whole array goes out in one stream write.
            if (socket != null) {
                return writeStream(socket.getOutputStream(), data);
            }
            if (gatt == null) {
                return -1;
            }
            // For example, 42 bytes go out as chunks of 20, 20 and 2; an empty array sends nothing
            // and returns 0.
            for (int i = 0; i < data.length; i += BLE_PAYLOAD) {
                writeCharacteristic.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + BLE_PAYLOAD)));
                // The characteristic holds a single value, so each chunk must be queued, confirmed
                // within BLE_TIMEOUT and reported as GATT_SUCCESS before the next is set. Any
                // failure returns -1, with earlier chunks already sent.
                if (!gatt.writeCharacteristic(writeCharacteristic) || !written.tryAcquire(BLE_TIMEOUT, TimeUnit.MILLISECONDS)
                        || writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    return -1;
                }
            }
            return data.length;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Override
    public byte[] ReadDataMillisecond(int millisecond) {
        try {
            if (socket != null) {
                return readStream(socket.getInputStream(), millisecond);
            }
        } catch (IOException e) {
            return new byte[0];
        }
        // With neither transport open, returns an empty array at once.
        return gatt == null ? new byte[0] : takeReceived(millisecond);
    }

    //取第一个可写的特征写入，打开第一个可通知的特征接收
    private void findCharacteristics(BluetoothGatt gatt) {
        BluetoothGattCharacteristic notifyCharacteristic = null;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // The first match across all services wins, and write-without-response also
                // qualifies.
                if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writeCharacteristic = characteristic;
                }
                if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyCharacteristic = characteristic;
                }
            }
        }
        // If no notifying characteristic exists or enabling fails, the port still opens for
        // writing but receives nothing.
        if (notifyCharacteristic != null && gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    //写完描述符（onDescriptorWrite）再放行
                    return;
                }
            }
        }
        // Releases the opener when no descriptor write was started, so OpenPort does not wait for
        // a callback that will never come.
        ready.countDown();
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Releases the latch on any failure or disconnect, or when discovery cannot be
            // started. After a successful start, release waits for onServicesDiscovered.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED || !gatt.discoverServices()) {
                ready.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                findCharacteristics(gatt);
            } else {
                ready.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Releases regardless of status, so a failed notification setup still lets the port
            // open.
            ready.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Stored before the release, so the writer reads this chunk's status once it acquires.
            writeStatus = status;
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This overload reads the value from the characteristic, while the one below receives
            // it as an argument; both feed the receive buffer that ReadDataMillisecond drains.
            byte[] value = characteristic.getValue();
            onReceived(value, value.length);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onReceived(value, value.length);
        }
    };
}
