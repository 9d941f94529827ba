package cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandDataTest {
    private FakePrinter printer;

    @Before
    public void open() throws Exception {
        printer = new FakePrinter();
        assertEquals(0, printer.open());
    }

    @After
    public void close() throws Exception {
        PrinterHelper.portClose();
        printer.close();
    }

    private static byte[] frame(String words) {
        return FakePrinter.bytes("\u001b\u001c& V1 " + words + "\r\n");
    }

    @Test
    public void labelInPageMode() throws Exception {
        PrinterHelper.printAreaSize("0", "200", "200", "300", "1");
        PrinterHelper.encoding("GBK");
        PrinterHelper.text("TEXT", "8", "0", "10", "20", "标签");
        PrinterHelper.barcode("BARCODE", "128", "1", "1", "50", "10", "80", false, "", "", "", "12345");
        PrinterHelper.box("0", "0", "100", "100", "2");
        PrinterHelper.postFeed("10");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(FakePrinter.bytes("! 0 200 200 300 1\r\nENCODING GBK\r\nTEXT 8 0 10 20 "));
        expected.write("标签".getBytes("GBK"));
        expected.write(FakePrinter.bytes("\r\nBARCODE 128 1 1 50 10 80 12345\r\nBOX 0 0 100 100 2\r\nPOSTFEED 10\r\nPRINT\r\n"));
        assertEquals(expected.size(), PrinterHelper.print());
        assertArrayEquals(expected.toByteArray(), printer.received(expected.size()));
    }

    @Test
    public void autLineCutsTextIntoLines() throws Exception {
        PrinterHelper.printAreaSize("0", "200", "200", "300", "1");
        PrinterHelper.encoding("US-ASCII");
        // font 8 is 24 dots high: 100 dots hold 8 characters a line
        PrinterHelper.autLine("10", "20", 100, 8, false, false, "ABCDEFGHIJ");
        assertEquals(48, PrinterHelper.getAutLineHeight("10", "20", 100, 8, false, false, "ABCDEFGHIJ"));
        PrinterHelper.print();
        String expected = "! 0 200 200 300 1\r\nENCODING US-ASCII\r\nTEXT 8 0 10 20 ABCDEFGH\r\nTEXT 8 0 10 44 IJ\r\nPRINT\r\n";
        assertArrayEquals(FakePrinter.bytes(expected), printer.received(expected.length()));
    }

    @Test
    public void settings() throws Exception {
        PrinterHelper.setPageType(PrinterHelper.PAGE_STYPE_LABEL);
        byte[] pageType = FakePrinter.bytes("\u001b\u001c& V1 do \"setting\"\r\n\u001b\u001c& V1 setval \"page_type\" \"1\"\r\n"
                + "\u001b\u001c& V1 do \"save\"\r\n");
        assertArrayEquals(pageType, printer.received(pageType.length));
        assertEquals(-2, PrinterHelper.setBluetoothName(""));
        assertEquals(-2, PrinterHelper.setBluetoothName("123456789012345678901234567890123"));
        assertEquals(44, PrinterHelper.setBluetoothName("P1"));
        byte[] name = new byte[44];
        System.arraycopy(FakePrinter.bytes("\u001b\u001c&bt_name\u0000\u0020P1"), 0, name, 0, 14);
        byte[] all = printer.received(pageType.length + 44);
        assertArrayEquals(name, Arrays.copyOfRange(all, pageType.length, all.length));
    }

    @Test
    public void rfidRead() throws Exception {
        assertEquals(0, PrinterHelper.setRFIDRead(5, 3, 2));
        byte[] expected = frame("setval \"rfid_rd\" \"\" \"\" \"5\" \"3\" \"2\"");
        assertArrayEquals(expected, printer.received(expected.length));
        assertEquals(PrinterHelper.ERROR_PARAMRTER, PrinterHelper.setRFIDRead(256, 3, 2));
    }

    @Test
    public void versionQuery() throws Exception {
        byte[] command = frame("getval \"version\"");
        printer.answer(pending -> FakePrinter.contains(pending, command) ? FakePrinter.bytes("V1.2") : null);
        assertEquals("V1.2", PrinterHelper.getPrinterVersion());
        printer.answer(pending -> null);
        assertEquals("", PrinterHelper.getPrinterVersion());
    }
}
