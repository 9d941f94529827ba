/*
 * Implements the port over TCP: OpenPort connects to host and port with a 5-second timeout, and
 * writes and reads use the shared stream helpers on that socket's streams.
 */
package cpcl.operator;

import android.content.Context;

import cpcl.IPort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 网络打印（TCP）
 */
public class WiFiOperator extends IPort {
    private static final int CONNECT_TIMEOUT = 5000;
    private Socket socket;

    public WiFiOperator(Context context, String printerName) {
        super(context, printerName);
    }

    @Override
    public int OpenPort(String host, String port) {
        // Connects a local socket first, so the field is set only after a successful connect.
        Socket connecting = new Socket();
        try {
            connecting.connect(new InetSocketAddress(host, Integer.parseInt(port)), CONNECT_TIMEOUT);
        } catch (IOException | RuntimeException e) {
            close(connecting);
            return -1;
        }
        socket = connecting;
        return 0;
    }

    @Override
    public boolean ClosePort() {
        // If close throws, socket stays set and false is returned.
        if (!close(socket)) {
            return false;
        }
        socket = null;
        return true;
    }

    @Override
    public int WriteData(byte[] data) {
        try {
            return socket == null ? -1 : writeStream(socket.getOutputStream(), data);
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public byte[] ReadDataMillisecond(int millisecond) {
        try {
            return socket == null ? new byte[0] : readStream(socket.getInputStream(), millisecond);
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
