package cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterDataCoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FakePrinter printer;
    private int seen;

    @Before
    public void open() throws Exception {
        printer = new FakePrinter();
        assertEquals(0, printer.open());
        PrinterHelper.encoding("US-ASCII");
    }

    @After
    public void close() throws Exception {
        PrinterHelper.portClose();
        printer.close();
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Sends the buffered page and returns what the printer got of it, PRINT left off. */
    private String page() throws Exception {
        int sent = PrinterHelper.print();
        byte[] all = printer.received(seen + sent);
        String page = new String(all, seen, sent, StandardCharsets.ISO_8859_1);
        seen += sent;
        assertTrue(page.endsWith("PRINT\r\n"));
        return page.substring(0, page.length() - 7);
    }

    private String raw(Bitmap bitmap, int dis) throws Exception {
        PrinterHelper.printAreaSize("0", "200", "200", "" + bitmap.getHeight(), "1");
        assertEquals(1, PrinterHelper.printBitmapCPCL(bitmap, 0, 0, dis, 0, 0));
        return page();
    }

    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(9, 3, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFF000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void rasterThresholdHalftoneAndFiles() throws Exception {
        Bitmap bitmap = filled(10, 2, Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        PrinterHelper.printAreaSize("0", "200", "200", "2", "1");
        assertEquals(1, PrinterHelper.printBitmapCPCL(bitmap, 5, 6, 0, 0, 0));
        assertEquals("! 0 200 200 2 1\r\n2 2 5 6 \u0080\u0000\u0000\u0040\r\n", page());

        Bitmap grey = filled(16, 16, Color.rgb(128, 128, 128));
        String header = "! 0 200 200 16 1\r\n2 16 0 0 ";
        assertEquals(header + new String(new char[32]) + "\r\n", raw(grey, 0));
        String halftone = raw(grey, 1).substring(header.length(), header.length() + 32);
        int dots = 0;
        for (char c : halftone.toCharArray()) {
            dots += Integer.bitCount(c);
        }
        assertTrue("dots: " + dots, dots > 64 && dots < 192);

        // a transparent pixel prints white, the PNG's black one black
        String base64 = Base64.encodeToString(png(), Base64.NO_WRAP);
        PrinterHelper.printAreaSize("0", "200", "200", "3", "1");
        assertEquals(1, PrinterHelper.printBitmapBase64(base64, 0, 0, 0, 0, 0));
        assertEquals("! 0 200 200 3 1\r\n2 3 0 0 \u0080" + new String(new char[5]) + "\r\n", page());
        assertEquals(-2, PrinterHelper.printBitmapBase64("", 0, 0, 0, 0, 0));

        File file = folder.newFile("label.png");
        Files.write(file.toPath(), png());
        PrinterHelper.printAreaSize("0", "200", "200", "3", "1");
        PrinterHelper.expanded("1", "2", file.getPath());
        assertEquals("! 0 200 200 3 1\r\n2 3 1 2 \u0080" + new String(new char[5]) + "\r\n", page());
    }

    private static byte[] decompress(String compressed, int size) {
        byte[] in = compressed.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[size];
        lzo_uintp length = new lzo_uintp(size);
        LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null).decompress(in, 0, in.length, out, 0, length);
        assertEquals(size, length.value);
        return out;
    }

    @Test
    public void lzoAndBands() throws Exception {
        Bitmap bitmap = filled(64, 64, Color.WHITE);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        PrinterHelper.printAreaSize("0", "200", "200", "64", "1");
        assertEquals(1, PrinterHelper.printBitmapCPCL(bitmap, 0, 0, 0, 1, 0));
        String page = page();
        String prefix = "! 0 200 200 64 1\r\n8 64 0 0 ";
        assertTrue(page.startsWith(prefix));
        int end = page.indexOf("\r\n", prefix.length());
        int length = Integer.parseInt(page.substring(prefix.length(), end));
        assertEquals(page.length(), end + 2 + length + 2);
        byte[] raster = new byte[512];
        Arrays.fill(raster, 0, 256, (byte) 0xFF);
        assertArrayEquals(raster, decompress(page.substring(end + 2, end + 2 + length), 512));

        // 100 bytes a row, 110000 bytes in all: a band of 1024 rows, then the last 76
        PrinterHelper.printAreaSize("0", "200", "200", "1100", "1");
        assertEquals(1, PrinterHelper.printBitmapCPCL(filled(800, 1100, Color.WHITE), 0, 7, 0, 2, 0));
        String bands = page();
        assertTrue(bands.contains("\r\n100 1024 0 7 "));
        assertTrue(bands.contains("\r\n100 76 0 1031 "));
    }

    @Test
    public void bitmapInPages() throws Exception {
        // ten rows in four pages of two, and the two rows left in a fifth
        PrinterHelper.printBitmap(0, 0, 0, filled(8, 10, Color.WHITE), 0, false, 4);
        String all = new String(printer.received(5 * 36), StandardCharsets.ISO_8859_1);
        assertEquals(5, all.split("! 0 200 200 2 1\r\n1 2 0 0 ", -1).length - 1);
        assertEquals(5, all.split("PRINT\r\n", -1).length - 1);
    }
}
