/*
 * Tests PrinterHelper's TCP path against FakePrinter: opening, writing text and closing; failing
 * to open where nothing listens; direct commands and the status query with and without a reply;
 * and sending a file as is. Each returned count is checked against the bytes the fake received.
 */
package cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiOperatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensWritesAndCloses() throws Exception {
        try (FakePrinter printer = new FakePrinter()) {
            assertEquals(0, printer.open());
            assertTrue(PrinterHelper.isOpened());
            PrinterHelper.encoding("US-ASCII");
            // With US-ASCII, five characters are five bytes.
            assertEquals(5, PrinterHelper.printText("hello"));
            assertArrayEquals(FakePrinter.bytes("hello"), printer.received(5));
            assertTrue(PrinterHelper.portClose());
            assertFalse(PrinterHelper.isOpened());
        }
    }

    @Test
    public void openFailsWithNothingListening() throws Exception {
        int port;
        // Closing the socket frees the port, so nothing listens there and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertEquals(-1, PrinterHelper.portOpen(",127.0.0.1," + port));
        assertFalse(PrinterHelper.isOpened());
    }

    @Test
    public void directWritesAndStatus() throws Exception {
        try (FakePrinter printer = new FakePrinter()) {
            printer.open();
            assertEquals(3, PrinterHelper.reverseFeed(3));
            assertArrayEquals(new byte[]{0x1B, 0x65, 3}, printer.received(3));
            printer.answer(pending -> FakePrinter.contains(pending, new byte[]{0x1B, 0x68}) ? new byte[]{0x12} : null);
            assertEquals(0x12, PrinterHelper.getPrinterStatus());
            // Bytes 3 and 4 follow the three reverse-feed bytes.
            assertArrayEquals(new byte[]{0x1B, 0x68}, Arrays.copyOfRange(printer.received(5), 3, 5));
            printer.answer(pending -> null);
            // With no reply, getPrinterStatus is expected to give -1 rather than block.
            assertEquals(-1, PrinterHelper.getPrinterStatus());
            PrinterHelper.encoding("US-ASCII");
            // "! U1 SETLF 30\r\n" is 15 bytes.
            assertEquals(15, PrinterHelper.setLF("30"));
            assertFalse(PrinterHelper.printBinaryFile(new File(folder.getRoot(), "none.prn").getPath()));
            File file = folder.newFile("label.prn");
            Files.write(file.toPath(), FakePrinter.bytes("PRN"));
            assertTrue(PrinterHelper.printBinaryFile(file.getPath()));
            byte[] expected = FakePrinter.bytes("! U1 SETLF 30\r\nPRN");
            // Offset 7 skips 3 reverse-feed bytes and two 2-byte status queries. The missing file
            // sent nothing, so PRN directly follows SETLF.
            assertArrayEquals(expected, Arrays.copyOfRange(printer.received(7 + expected.length), 7, 7 + expected.length));
            PrinterHelper.portClose();
        }
    }
}
