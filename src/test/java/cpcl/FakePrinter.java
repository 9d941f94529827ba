/*
 * A loopback TCP server that stands in for a printer. A daemon thread accepts one connection and
 * appends each chunk it reads to a shared buffer. It then offers the current answer function the
 * bytes received since the last reply. Tests call open() to point PrinterHelper's port at it, set
 * answer() before a command that needs a reply, and wait on received(). The buffer and the
 * answered offset are touched only under the buffer's monitor, which also wakes waiters; close()
 * shuts only the listening socket.
 */
package cpcl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

/** The printer in the tests: a TCP server on 127.0.0.1 that keeps what it receives and answers as it is told. */
class FakePrinter implements Closeable {
    /**
     * Port 0 lets the system pick a free port, which open() reads back; the backlog is one and
     * only loopback is bound.
     */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Volatile because tests replace it on their own thread while serve() reads it on the server
     * thread; the default never replies.
     */
    private volatile Function<byte[], byte[]> answer = pending -> null;
    /**
     * End offset of the bytes already answered. Example: a reply after 10 bytes sets it to 10, so
     * 4 more bytes arrive as a 4-byte pending slice.
     */
    private int answered;

    FakePrinter() throws IOException {
        Thread thread = new Thread(this::serve);
        // A daemon thread left blocked in accept or read does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    int open() throws Exception {
        return PrinterHelper.portOpen(",127.0.0.1," + server.getLocalPort());
    }

    /** Given the bytes received since the last answer, returns the reply, or null to wait for more. */
    void answer(Function<byte[], byte[]> answer) {
        this.answer = answer;
    }

    /** Waits up to five seconds for at least {@code atLeast} bytes, then returns all received. */
    byte[] received(int atLeast) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        synchronized (received) {
            // Polls every 100 ms against the deadline; on timeout it returns the shorter data
            // instead of throwing, so the caller's assertion reports it.
            while (received.size() < atLeast && System.currentTimeMillis() < deadline) {
                received.wait(100);
            }
            return received.toByteArray();
        }
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                byte[] reply;
                synchronized (received) {
                    received.write(buffer, 0, len);
                    byte[] all = received.toByteArray();
                    // Unanswered bytes stay pending and are offered again, together with the next
                    // chunk, until the function returns a reply.
                    reply = answer.apply(Arrays.copyOfRange(all, answered, all.length));
                    if (reply != null) {
                        answered = all.length;
                    }
                    received.notifyAll();
                }
                // The reply is written outside the lock, so a slow write does not hold up
                // received().
                if (reply != null) {
                    socket.getOutputStream().write(reply);
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    static byte[] bytes(String text) {
        // ISO-8859-1 maps each char 0 to 255 to one byte and back, so control and high bytes
        // survive.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static boolean contains(byte[] data, byte[] part) {
        return new String(data, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }
}
