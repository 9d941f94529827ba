/*
 * Drives the Bluetooth transport through PrinterHelper under Robolectric shadows in three setups.
 * The classic setup uses a socket whose output sink and input feeder stand in for the printer. The
 * GATT setup uses an interceptor that publishes one service with a writable and a notifying
 * characteristic. The third setup uses a disabled adapter. Tests check the bytes a small label
 * puts on the wire and that replies come back through the read path.
 */
package cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTOperatorTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * 42 bytes in all: 18 for the area line, 17 for BOX and 7 for PRINT; the BLE chunk checks
     * depend on this length.
     */
    private static final byte[] LABEL = FakePrinter.bytes("! 0 200 200 30 1\r\nBOX 0 0 10 10 1\r\nPRINT\r\n");
    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothOn() {
        // Both are needed before any open: the permission for the Bluetooth calls and an enabled
        // adapter for BTOperator.OpenPort.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void close() throws Exception {
        PrinterHelper.portClose();
        // Clears the BLE choice made in ble() so later tests open a classic socket.
        new PrinterHelper(context, "").isBLEType(false);
    }

    private static void printLabel() throws Exception {
        PrinterHelper.printAreaSize("0", "200", "200", "30", "1");
        PrinterHelper.box("0", "0", "10", "10", "1");
        // print() is expected to return the number of bytes sent, equal to the label length.
        assertEquals(LABEL.length, PrinterHelper.print());
    }

    @Test
    public void classic() throws Exception {
        PrinterHelper.encoding("US-ASCII");
        assertEquals(0, PrinterHelper.portOpenBT(context, MAC));
        printLabel();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The assertions below rely on this shadow sink carrying what the operator's socket wrote.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] label = new byte[LABEL.length];
        assertEquals(LABEL.length, sink.read(label));
        assertArrayEquals(LABEL, label);
        // the printer answers ESC h with its status byte
        Thread printer = new Thread(() -> {
            try {
                // Discards bytes up to 0x68, so the reply is fed only after the query has been
                // written.
                while (sink.read() != 0x68) {
                }
                shadowOf(socket).getInputStreamFeeder().write(0x20);
            } catch (Exception ignored) {
            }
        });
        printer.start();
        // getPrinterStatus blocks on its read, so the reply thread must already be running.
        assertEquals(0x20, PrinterHelper.getPrinterStatus());
    }

    @Test
    public void ble() throws Exception {
        PrinterHelper.encoding("US-ASCII");
        List<byte[]> pieces = new ArrayList<>();
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                pieces.add(value);
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        BluetoothGatt[] connected = new BluetoothGatt[1];
        // Runs when connectGatt is called; notifyConnection triggers the connected callback, which
        // leads to discovery of the added service.
        shadowOf(adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> {
            connected[0] = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).notifyConnection(MAC);
        });
        new PrinterHelper(context, "").isBLEType(true);
        // Expected to return 0 only once GATT setup has found the writable characteristic.
        assertEquals(0, PrinterHelper.portOpen("Bluetooth," + MAC));

        printLabel();
        // 42 bytes at 20 per write give chunks of 20, 20 and 2, each recorded by the setValue
        // override.
        assertEquals(3, pieces.size());
        assertEquals(20, pieces.get(0).length);
        byte[] label = new byte[LABEL.length];
        System.arraycopy(pieces.get(0), 0, label, 0, 20);
        System.arraycopy(pieces.get(1), 0, label, 20, 20);
        // The last chunk holds the remaining LABEL.length - 40 = 2 bytes.
        System.arraycopy(pieces.get(2), 0, label, 40, LABEL.length - 40);
        assertArrayEquals(LABEL, label);

        // Calls the callback directly to simulate a notification from the printer.
        shadowOf(connected[0]).getGattCallback().onCharacteristicChanged(connected[0], notify, FakePrinter.bytes("OK"));
        // The notified bytes are expected back from the receive buffer within the one-second wait.
        assertArrayEquals(FakePrinter.bytes("OK"), PrinterHelper.readDataMillisecond(1000));
    }

    @Test
    public void bluetoothOff() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals(-1, PrinterHelper.portOpenBT(context, MAC));
        // A failed open must leave the helper reporting no open port.
        assertFalse(PrinterHelper.isOpened());
    }
}
