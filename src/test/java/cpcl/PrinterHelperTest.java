/*
 * Tests PrinterHelper's firmware upload, disconnect notification and battery query against a
 * FakePrinter over TCP. Each test sets the fake's answer function before the call that waits for a
 * reply. Each test closes the static port before the fake goes away, so no connection carries over
 * into later tests.
 */
package cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterHelperTest {
    /**
     * The query the update sends first; the fake finds it among the pending bytes and answers with
     * the packet size.
     */
    private static final byte[] PACKAGE_SIZE = FakePrinter.bytes("\u001b\u001c& V1 getval \"package_size\"\r\n");

    /**
     * Records every progress value in order and counts failure calls, so a test can check both.
     */
    private static class Progress implements PrinterHelper.setOnProgress {
        final List<Integer> steps = new ArrayList<>();
        int failures;

        @Override
        public void onProgress(int current) {
            steps.add(current);
        }

        @Override
        public void failure() {
            failures++;
        }
    }

    @Test
    public void firmwareUpdate() throws Exception {
        byte[] firmware = new byte[600];
        Arrays.fill(firmware, (byte) 7);
        Progress progress = new Progress();
        try (FakePrinter printer = new FakePrinter()) {
            printer.open();
            // the printer asks for 256-byte packets and acknowledges each
            printer.answer(pending -> FakePrinter.contains(pending, PACKAGE_SIZE) ? new byte[]{0, 0, 1, 0}
                    : pending.length >= 256 ? FakePrinter.bytes("OK") : null);
            // 600 bytes at 256 per packet make three packets: 256, 256 and 88. Progress after
            // packet i of 3 is i*100/3, giving 33, 66 and 100.
            PrinterHelper.sendUpdateToPrint(1, new ByteArrayInputStream(firmware), progress);
            assertEquals(Arrays.asList(33, 66, 100), progress.steps);
            assertEquals(0, progress.failures);
            // The query followed by three full packets of 256 bytes, 768 in all.
            byte[] all = printer.received(PACKAGE_SIZE.length + 768);
            byte[] last = Arrays.copyOfRange(all, all.length - 256, all.length);
            byte[] expected = new byte[256];
            Arrays.fill(expected, (byte) 0xFF);
            // The last packet carries the 600 - 512 = 88 remaining firmware bytes, and the rest of
            // its 256 is 0xFF.
            Arrays.fill(expected, 0, 88, (byte) 7);
            assertArrayEquals(expected, last);
            // a progress call that throws ends the update at that packet
            Progress throwing = new Progress() {
                @Override
                public void onProgress(int current) {
                    throw new IllegalStateException();
                }
            };
            PrinterHelper.sendUpdateToPrint(1, new ByteArrayInputStream(firmware), throwing);
            assertEquals(1, throwing.failures);
            PrinterHelper.portClose();
        }
        // The port is closed by now, so the same call must report exactly one failure on the
        // reused recorder.
        PrinterHelper.sendUpdateToPrint(1, new ByteArrayInputStream(firmware), progress);
        assertEquals(1, progress.failures);
    }

    @Test
    public void disconnectWatch() throws Exception {
        CountDownLatch disconnected = new CountDownLatch(1);
        try (FakePrinter printer = new FakePrinter()) {
            printer.open();
            // Every chunk is answered with the disconnect text, so the first write draws it.
            printer.answer(pending -> FakePrinter.bytes("Disconnect_BT"));
            PrinterHelper.setDisConnectBTListener(disconnected::countDown);
            PrinterHelper.encoding("US-ASCII");
            PrinterHelper.printText("x");
            // The bounded wait keeps the test from hanging if the listener never fires; the port
            // must also end up closed.
            assertTrue(disconnected.await(5, TimeUnit.SECONDS));
            assertFalse(PrinterHelper.isOpened());
        } finally {
            // Turned off in finally, so the setting stays off for later tests even when an
            // assertion fails.
            PrinterHelper.setIsListenerBT(false);
        }
    }

    @Test
    public void electricity() throws Exception {
        try (FakePrinter printer = new FakePrinter()) {
            printer.open();
            byte[] command = FakePrinter.bytes("\u001b\u001c& V1 getval \"electricity\"\r\n");
            // The reply "87\r\n" is expected to come back from getElectricity as the number 87.
            printer.answer(pending -> FakePrinter.contains(pending, command) ? FakePrinter.bytes("87\r\n") : null);
            assertEquals(87, PrinterHelper.getElectricity());
            PrinterHelper.portClose();
        }
    }
}
