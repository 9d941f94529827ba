/*
 * Tests PrinterHelper's USB path under Robolectric. A printer device is registered with the shadow
 * UsbManager, and a wrapped Context gives PrinterHelper a manager whose openDevice records the
 * connection. The test reads what was written to that connection's outgoing stream and pushes
 * reply bytes into its incoming side. It opens through portOpenUSB and through portOpen(UsbDevice)
 * after the context constructor, and checks refusal without permission or with no device. The port
 * is closed after every test.
 */
package cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBOperatorTest {
    /**
     * The exact bytes expected for an area of height 30 with one box, followed by PRINT.
     */
    private static final byte[] LABEL = FakePrinter.bytes("! 0 200 200 30 1\r\nBOX 0 0 10 10 1\r\nPRINT\r\n");
    private final Context application = RuntimeEnvironment.getApplication();
    /**
     * Set by the overridden openDevice to the most recently opened connection, so the test can
     * reach its shadow.
     */
    private UsbDeviceConnection connection;

    /** The caller's context; its USB service hands the test the connection that the port opens. */
    private final Context context = new ContextWrapper(application) {
        // Delegates to the real manager and only records the connection it returns.
        private final UsbManager manager = new UsbManager(application, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice device) {
                connection = super.openDevice(device);
                return connection;
            }
        };

        @Override
        public Object getSystemService(String name) {
            // Only the USB service is swapped; every other service comes from the application.
            return Context.USB_SERVICE.equals(name) ? manager : super.getSystemService(name);
        }
    };

    /** A printer: one interface with a bulk OUT and a bulk IN endpoint. */
    private static UsbDevice printer(boolean permission) {
        UsbInterface face = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Robolectric's UsbRequest completes only when its buffer is full: one-byte packets let each byte through
        face.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{face});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "", "printer", "1",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        // The permission flag given here decides whether portOpenUSB can open the device.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @After
    public void close() throws Exception {
        PrinterHelper.portClose();
    }

    @Test
    public void printsAndReadsStatus() throws Exception {
        PrinterHelper.encoding("US-ASCII");
        UsbDevice device = printer(true);
        assertEquals(0, PrinterHelper.portOpenUSB(context, device));
        PrinterHelper.printAreaSize("0", "200", "200", "30", "1");
        PrinterHelper.box("0", "0", "10", "10", "1");
        // print() is expected to return the number of bytes sent, the full label length.
        assertEquals(LABEL.length, PrinterHelper.print());
        InputStream outgoing = shadowOf(connection).getOutgoingDataStream();
        byte[] label = new byte[LABEL.length];
        assertEquals(LABEL.length, outgoing.read(label));
        assertArrayEquals(LABEL, label);

        // A local copy, so the thread keeps using this connection even though later opens replace
        // the field.
        UsbDeviceConnection opened = connection;
        // Plays the printer: it skips outgoing bytes until 0x68, the second byte of the status
        // query ESC h, then delivers one status byte. The one-byte IN packets let that single byte
        // complete the read.
        Thread printer = new Thread(() -> {
            try {
                while (outgoing.read() != 0x68) {
                }
                shadowOf(opened).writeIncomingData(new byte[]{0x20});
            } catch (Exception ignored) {
            }
        });
        printer.start();
        assertEquals(0x20, PrinterHelper.getPrinterStatus());
        PrinterHelper.portClose();

        // The device-only portOpen overload follows the context constructor; it reopens the same
        // device after the close above.
        new PrinterHelper(context, "printer");
        assertEquals(0, PrinterHelper.portOpen(device));
        assertTrue(PrinterHelper.isOpened());
    }

    @Test
    public void refusesWithoutPermissionOrDevice() throws Exception {
        // Without permission the open fails with -1 and leaves the port closed.
        assertEquals(-1, PrinterHelper.portOpenUSB(context, printer(false)));
        assertFalse(PrinterHelper.isOpened());
        new PrinterHelper(context, "printer");
        // A null device also gives -1, without opening anything.
        assertEquals(-1, PrinterHelper.portOpen((UsbDevice) null));
        assertFalse(PrinterHelper.isOpened());
    }
}
